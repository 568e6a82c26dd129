/*
 * Envelope of every answer; Lombok generates accessors for code, msg and the typed data.
 */
package com.talbeto.common.apis;

import lombok.Data;

@Data
public class ResponseResult<T> {
    private int code;
    private String msg;
    private T data;
}
