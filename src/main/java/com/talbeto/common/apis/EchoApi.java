/*
 * Posts an empty body to the echo endpoint and accepts any data type as the answer.
 */
package com.talbeto.common.apis;

public class EchoApi extends BaseApi<Object> {
    public EchoApi() {
        super("/geeputao/echo", Object.class);
    }
}
