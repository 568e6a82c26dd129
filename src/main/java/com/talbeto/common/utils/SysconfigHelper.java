/*
 * Fetches the server's system config and keeps fetching it again on a timer. A volatile flag stops
 * a second fetch from starting while one is pending. The last success time, checked against the
 * cached config's refresh interval in seconds, skips calls that come too early. A code 200 reply
 * is saved, the callback runs, and the next fetch is posted after the new refresh interval. An
 * error posts a retry after 10 seconds, or after an hour with the saved config removed when the
 * code is 359. fetchSeq separately stores a one-off sequence number.
 */
package com.talbeto.common.utils;

import android.os.Handler;

import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.SeqApi;
import com.talbeto.common.apis.SystemConfigApi;
import com.talbeto.common.apis.entity.SystemConfigResult;
import com.talbeto.common.config.AppConfig;

public class SysconfigHelper {
    private static final String TAG = SysconfigHelper.class.getSimpleName();
    /**
     * Epoch seconds taken when the successful request started. Its starting value of 0 makes the
     * interval check fail, so the first call always fetches.
     */
    public static volatile long lastUpdateTime = 0;
    /**
     * Stays true from the start of a request until the callback or the delayed retry clears it, so
     * calls in between return at once.
     */
    private static volatile boolean updating = false;

    public static void fetchSysConfig(Runnable cb) {
        if(updating) {
            return;
        }
        updating = true;
        // Seconds, matching config_refresh, which is multiplied by 1000 only when posting delays.
        long time = System.currentTimeMillis() / 1000;
        SystemConfigResult config = AppConfig.getSystemConfig();
        // Example: refresh 300, last update 1000, now 1200 gives 200 < 300, so the call is
        // skipped.
        if(config!=null && (time - lastUpdateTime) < config.getConfig_refresh()) {
            updating = false;
            return;
        }
        String version = CommonUtils.getSoftwareVersionName(AppApplication.getInstance());
        SystemConfigApi api = new SystemConfigApi(version);
        api.sendRequest(new Response<SystemConfigResult>() {
            @Override
            public void onSuccess(ResponseResult<SystemConfigResult> responseResult) {
                updating = false;
                Logger.trace(TAG, "sysconfig ok:");
                if (responseResult.getCode() == 200) {
                    Logger.trace(TAG, "sysconfig ok 1:");
                    SystemConfigResult data = responseResult.getData();
                    Logger.trace(TAG, "sysconfig ok save");
                    AppConfig.saveSystemCfg(data);
                    // Uses the time captured when the request started, not when the reply arrived.
                    lastUpdateTime = time;
                    if(cb!=null){
                        cb.run();
                    }
                    // The no-argument Handler binds to the Looper of the thread running this
                    // callback, so that thread needs one.
                    new Handler().postDelayed(() -> {
                        // Cleared before the recursive call so that call's guard does not return
                        // at once.
                        updating = false;
                        fetchSysConfig(cb);
                    }, data.getConfig_refresh()*1000);
                }
            }

            @Override
            public void onError(Integer errorCode, String errorMessage) {
                Logger.error(TAG, String.format("sysconfig error, code:[%s] msg:[%s]", errorCode, errorMessage));
                // Default retry delay in seconds for any error other than 359.
                long time = 10;
                if (errorCode != null) {
                    if (errorCode == 359) {
                        time = 3600;
                        AppConfig.removeSystemCfg();
                    }
                }
                new Handler().postDelayed(() -> {
                    updating = false;
                    fetchSysConfig(cb);
                }, time*1000);
            }
        });
    }

    public static void fetchSeq() {
        SeqApi api = new SeqApi();
        api.sendRequest(new Response<Integer>() {
            @Override
            public void onSuccess(ResponseResult<Integer> responseResult) {
                // Only code 200 stores the value; errors are ignored and nothing retries.
                if(responseResult.getCode()==200) {
                    AppConfig.setSeq(responseResult.getData());
                }
            }

            @Override
            public void onError(Integer errorCode, String errorMessage) {
            }
        });
    }
}
