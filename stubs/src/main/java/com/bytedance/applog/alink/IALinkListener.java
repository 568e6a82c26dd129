package com.bytedance.applog.alink;

import java.util.Map;

/** Stand-in for ByteDance AppLog's deep-link listener interface. */
public interface IALinkListener {
    void onALinkData(Map<String, String> routingInfo, Exception exception);

    void onAttributionData(Map<String, String> routingInfo, Exception exception);
}
