// Stand-in for TopOn's banner view: loadAd answers on the main looper, and a loaded banner is shown.
package com.anythink.banner.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public class ATBannerView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String placementId;
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    /**
     * No request goes out and onBannerShow follows onBannerLoaded at once, whether or not the view
     * is on screen; TopOn fetches from its ad networks.
     */
    public void loadAd() {
        main.post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                listener.onBannerFailed(new AdError("4001", "unknown placement id"));
                return;
            }
            listener.onBannerLoaded();
            listener.onBannerShow(new ATAdInfo(placementId));
        });
    }
}
