// Stand-in for what TopOn's full-screen video ads share: load answers on the main looper (an empty
// placement id fails); show plays the video for PLAY_MS, then ends it.
package com.anythink.core.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class VideoAdStandIn {
    private static final long PLAY_MS = 3000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private boolean ready;

    protected VideoAdStandIn(String placementId) {
        this.placementId = placementId;
    }

    protected abstract void onLoaded();

    protected abstract void onLoadFailed(AdError error);

    protected abstract void onShown(ATAdInfo info);

    protected abstract void onPlayed(ATAdInfo info);

    public boolean isAdReady() {
        return ready;
    }

    public void load() {
        main.post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                onLoadFailed(new AdError("4001", "unknown placement id"));
                return;
            }
            ready = true;
            onLoaded();
        });
    }

    public void show(Activity activity) {
        if (!ready) {
            return;
        }
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        main.post(() -> onShown(info));
        main.postDelayed(() -> onPlayed(info), PLAY_MS);
    }
}
