package com.talbeto.common.manager.vo;

import lombok.Data;

/**
 * One ad of a position: placement code (or a "combine" group code), sub type, style JSON and the
 * default group index.
 */
@Data
public class AdParams {
    private String code;
    private String sub_type;
    private String style;
    private Integer startIndex;
}
