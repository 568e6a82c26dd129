/*
 * Asks for a sequence number with an empty body and reads data as an Integer.
 */
package com.talbeto.common.apis;

public class SeqApi extends BaseApi<Integer> {
    public SeqApi() {
        super("/geeputao/seq", Integer.class);
    }
}
