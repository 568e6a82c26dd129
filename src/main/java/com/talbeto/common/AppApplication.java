/*
 * Sets up process-wide state at startup. onCreate records the instance, then loads the runtime
 * settings from a JSON asset with fastjson, and uses a default RuntimeConfig if the read or parse
 * throws. It then runs the no-privacy SDK setup and only then raises initiated. Other code reads
 * these static fields, so they stay null until onCreate has run.
 */
package com.talbeto.common;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.talbeto.common.config.RuntimeConfig;
import com.talbeto.common.utils.ForegroundCallbacks;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.ThirdPartySDKHelper;

import java.io.InputStream;

public class AppApplication extends Application {
    private static final String TAG = "AppApplication";
    private static AppApplication instance;
    private static String rootDir;
    public static RuntimeConfig runtimeConfig;
    /**
     * Volatile so a flag written at the end of onCreate is seen by other threads that check it.
     */
    public static volatile boolean initiated = false;
    public static ForegroundCallbacks.Listener foregroundCallbacksListener;

    public static AppApplication getInstance() {
        return instance;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static void setRootDir(String dir) {
        rootDir = dir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try (InputStream in = getAssets().open("runtime_config.json")) {
            runtimeConfig = JSON.parseObject(in, RuntimeConfig.class);
        } catch (Exception e) {
            Logger.error(TAG, "runtime config: " + e.getMessage());
            // A default object keeps runtimeConfig non-null, so URL getters return their empty
            // defaults instead of failing.
            runtimeConfig = new RuntimeConfig();
        }
        ThirdPartySDKHelper.initNoPrivacy(this);
        initiated = true;
    }
}
