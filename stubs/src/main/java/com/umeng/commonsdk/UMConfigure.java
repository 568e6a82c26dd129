package com.umeng.commonsdk;

import android.content.Context;

/** Stand-in for Umeng's SDK set-up (a service not served here): records the app key it was given. */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static volatile String appKey;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String key, String channel, int deviceType, String pushSecret) {
        appKey = key;
    }
}
