/*
 * Callback pair that BaseApi calls on the main thread; onError gets a null code when sending or
 * parsing failed.
 */
package com.talbeto.common.apis;

public interface Response<T> {
    void onSuccess(ResponseResult<T> result);

    void onError(Integer code, String msg);
}
