/*
 * Fetches limit settings with an empty body; the answer maps to RedLimitResult.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.RedLimitResult;

public class RedLimitApi extends BaseApi<RedLimitResult> {
    public RedLimitApi() {
        super("/geeputao/redlimit", RedLimitResult.class);
    }
}
