package com.talbeto.common.manager;

import android.app.Activity;

/**
 * A full-screen or rewarded video ad that VideoAdManager loads and shows.
 */
public interface HddVideo {
    String getCode();

    String getSub_type();

    boolean isReady();

    void load();

    void show(Activity activity);
}
