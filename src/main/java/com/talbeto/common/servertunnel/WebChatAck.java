/*
 * Serializable acknowledgment record whose getters, setters, equals and toString come from Lombok
 * @Data.
 */
package com.talbeto.common.servertunnel;

import java.io.Serializable;

import lombok.Data;

@Data
public class WebChatAck implements Serializable {
    private Long fan_expired_at;
    private Boolean fan;
    private Long error;
    private Integer member;
    private Long aid;
    private Long msgid;
    private Long pending;
}
