package com.umeng.commonsdk.utils;

import android.app.Application;
import android.content.Context;

/** Stand-in for Umeng's utilities: the main process is the one named after the package. */
public class UMUtils {
    public static boolean isMainProgress(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
