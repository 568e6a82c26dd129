/*
 * Callbacks for one video ad's lifecycle, from loading through playback, clicks, rewards and
 * close; GroupWrapper forwards each event to an outer listener of this type.
 */
package com.talbeto.common.manager;

import com.anythink.core.api.AdError;

public interface HddVideoListener {
    //广告加载完成
    void onVideoAdLoaded();

    //广告加载失败
    void onVideoAdLoadFail(AdError adError);

    //广告开始被点击
    void onVideoAdClicked(AdInfo info);

    //广告开始播放
    void onVideoAdPlayStart(AdInfo info);

    //广告结束播放
    void onVideoAdPlayEnd(AdInfo info);

    //广告播放失败
    void onVideoAdVideoError(AdError adError);

    //广告关闭
    void onVideoAdClose(AdInfo info);

    //给予视频广告奖励
    void onVideoAdReward(AdInfo info);

}
