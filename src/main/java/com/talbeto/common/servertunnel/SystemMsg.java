/*
 * Data holder with Lombok accessors: type, ids, reply ids, an error code and content.
 */
package com.talbeto.common.servertunnel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SystemMsg implements Serializable {
    private String type;
    private Long aid;
    private Long msgid;
    private List<Long> replyIds;
    private Integer errCode;
    private String content;
}
