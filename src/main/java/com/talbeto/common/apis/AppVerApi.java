/*
 * Requests the app version for a channel; the channel goes into the JSON body and the answer maps
 * to AppVerResult.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.AppVerResult;

public class AppVerApi extends BaseApi<AppVerResult> {
    public AppVerApi(String channel) {
        super("/geeputao/appver", AppVerResult.class);
        body.put("channel", channel);
    }
}
