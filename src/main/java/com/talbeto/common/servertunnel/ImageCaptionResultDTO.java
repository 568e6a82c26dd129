/*
 * Data holder with Lombok accessors for a caption result: ids, image URL and caption.
 */
package com.talbeto.common.servertunnel;

import java.io.Serializable;

import lombok.Data;

@Data
public class ImageCaptionResultDTO implements Serializable {
    private Long aid;
    private Long msgid;
    private String url;
    private String caption;
}
