package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Umeng share's platform keys (a service not served here): keeps what it is given. */
public class PlatformConfig {
    public static final Map<String, String> configs = new HashMap<>();

    /**
     * Here and below only ids are kept; Umeng share also uses the keys and the Weibo redirect URL.
     */
    public static void setWeixin(String id, String key) {
        configs.put("weixin", id);
    }

    public static void setWXFileProvider(String authority) {
        configs.put("weixin.provider", authority);
    }

    public static void setQQZone(String id, String key) {
        configs.put("qq", id);
    }

    public static void setQQFileProvider(String authority) {
        configs.put("qq.provider", authority);
    }

    public static void setSinaWeibo(String id, String key, String redirectUrl) {
        configs.put("sina", id);
    }

    public static void setSinaFileProvider(String authority) {
        configs.put("sina.provider", authority);
    }
}
