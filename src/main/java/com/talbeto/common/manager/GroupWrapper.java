/*
 * Treats a list of ad codes as one waterfall video ad. The style JSON array becomes one
 * VideoWrapper per code, each with a listener that forwards events to the outer listener. load
 * starts at the pending index, and each load failure moves to the next code until the last one
 * fails, which is then reported outward. Progress lives in two static maps keyed by code, so
 * wrappers with the same code share the start index and the load index.
 */
package com.talbeto.common.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.AdError;
import com.talbeto.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupWrapper implements HddVideo {
    private static final String TAG = "GroupWrapper";
    private String code;
    private String sub_type;

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getSub_type() {
        return sub_type;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    private HddVideoListener listener;
    // Empty until the style parses, so a bad style acts as an empty list.
    private String[] code_list = new String[0];
    private List<HddVideo> obj_list = new ArrayList<>();

    /**
     * pendingMap holds the index where loading, readiness checks and showing start. loadGroupMap
     * holds the index being loaded and exists only during a load run.
     */
    private static volatile Map<String, Integer>pendingMap = new ConcurrentHashMap<>();
    private static volatile Map<String, Integer>loadGroupMap = new ConcurrentHashMap<>();
    public GroupWrapper(Context context, final String code, String sub_type, String style, HddVideoListener out_listener, final Handler handler) {
        try {
            Logger.trace(TAG, String.format("wrap code[%s] with style[%s]", code, style));
            this.code = code;
            this.sub_type = sub_type;
            this.listener = out_listener;
            this.code_list = JSONObject.parseArray(style).toArray(new String[0]);
            this.obj_list = new ArrayList<>();
            for (final String v : code_list) {
                HddVideoListener listener = new HddVideoListener() {
                    @Override
                    public void onVideoAdLoaded() {
                        Logger.trace(TAG, "video loaded");
                        GroupWrapper.this.listener.onVideoAdLoaded();
                    }

                    @Override
                    public void onVideoAdLoadFail(AdError adError) {
                        // The shared index advances, not the failing child's position. With three
                        // codes, a failure at 0 moves to 1 and one at 1 moves to 2. One at 2 (2 >=
                        // 3 - 1) ends the run and reports outward. With no run recorded, as after
                        // switchGroup or a play start, the failure is ignored.
                        Integer idx = loadGroupMap.get(code);
                        if (idx != null && idx >= obj_list.size() - 1) {
                            loadGroupMap.remove(code);
                            GroupWrapper.this.listener.onVideoAdLoadFail(adError);
                        }else if(idx != null){

                            idx = idx + 1;
                            loadGroupMap.put(code, idx);
                            Logger.trace(TAG, String.format("loading ad[%s] with index[%s], adcode[%s]", code, idx, code_list[idx]));
                            // The next child loads from a 1 ms posted task that rereads the index
                            // when it runs.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Integer idx = loadGroupMap.get(code);
                                        obj_list.get(idx).load();
                                    } catch (Exception e) {
                                        Logger.error(TAG, "load error:" + e.getMessage());
                                    }
                                }
                            }, 1);


                        }
                    }

                    @Override
                    public void onVideoAdClicked(AdInfo entity) {
                        GroupWrapper.this.listener.onVideoAdClicked(entity);
                    }

                    @Override
                    public void onVideoAdPlayStart(AdInfo entity) {
                        // A play start ends the load run so a later load() can begin a new one.
                        loadGroupMap.remove(code);
                        GroupWrapper.this.listener.onVideoAdPlayStart(entity);
                    }

                    @Override
                    public void onVideoAdPlayEnd(AdInfo entity) {
                        GroupWrapper.this.listener.onVideoAdPlayEnd(entity);
                    }

                    @Override
                    public void onVideoAdClose(AdInfo entity) {
                        GroupWrapper.this.listener.onVideoAdClose(entity);
                    }

                    @Override
                    public void onVideoAdReward(AdInfo entity) {
                        GroupWrapper.this.listener.onVideoAdReward(entity);
                    }

                    @Override
                    public void onVideoAdVideoError(AdError adError) {
                        GroupWrapper.this.listener.onVideoAdVideoError(adError);
                    }
                };
                this.obj_list.add(new VideoWrapper(context, v, sub_type, listener));
            }
        }catch (Exception e){
            Logger.error(TAG, e.getMessage());
        }
    }

    //切换索引位置
    public void switchGroup(Integer idx){
        // With three codes, 5 becomes 2 and -1 becomes 0. Clearing the load run makes the next
        // load() start from the new index.
        if(idx < 0){
            idx = 0;
        }
        if(idx >= obj_list.size()){
            idx = obj_list.size() - 1;
        }
        Logger.trace(TAG, String.format("switch group to [%s]", idx));
        pendingMap.put(code, idx);
        loadGroupMap.remove(code);
    }


    /**
     * Children before the pending index are not checked; with no pending index the group is not
     * ready.
     */
    @Override
    public boolean isReady(){
        Integer group = pendingMap.get(code);
        Logger.trace(TAG, String.format("isready video[%s] pending_group[%s]", code, group));
        if(group == null){
            return false;
        }
        for(int i = group.intValue(); i < obj_list.size(); i++){
            HddVideo obj = obj_list.get(i);
            if(obj.isReady()){
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while a run is active. Otherwise it starts at the pending index, storing 0 when
     * none is set, and records that index as loading before loading that child.
     */
    @Override
    public void load(){
        Integer pend_group = pendingMap.get(code);
        Integer loading_idx = loadGroupMap.get(code);

        Logger.trace(TAG, String.format("load video[%s] pending_group[%s] loading_idx[%s]", code, pend_group, loading_idx));

        if(loading_idx != null){
            return;
        }
        // With no codes there is nothing to load: that is reported as a load failure.
        if(obj_list.isEmpty()){
            listener.onVideoAdLoadFail(null);
            return;
        }
        if(pend_group == null){
            pend_group = 0;
            pendingMap.put(code, pend_group);
        }

        loadGroupMap.put(code, pend_group);


        Logger.trace(TAG, String.format("start loading ad[%s] with index[%s], adcode[%s]", code, pend_group, code_list[pend_group]));
        obj_list.get(pend_group).load();
    }

    /**
     * Shows the first ready child from the pending index on. With none ready, or no pending index,
     * nothing happens.
     */
    @Override
    public void show(Activity activity){
        Integer group = pendingMap.get(code);
        Logger.trace(TAG, String.format("show [%s] pending_group[%s]", code, group));
        if(group == null){
            return;
        }
        for(int i = group.intValue(); i < obj_list.size(); i++){
            HddVideo obj = obj_list.get(i);
            if(obj.isReady()){
                Logger.trace(TAG, String.format("find video[%s][%s] to show", i, code_list[i]));
                obj.show(activity);
                return;
            }
        }
    }
}
