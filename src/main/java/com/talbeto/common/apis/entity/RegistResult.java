package com.talbeto.common.apis.entity;

import lombok.Data;

@Data
public class RegistResult {
    private String id;
    private String atoken;
    /** Only on the first registration of a device. */
    private Gift gift;

    @Data
    public static class Gift {
        private String money;
    }
}
