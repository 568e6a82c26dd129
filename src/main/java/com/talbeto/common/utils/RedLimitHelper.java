/*
 * Fetches the server's limit data asynchronously into a static field that readers poll. init
 * clears it, and a failed request only logs the code and message, leaving the field as it was.
 */
package com.talbeto.common.utils;

import com.talbeto.common.apis.RedLimitApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.RedLimitResult;

/** Holds the server's limits for this session; null until fetched. */
public class RedLimitHelper {
    private static final String TAG = "RedLimitHelper";
    public static volatile RedLimitResult redLimitResult = null;

    public static void init() {
        redLimitResult = null;
    }

    public static void fetchRedLimit() {
        new RedLimitApi().sendRequest(new Response<RedLimitResult>() {
            @Override
            public void onSuccess(ResponseResult<RedLimitResult> result) {
                // A volatile write, so other threads that read redLimitResult see the new data.
                redLimitResult = result.getData();
            }

            @Override
            public void onError(Integer code, String msg) {
                Logger.error(TAG, String.format("redlimit error, code:[%s] msg:[%s]", code, msg));
            }
        });
    }
}
