/*
 * Signs a device in by posting its device id and muid; the answer maps to RegistResult.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.RegistResult;

public class LoginApi extends BaseApi<RegistResult> {
    public LoginApi(String deviceId, String muid) {
        super("/geeputao/login", RegistResult.class);
        body.put("deviceId", deviceId);
        body.put("muid", muid);
    }
}
