/*
 * Data holder pairing an aid with content; newMsg builds one with both fields set.
 */
package com.talbeto.common.servertunnel;

import java.io.Serializable;

import lombok.Data;

@Data
public class TalkSessionMsg implements Serializable {
    private Long aid;
    private String content;

    public static TalkSessionMsg newMsg(Long aid, String content) {
        TalkSessionMsg m = new TalkSessionMsg();
        m.setAid(aid);
        m.setContent(content);
        return m;
    }
}
