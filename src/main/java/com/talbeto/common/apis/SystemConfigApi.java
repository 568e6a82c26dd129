/*
 * Fetches the system configuration for the app's version name; the answer becomes a
 * SystemConfigResult, which AppConfig can persist.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.SystemConfigResult;

public class SystemConfigApi extends BaseApi<SystemConfigResult> {
    public SystemConfigApi(String versionName) {
        super("/geeputao/sysconfig", SystemConfigResult.class);
        body.put("version", versionName);
    }
}
