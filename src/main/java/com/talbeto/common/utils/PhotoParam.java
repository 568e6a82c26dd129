package com.talbeto.common.utils;

import lombok.Data;

/** Photo options sent by the page: crop, compress to a size/quality, jpg or png, path or base64 output. */
@Data
public class PhotoParam {
    private Boolean crop;
    private Integer compressSize;
    private Integer compressQuality;
    private String format;
    private String output;
    private Integer cropSize;
    private Boolean camera;
}
