/*
 * Polls every 2 seconds and shows a video ad once more whole seconds than the static interval have
 * passed since the last show. interval, last_show and waiting are static, so instances share them.
 * initInterval starts polling on a handler; with no interval yet, it parks the instance until
 * setInterval supplies one.
 */
package com.talbeto.common.manager;

import android.app.Activity;
import android.os.Handler;

import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.entity.SystemConfigResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.utils.Logger;

public class InterstitialInterval implements VideoAdManager.VideoAdInterface {
    private Activity activity;

    private static final String TAG = "InterstitialInterval";
    private static Long interval;
    /**
     * Milliseconds; reset by initInterval and by every adResult, so the gap counts from screen
     * start or the last ad.
     */
    private static long last_show = 0;
    private Handler handler;
    /** Set while this screen's checks wait for an interval; setInterval then starts them. */
    private static InterstitialInterval waiting;

    public InterstitialInterval(Activity activity){
        this.activity = activity;
    }

    private synchronized void checkShouldPlay(){
        Logger.trace(TAG, String.format("checkShouldPlay, interval[%s], last_show[%s]", interval, (System.currentTimeMillis() - last_show) / 1000));

        // Integer division: with interval 60, a gap of 60900 ms gives 60, not above 60, so the ad
        // waits until the gap reaches 61000 ms.
        if(interval != null
            && !VideoAdManager.shared().isVideoPlaying()
            && (System.currentTimeMillis() - last_show) / 1000 > interval) {

                SystemConfigResult systemConfigResult = AppConfig.getSystemConfig();
                Pos pos = null;
                if(systemConfigResult == null
                    || systemConfigResult.getPosition() == null
                    || systemConfigResult.getPosition().size() <= 0){
                }else{
                    pos = systemConfigResult.getPos(CommonConsts.AdPosition.Pos_Red_Hint_Complete.getKey());
                }
                if(pos != null) {
                    VideoAdManager.shared().beginDisplayVideo();
                    // When doAdShow returns false no ad shows, so adResult ends the display state
                    // and restarts the gap.
                    if(!pos.doAdShow(new Pos.AdShowHandler() {
                        @Override
                        public boolean show(Pos pos, AdParams param) {
                            return VideoAdManager.shared().displayVideoAd(activity, pos, param, InterstitialInterval.this);
                        }
                    })){
                        adResult(pos.getName(), false, null);
                    }
                }
        }
        // Rescheduled on every pass; clearInterval stops ads but not polling.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkShouldPlay();
            }
        }, 2000);
    }

    @Override
    public void adResult(String pos, boolean display, Object object) {
        Logger.trace(TAG, "adResult");
        last_show = System.currentTimeMillis();
        VideoAdManager.shared().endDisplayVideo();
    }

    public void initInterval(Handler hl){
        Logger.trace(TAG, "initInterval:, interval:" + interval);
        handler = hl;
        waiting = interval == null ? this : null;
        if(interval != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkShouldPlay();
                }
            }, 2000);
        }
        last_show = System.currentTimeMillis();
    }

    public static void setInterval(Long it){
        Logger.trace(TAG, "setInterval:" + it);
        interval = it;
        if(waiting != null && it != null) {
            // Rerunning initInterval clears waiting, as interval is now set, and starts polling.
            waiting.initInterval(waiting.handler);
        }
    }

    public static void clearInterval(){
        Logger.trace(TAG, "clearInterval");
        interval = null;
    }
}
