// Stand-in for the TopOn (AnyThink) ads SDK entry point: keeps the settings it is given; nothing is fetched.
package com.anythink.core.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ATSDK {
    static String appId;
    static boolean debug;
    static Map<String, Object> customMap = new HashMap<>();
    static final Map<String, Map<String, Object>> placementCustomMaps = new HashMap<>();

    public static void init(Context context, String id, String key) {
        appId = id;
    }

    public static void setNetworkLogDebug(boolean on) {
        debug = on;
    }

    public static void initCustomMap(Map<String, Object> map) {
        customMap = map;
    }

    public static void initPlacementCustomMap(String placementId, Map<String, Object> map) {
        placementCustomMaps.put(placementId, map);
    }
}
