package com.bytedance.applog;

import android.content.Context;

import com.bytedance.applog.alink.IALinkListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for ByteDance AppLog (an attribution service not served here): keeps the events it is given in memory. */
public class AppLog {
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static volatile InitConfig config;
    private static String did;

    public static void setEncryptAndCompress(boolean enable) {
    }

    public static void setALinkListener(IALinkListener listener) {
    }

    /**
     * Observers are dropped, so onIdLoaded and the rest never fire, unlike AppLog, which reports
     * ids to them.
     */
    public static void addDataObserver(IDataObserver observer) {
    }

    public static String getDid() {
        return did;
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        did = UUID.randomUUID().toString();
    }

    public static void setHeaderInfo(String key, Object value) {
    }

    public static void onEventV3(String event) {
        events.add(event);
    }
}
