// Stand-in for the TopOn (AnyThink) ads SDK entry point. Nothing is fetched, so ids, debug logging
// and the custom maps (channel, segment) have nothing to change in what the stand-in serves.
package com.anythink.core.api;

import android.content.Context;

import java.util.Map;

public class ATSDK {
    public static void init(Context context, String appId, String appKey) {
    }

    public static void setNetworkLogDebug(boolean on) {
    }

    public static void initCustomMap(Map<String, Object> map) {
    }

    public static void initPlacementCustomMap(String placementId, Map<String, Object> map) {
    }
}
