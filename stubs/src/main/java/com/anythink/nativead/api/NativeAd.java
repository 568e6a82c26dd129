// Stand-in for a loaded TopOn native ad: rendered as an express ad with a close button; prepare reports the impression.
package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;

public class NativeAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ATAdInfo info;
    private ATNativeDislikeListener dislikeListener;
    private ATNativeEventListener eventListener;

    NativeAd(Context context, String placementId) {
        this.context = context;
        this.info = new ATAdInfo(placementId);
    }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
        dislikeListener = listener;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        eventListener = listener;
    }

    /**
     * Always true here, so callers take the express path; TopOn returns false for a self-rendering
     * ad.
     */
    public boolean isNativeExpress() {
        return true;
    }

    public void renderAdContainer(ATNativeAdView view, View selfRenderView) {
        TextView close = new TextView(context);
        close.setText("×");
        close.setOnClickListener(v -> {
            if (dislikeListener != null) {
                dislikeListener.onAdCloseButtonClick(view, info);
            }
        });
        view.addView(close);
        view.setOnClickListener(v -> {
            if (eventListener != null) {
                eventListener.onAdClicked(view, info);
            }
        });
    }

    /**
     * The impression is reported at once, not when the ad is actually seen as in TopOn.
     */
    public void prepare(ATNativeAdView view, ATNativePrepareExInfo exInfo) {
        main.post(() -> {
            if (eventListener != null) {
                eventListener.onAdImpressed(view, info);
            }
        });
    }
}
