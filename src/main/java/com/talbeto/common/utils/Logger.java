/*
 * Wraps Android logging: trace lines go out only while debug is on, which init reads from the
 * runtime config, and error lines are always logged.
 */
package com.talbeto.common.utils;

import android.util.Log;

import com.talbeto.common.AppApplication;

public class Logger {
    private static boolean debug = true;

    public static void init() {
        debug = AppApplication.runtimeConfig.getDebug();
    }

    public static void trace(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
