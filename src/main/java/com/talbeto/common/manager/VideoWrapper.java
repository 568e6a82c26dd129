/*
 * Wraps one TopOn (anythink) ad placement as an HddVideo, creating either an interstitial or a
 * rewarded video depending on sub_type. The constructor builds the SDK object and attaches a
 * listener that logs each SDK event and forwards it to the caller's HddVideoListener, converting
 * ATAdInfo into AdInfo. load, isReady and show check sub_type again on each call to act on the
 * same object. load() sets the loading flag and load_tm, and the loaded and failed callbacks clear
 * loading and report slow loads to Umeng.
 */
package com.talbeto.common.manager;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.talbeto.common.AppApplication;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class VideoWrapper implements HddVideo {
    private static final String TAG = VideoWrapper.class.getSimpleName();

    /**
     * Placement id given to the SDK object in the constructor; the callbacks log the constructor
     * argument, so setCode changes only what getCode and the longtimeout event report, not the SDK
     * object.
     */
    private String code;
    /**
     * Chooses the SDK type in the constructor, and isReady, load and show compare it on every call
     * to decide how to cast ad, so it must keep naming the type that was created.
     */
    private String sub_type;
    /**
     * Holds an ATInterstitial or an ATRewardVideoAd; stays null when sub_type matches neither key,
     * in which case isReady returns false and show does nothing.
     */
    private Object ad;

    /**
     * Start time in milliseconds of the latest load() that got past the loading guard; 0 until the
     * first load, which makes checkLoadTime skip reporting.
     */
    private long load_tm = 0;

    /**
     * True from load() until the SDK reports loaded or failed; while it is set, load() returns at
     * once, so overlapping loads are not started.
     */
    private boolean loading = false;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public VideoWrapper(Context ctx, String code, String sub_type, HddVideoListener listener) {
        this.code = code;
        this.sub_type = sub_type;
        if (Pos.AdSubType.TopOn_FullVideo.getKey().equals(sub_type)) {
            ad = initInterstitial(ctx, code, listener);
        } else if (Pos.AdSubType.TopOn_Inspire.getKey().equals(sub_type)) {
            ad = initInspire(ctx, code, listener);
        }
    }

    /**
     * @return the code
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return the sub_type
     */
    @Override
    public String getSub_type() {
        return sub_type;
    }

    /**
     * @param sub_type the sub_type to set
     */
    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    /**
     * Sends an Umeng longtimeout event when the time since load_tm is two minutes (120000 ms) or
     * more. The minutes value is whole minutes by integer division: a load started 330000 ms
     * earlier reports "5". Analytics exceptions are printed and swallowed, so they do not
     * interrupt the ad callback.
     */
    private void checkLoadTime() {
        long now = System.currentTimeMillis();
        if (load_tm <= 0 || (now - load_tm < 60 * 2 * 1000)) {
            return;
        }
        try {
            Map<String, String> m = new HashMap<>();
            m.put("code", code);
            m.put("minutes", String.valueOf((now - load_tm) / (60 * 1000)));
            MobclickAgent.onEvent(AppApplication.getInstance(), "longtimeout", m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ATInterstitial initInterstitial(Context ctx, String code, HddVideoListener listener) {
        ATInterstitial ati = new ATInterstitial(ctx, code);
        ati.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                Logger.trace(TAG, "onInterstitialAdLoaded:" + code);
                // The flag is cleared before the listener runs, so a listener that calls load()
                // again from this callback is not turned away by the in-progress guard.
                loading = false;
                listener.onVideoAdLoaded();
                checkLoadTime();
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                Logger.error(TAG, "onInterstitialAdLoadFail:" + code);
                loading = false;
                listener.onVideoAdLoadFail(adError);
                checkLoadTime();
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo entity) {
                Logger.trace(TAG, "onInterstitialAdClicked:" + code);
                // Each ATAdInfo event reaches the listener as an AdInfo carrying only the eCPM and
                // the placement id.
                listener.onVideoAdClicked(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo entity) {
                Logger.trace(TAG, "onInterstitialAdShow:" + code);
                listener.onVideoAdPlayStart(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo entity) {
                Logger.trace(TAG, "onInterstitialAdClose:" + code);
                listener.onVideoAdClose(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }

            // Video start and end are only logged; for interstitials the listener learns of play
            // start from onInterstitialAdShow and gets no play-end event.
            @Override
            public void onInterstitialAdVideoStart(ATAdInfo entity) {
                Logger.trace(TAG, "onInterstitialAdVideoStart:" + code);
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo entity) {
                Logger.trace(TAG, "onInterstitialAdVideoEnd:" + code);
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                Logger.error(TAG, "onInterstitialAdVideoError:" + code);
                listener.onVideoAdVideoError(adError);
            }
        });
        return ati;
    }

    private ATRewardVideoAd initInspire(Context ctx, String code, HddVideoListener listener) {
        ATRewardVideoAd ava = new ATRewardVideoAd(ctx, code);
        ava.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.trace(TAG, "onRewardedVideoAdLoaded:" + code);
                loading = false;
                listener.onVideoAdLoaded();
                checkLoadTime();
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                Logger.error(TAG, "onRewardedVideoAdFailed:" + code);
                loading = false;
                listener.onVideoAdLoadFail(adError);
                checkLoadTime();
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                Logger.trace(TAG, "onRewardedVideoAdPlayStart:" + code);
                listener.onVideoAdPlayStart(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                Logger.trace(TAG, "onRewardedVideoAdPlayEnd:" + code);
                listener.onVideoAdPlayEnd(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
                Logger.error(TAG, "onRewardedVideoAdPlayFailed:" + code);
                listener.onVideoAdVideoError(adError);
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo entity) {
                Logger.trace(TAG, "onRewardedVideoAdClosed:" + code);
                listener.onVideoAdClose(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }

            @Override
            public void onReward(ATAdInfo entity) {
                Logger.trace(TAG, "onReward:" + code);
                // Only the rewarded ad raises onVideoAdPlayEnd and onVideoAdReward; the
                // interstitial listener calls neither.
                listener.onVideoAdReward(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                Logger.trace(TAG, "onRewardedVideoAdPlayClicked:" + code);
                listener.onVideoAdClicked(new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId()));
            }
        });
        return ava;
    }

    @Override
    public boolean isReady() {
        if (Pos.AdSubType.TopOn_FullVideo.getKey().equals(sub_type)) {
            return ((ATInterstitial) ad).isAdReady();
        } else if (Pos.AdSubType.TopOn_Inspire.getKey().equals(sub_type)) {
            return ((ATRewardVideoAd) ad).isAdReady();
        }
        return false;
    }

    @Override
    public void load() {
        // A call made while a load is pending is dropped rather than queued, and load_tm keeps the
        // earlier call's time.
        if (loading) {
            return;
        }
        loading = true;
        load_tm = System.currentTimeMillis();
        if (Pos.AdSubType.TopOn_FullVideo.getKey().equals(sub_type)) {
            ((ATInterstitial) ad).load();
        } else if (Pos.AdSubType.TopOn_Inspire.getKey().equals(sub_type)) {
            ((ATRewardVideoAd) ad).load();
        }
    }

    @Override
    public void show(Activity activity) {
        // Checks neither isReady nor loading; the SDK object decides what happens when no ad has
        // loaded.
        if (Pos.AdSubType.TopOn_FullVideo.getKey().equals(sub_type)) {
            ((ATInterstitial) ad).show(activity);
        } else if (Pos.AdSubType.TopOn_Inspire.getKey().equals(sub_type)) {
            ((ATRewardVideoAd) ad).show(activity);
        }
    }

}
