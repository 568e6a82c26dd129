/*
 * Manages rewarded and full-screen video ads, keeping one cached video object per ad code and
 * reporting each ad's life cycle to the server. A display call goes through prepareAd, which
 * builds or reuses a CacheItem, resets its per-show flags and loads the video. The SDK listener
 * then routes load results to onLoaded or onLoadFailed, which retry on the shared Handler, and
 * routes close and reward to onClose, which reports events through EventApi and answers the
 * caller's VideoAdInterface. The static pendingMap and loadGroupMap carry the segment group the
 * server picks for each code until a later load applies it. Get the instance from shared(), and
 * call setContext and setHandler before any prepare or display call, because the wrappers need the
 * context and every retry is posted on the handler.
 */
package com.talbeto.common.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.EventApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.TrackingHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class VideoAdManager {

    /**
     * Failure cap shared by onLoadFailed: at this count re-shows stop, and so do retries for
     * "inspire" subtypes.
     */
    public final static int MAX_LOAD_COUNT = 20;
    private final static String TAG = "VideoAdManager";

    private Context context;
    /**
     * Group the server asked for per ad code that no load has applied yet. onLoaded removes the
     * entry and moves it to loadGroupMap.
     */
    private static volatile Map<String, Integer> pendingMap = new ConcurrentHashMap<>();
    /**
     * Group in effect after the latest successful load of each code. setPendingGroup uses it to
     * skip a switch to the same group, and getCpmString puts it in the report.
     */
    private static volatile Map<String, Integer> loadGroupMap = new ConcurrentHashMap<>();
    private Handler handler = null;
    private int adCount = 0;
    /**
     * Count of videos on screen, raised by beginDisplayVideo and lowered by endDisplayVideo, so
     * calls must be paired. Any nonzero value, negative included, reads as playing.
     */
    private AtomicInteger videoPlaying;
    /**
     * One CacheItem per ad code, filled by prepareAd and emptied by destroy. Runnables already
     * posted hold their own item and still run after a clear.
     */
    private Map<String, CacheItem> cache = new HashMap<>();

    public void beginDisplayVideo() {
        videoPlaying.addAndGet(1);
    }

    public void endDisplayVideo() {
        videoPlaying.addAndGet(-1);
    }

    public boolean isVideoPlaying() {
        return videoPlaying.get() != 0;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Single callback for every result. Each public displayVideoAd replaces it, so the latest
     * caller gets results for all codes.
     */
    private VideoAdInterface adInterface;

    private static VideoAdManager instance = null;

    /**
     * Only the first non-null context is kept; later calls are ignored.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Creates the instance on first use and sets videoPlaying here. An instance built with the
     * public constructor has no counter, so its begin, end and isVideoPlaying calls would throw
     * NullPointerException.
     */
    public static VideoAdManager shared() {
        if (instance == null) {
            instance = new VideoAdManager();
            instance.videoPlaying = new AtomicInteger(0);
        }
        return instance;
    }

    /**
     * 视频广告展示的回调
     */
    public interface VideoAdInterface {
        /**
         * rewarded is true for FULL subtypes and for finished rewarded views, false for a plain
         * close. data is the server's data when the report returns code 200, otherwise null.
         */
        void adResult(String positionId, boolean rewarded, Object data);
    }

    /**
     * 视频广告关闭，上报关闭事件并调用回调
     */
    private void triggerVideoClosed(final CacheItem citem, final boolean display, final Object obj) {
        // Reports Close, then calls adResult on success and on error alike, so the caller is
        // always answered, but only after the report completes.
        EventApi.triggerEvent(citem.getPos(), citem.getAd(), Pos.AdAction.Close, new Response() {
            @Override
            public void onSuccess(ResponseResult result) {
                adInterface.adResult(citem.getPos().getName(), display, obj);
            }

            @Override
            public void onError(Integer status, String message) {
                adInterface.adResult(citem.getPos().getName(), display, obj);
            }
        });
    }

    /**
     * State for one ad code. The reward, close and callweb flags cover a single show and prepareAd
     * clears them. load_count counts loads since the last reset, and reload_time throttles
     * checkReady.
     */
    public class CacheItem {
        private AdParams ad;
        private HddVideo obj;
        private long reload_time;
        private Pos pos;
        private int load_count;
        private int end_flag;
        private Integer reward_flag;
        private Integer close_flag;
        private Integer callweb_flag;
        private Pos.AdShowHandler show_handler;

        public Pos.AdShowHandler getShow_handler() {
            return show_handler;
        }

        public void setShow_handler(Pos.AdShowHandler show_handler) {
            this.show_handler = show_handler;
        }

        public Integer getCallweb_flag() {
            return callweb_flag;
        }

        public void setCallweb_flag(Integer callweb_flag) {
            this.callweb_flag = callweb_flag;
        }

        public Integer getClose_flag() {
            return close_flag;
        }

        public void setClose_flag(Integer close_flag) {
            this.close_flag = close_flag;
        }

        public Integer getReward_flag() {
            return reward_flag;
        }

        public void setReward_flag(Integer reward_flag) {
            this.reward_flag = reward_flag;
        }

        public int getEnd_flag() {
            return end_flag;
        }

        public void setEnd_flag(int end_flag) {
            this.end_flag = end_flag;
        }

        public int getLoad_count() {
            return load_count;
        }

        public void setLoad_count(int load_count) {
            this.load_count = load_count;
        }

        public CacheItem(HddVideo obj) {
            this.obj = obj;
            this.reload_time = 0L;
        }

        public Pos getPos() {
            return pos;
        }

        public void setPos(Pos pos) {
            this.pos = pos;
        }

        public AdParams getAd() {
            return ad;
        }

        public void setAd(AdParams ad) {
            this.ad = ad;
        }

        public HddVideo getObj() {
            return obj;
        }

        public void setObj(HddVideo obj) {
            this.obj = obj;
        }

        public long getReload_time() {
            return reload_time;
        }

        public void setReload_time(long reload_time) {
            this.reload_time = reload_time;
        }

    }

    /**
     * Raises the count before the null check, so an item with no video still counts an attempt.
     */
    private void loadAd(final CacheItem citem, String subtype) {
        Logger.trace(TAG, String.format("loadAd [%s][%s], count[%s]", citem.getAd().getCode(), citem.getAd().getSub_type(), citem.getLoad_count() + 1));
        citem.setLoad_count(citem.getLoad_count() + 1);
        HddVideo obj = citem.getObj();
        if (obj == null) {
            return;
        }
        obj.load();
    }

    private void onLoadFailed(String adcode, final Pos.AdShowHandler adShowHandler) {
        CacheItem citem = cache.get(adcode);
        if (citem == null) {
            return;
        }
        // Only a code whose listener came with a show handler re-shows, and it re-shows on the
        // screen of the latest prepareAd. The re-show loads again itself, so it takes the place of
        // the retry below, and it keeps the failure count that its prepareAd resets.
        final Pos.AdShowHandler showHandler = citem.getShow_handler();
        // Taken before the delay, so the runnable writes back one more than this value even after
        // the re-show's prepareAd resets the count to zero.
        final int loadCount = citem.getLoad_count();
        if (adShowHandler != null && showHandler != null && loadCount < MAX_LOAD_COUNT) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 延迟1秒重新展示
                    citem.getPos().doAdShow(showHandler);
                    citem.setLoad_count(loadCount + 1);
                }
            }, 1000L);
            return;
        }
        // Retry delay: 3 seconds, plus 1 second per three failures for subtypes whose lower-cased
        // text contains "inspire" after its first character. With load_count 7 that is 3000 +
        // (7/3)*1000 = 5000 ms. Other subtypes always wait 3000 ms and retry without a cap.
        String subtype = citem.getAd().getSub_type();
        int delay = 3 * 1000;
        if (subtype.toLowerCase().indexOf("inspire") > 0) {
            if (citem.getLoad_count() < MAX_LOAD_COUNT) {
                delay += (citem.getLoad_count() / 3) * 1000;
            } else {
                // Once an "inspire" item has failed MAX_LOAD_COUNT times the retry chain stops, and
                // so does the re-show above.
                // prepareAd, onLoaded or checkReady must reset or restart it.
                delay = 0;
            }
        }
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdParams ad = citem.getAd();
                    if (ad != null) {
                        loadAd(citem, ad.getSub_type());
                    }
                }
            }, delay);
        }
    }

    /**
     * A successful load clears the failure count. If a group was pending, it is saved through
     * AppConfig, recorded as loaded, and for plain wrappers a checkReady runs one second later to
     * load any other items that are not ready.
     */
    private void onLoaded(String adcode) {
        CacheItem citem = cache.get(adcode);
        if (citem == null) {
            return;
        }
        citem.setLoad_count(0);
        if (pendingMap.containsKey(adcode)) {
            Integer load_group = pendingMap.remove(citem.getAd().getCode());
            Logger.trace(TAG, String.format("code[%s] loaded, set load_group to[%s]", adcode, load_group));
            Logger.trace(TAG, String.format("code[%s] will trigger checkReady", adcode));
            AppConfig.setAdGroup(adcode, String.valueOf(load_group));
            loadGroupMap.put(adcode, load_group);
            if (!(citem.getObj() instanceof GroupWrapper)) {
                // 延迟1秒检查广告是否就绪
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkReady();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Runs its body once per show: it needs close_flag set and callweb_flag unset, then sets
     * callweb_flag. A reward that arrives before the close only sets reward_flag, and the close
     * then finishes it at once.
     */
    private void onClose(String adcode, String cpm) {
        CacheItem citem = cache.get(adcode);
        if (citem == null) {
            return;
        }
        final AdParams adParams = citem.getAd();
        if (citem.getClose_flag() == null || citem.getCallweb_flag() != null) {
            return;
        }
        citem.setCallweb_flag(1);
        // Case-sensitive match. Full-screen subtypes count as rewarded whether or not a reward
        // callback came, and answer with the server data from the Close report.
        if (adParams.getSub_type().indexOf("FULL") >= 0) {
            // auto rewarded
            EventApi.triggerEvent(citem.getPos(), citem.getAd(), Pos.AdAction.Close, cpm, new Response() {
                @Override
                public void onSuccess(ResponseResult result) {
                    if (result.getCode() == 200) {
                        adInterface.adResult(citem.getPos().getName(), true, result.getData());
                    } else {
                        adInterface.adResult(citem.getPos().getName(), true, null);
                    }
                }

                @Override
                public void onError(Integer status, String message) {
                    adInterface.adResult(citem.getPos().getName(), true, null);
                }
            });
        } else if (citem.getReward_flag() != null && citem.getReward_flag().intValue() == 1) {
            // rewarded
            EventApi.triggerEvent(citem.getPos(), citem.getAd(), Pos.AdAction.Finish, cpm, new Response() {
                @Override
                public void onSuccess(ResponseResult result) {
                    if (result.getCode() == 200) {
                        triggerVideoClosed(citem, true, result.getData());
                    } else {
                        triggerVideoClosed(citem, true, null);
                    }
                }

                @Override
                public void onError(Integer status, String message) {
                    triggerVideoClosed(citem, true, null);
                }
            });

        } else {
            // closed.
            triggerVideoClosed(citem, false, null);
        }
        // auto preload next ad
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(citem, adParams.getSub_type());
            }
        }, 1);
    }

    /**
     * A code that already has a pending group keeps it; a second request is only logged, even with
     * a different group. When no item is cached yet, the pending entry waits for prepareAd, which
     * applies it to group wrappers.
     */
    public void setPendingGroup(String adcode, Integer group) {
        if (pendingMap.containsKey(adcode)) {
            Logger.error(TAG, String.format("code[%s] already in pending map with group [%s]", adcode, group));
        } else {
            Logger.trace(TAG, String.format("code[%s] pending group %s", adcode, group));
            pendingMap.put(adcode, group);
            CacheItem citem = cache.get(adcode);
            if (citem == null) {
                return;
            }
            if (citem.getObj() instanceof GroupWrapper) {
                ((GroupWrapper) citem.getObj()).switchGroup(group);
            } else {
                // Plain wrappers take the group through the SDK's custom map for the placement
                // (segment_id), which takes effect at the next load, so asking for the group
                // already loaded does nothing.
                if (group.equals(loadGroupMap.get(adcode))) {
                    return;
                }
                // 设置分组参数，下次加载时生效
                Logger.trace(TAG, String.format("code[%s] switch group to %s, wait load to take effect", adcode, group));
                Map<String, Object> customMap = new HashMap<>();
                customMap.put("segment_id", group);
                ATSDK.initPlacementCustomMap(adcode, customMap);
            }
        }
    }

    /**
     * Expects data to be an org.json object whose "app" field holds a JSON string, parsed with
     * fastjson. For {"app":"{\"group\":\"3\"}"} it calls setPendingGroup(adcode, 3). A bad cast, a
     * missing key or a non-numeric group is logged and dropped.
     */
    private void handleSwitchGroup(String adcode, ResponseResult result) {
        try {
            if (result != null && result.getData() != null) {
                JSONObject dataobj = (JSONObject) result.getData();
                String app = dataobj.getString("app");
                if (!TextUtils.isEmpty(app)) {
                    com.alibaba.fastjson.JSONObject app_jobj = com.alibaba.fastjson.JSONObject.parseObject(app);
                    String group = app_jobj.getString("group");
                    Logger.trace(TAG, "server group response:" + group);
                    if (!TextUtils.isEmpty(group)) {
                        setPendingGroup(adcode, Integer.parseInt(group));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, String.format("handleSwitchGroup error, msg[%s]", ex.getMessage()));
        }
    }

    /**
     * Returns null when there is no entity or its ecpm is not positive. Otherwise it builds a JSON
     * string with the cpm, the loaded group (null if none) and the entity's code, and reports null
     * if building it throws.
     */
    private String getCpmString(final String adcode, AdInfo entity, boolean trigger) {
        String cpm = null;
        try {
            if (entity != null && entity.getEcpm() > 0) {
                com.alibaba.fastjson.JSONObject jobj = new com.alibaba.fastjson.JSONObject();
                jobj.put("cpm", String.valueOf(entity.getEcpm()));
                jobj.put("group", loadGroupMap.get(adcode));
                jobj.put("adcode", entity.getCode());
                cpm = jobj.toJSONString();
            }
        } catch (Exception ex) {

        }
        return cpm;
    }

    /**
     * Called for every display. It returns the item with the reward, close, callweb and end flags
     * cleared and the load count at zero, so every show starts fresh.
     */
    public CacheItem prepareAd(final String adcode, final String subtype, final Pos pos, AdParams ad, final Pos.AdShowHandler adShowHandler) {
        Logger.trace(TAG, String.format("prepare ad[%s][%s]", adcode, subtype));
        CacheItem citem = cache.get(adcode);
        if (citem == null) {
            // The listener is created only on the first prepareAd for an adcode. It keeps that
            // call's subtype, pos and adShowHandler for good; later calls replace pos, ad and the
            // show handler on the item.
            HddVideoListener listener = new HddVideoListener() {
                @Override
                public void onVideoAdLoaded() {
                    onLoaded(adcode);
                }

                @Override
                public void onVideoAdLoadFail(AdError adError) {
                    Logger.error(TAG, String.format("onVideoAdLoadFail, code[%s], msg:%s", adcode, adError == null ? null : adError.toString()));
                    onLoadFailed(adcode, adShowHandler);
                }

                @Override
                public void onVideoAdClicked(final AdInfo entity) {
                    CacheItem citem = cache.get(adcode);
                    if (citem != null) {
                        EventApi.triggerEvent(citem.getPos(), citem.getAd(), Pos.AdAction.Click);
                    }
                    // 上报事件
                    TrackingHelper.triggerEvent("event_2");
                }

                @Override
                public void onVideoAdPlayStart(AdInfo entity) {
                    final CacheItem citem = cache.get(adcode);
                    String cpm = getCpmString(adcode, entity, true);
                    if (citem != null) {
                        Logger.trace(TAG, "cpm:" + cpm);
                        EventApi.triggerEvent(citem.getPos(), citem.getAd(), Pos.AdAction.Show, cpm, new Response() {
                            @Override
                            public void onSuccess(ResponseResult result) {
                                handleSwitchGroup(adcode, result);
                                // After a show is reported, the next ad starts loading one second
                                // later. On a report error there is no reload here.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadAd(citem, citem.getAd().getSub_type());
                                    }
                                }, 1000L);
                            }

                            @Override
                            public void onError(Integer status, String message) {
                                Logger.error(TAG, "event report error:" + message);
                            }
                        });

                    }
                    // Uses the pos of the first prepareAd. The counting is skipped for the
                    // red-hint-complete position.
                    if (pos != null && !pos.getName().equals(CommonConsts.AdPosition.Pos_Red_Hint_Complete.getKey())) {
                        checkFakeRegister(entity, subtype);
                    }
                    TrackingHelper.triggerEvent("event_1");
                    TrackingHelper.triggerSpecialEvent(entity);
                }

                @Override
                public void onVideoAdPlayEnd(AdInfo entity) {
                    CacheItem citem = cache.get(adcode);
                    if (citem != null) {
                        citem.setEnd_flag(1);
                    }
                }

                @Override
                public void onVideoAdClose(final AdInfo entity) {
                    CacheItem citem = cache.get(adcode);
                    if (citem != null) {
                        citem.setClose_flag(1);
                        final String cpm = getCpmString(adcode, entity, false);
                        // subtype is the first call's subtype. Without a reward yet, a non-FULL
                        // close waits one second so a late reward can arrive first. If it does,
                        // that reward's onClose wins and the delayed call returns early.
                        if (subtype.indexOf("FULL") >= 0) {
                            onClose(adcode, cpm);
                        } else if (citem.getReward_flag() != null) {
                            onClose(adcode, cpm);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onClose(adcode, cpm);
                                }
                            }, 1000L);
                        }
                    }
                }

                @Override
                public void onVideoAdReward(AdInfo entity) {
                    CacheItem citem = cache.get(adcode);
                    if (citem != null) {
                        citem.setReward_flag(1);
                        String cpm = getCpmString(adcode, entity, false);
                        onClose(adcode, cpm);
                    }

                }

                @Override
                public void onVideoAdVideoError(AdError adError) {
                    // Re-shows on the latest screen after one second, with no count limit. This
                    // runs only if the first call had a show handler and the current prepare set
                    // one.
                    if (adShowHandler != null) {
                        final CacheItem citem = cache.get(adcode);
                        if (citem != null && citem.getShow_handler() != null) {
                            final Pos.AdShowHandler showHandler = citem.getShow_handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    citem.getPos().doAdShow(showHandler);
                                }
                            }, 1000L);
                        }
                    }
                }
            };
            // "combine" codes get a GroupWrapper, which is handed any pending group. Other codes
            // get a VideoWrapper only for subtypes starting with "N". Any other subtype leaves the
            // video null, and that item stays cached, so displays of that code keep returning
            // false.
            HddVideo obj = null;
            if (adcode.startsWith("combine")) {
                obj = new GroupWrapper(context, adcode, subtype, ad.getStyle(), listener, handler);
                if (pendingMap.containsKey(adcode)) {
                    ((GroupWrapper) obj).switchGroup(pendingMap.get(adcode));
                }
            } else {
                if (subtype.startsWith("N")) {
                    obj = new VideoWrapper(context, adcode, subtype, listener);
                } else if (subtype.startsWith("E")) {
                }
            }
            citem = new CacheItem(obj);
            cache.put(adcode, citem);
            citem.setPos(pos);
            citem.setAd(ad);
            // This load sets the count to 1, but the reset below returns it to zero.
            loadAd(citem, subtype);
        } else {
            citem.setPos(pos);
            citem.setAd(ad);
        }
        citem.setReward_flag(null);
        citem.setClose_flag(null);
        citem.setCallweb_flag(null);
        citem.setEnd_flag(0);
        citem.setLoad_count(0);
        citem.setShow_handler(adShowHandler);
        return citem;
    }

    /**
     * Visits every cached item with ad params. At most once per second per item (reload_time
     * starts at 0, so the first pass always qualifies), it reloads items that are not ready and
     * stamps the time.
     */
    public void checkReady() {
        if (cache != null && cache.size() > 0) {
            for (CacheItem citem : cache.values()) {
                final AdParams ad = citem.getAd();
                if (ad != null) {
                    // 1 second
                    if (System.currentTimeMillis() - citem.getReload_time() >= 1000) {
                        // A null video is skipped; the scan goes on with the other items.
                        if (citem.getObj() == null) {
                            continue;
                        }
                        boolean isReady = citem.getObj().isReady();
                        if (!isReady) {
                            loadAd(citem, ad.getSub_type());
                            citem.setReload_time(System.currentTimeMillis());
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears only the cache. Static group maps and the callback stay, and the next prepareAd
     * builds a new video and listener.
     */
    public void destroy() {
        cache.clear();
    }

    /**
     * 视频广告展示
     */
    public boolean displayVideoAd(Activity activity, final Pos pos, final AdParams ad, final VideoAdInterface videoAdInterface) {
        // Stores the callback for all later results, then shows.
        this.adInterface = videoAdInterface;
        return displayVideoAd(activity, pos, ad);
    }

    private boolean displayVideoAd(final Activity activity, final Pos pos, final AdParams ad) {
        // Re-show hook used by retries. It re-enters this method with the same activity, so each
        // re-show runs prepareAd again.
        Pos.AdShowHandler adShowHandler = new Pos.AdShowHandler() {
            @Override
            public boolean show(Pos pos, AdParams ad) {
                return displayVideoAd(activity, pos, ad);
            }
        };
        CacheItem citem = prepareAd(ad.getCode(), ad.getSub_type(), pos, ad, adShowHandler);
        HddVideo video = citem.getObj();
        if (video == null) {
            return false;
        }
        // A ready video is shown and true returned. Otherwise a load starts and false is returned,
        // with no adResult call for this attempt.
        if (video.isReady()) {
            Logger.trace(TAG, "video ad is ready, showing");
            video.show(activity);
            return true;
        }
        Logger.trace(TAG, "video ad is not ready");
        loadAd(citem, ad.getSub_type());
        return false;
    }

    /**
     * Runs on each play start outside the red-hint position. It raises the in-memory and persisted
     * video counts, and stores the first cpm when the persisted count becomes 1 and ecpm is
     * positive.
     */
    protected void checkFakeRegister(AdInfo entity, String subtype) {
        this.adCount++;
        int videoCount = AppConfig.getVideoCount();
        videoCount++;
        AppConfig.setVideoCount(videoCount);
        BigDecimal cpm = null;
        if (entity != null && entity.getEcpm() > 0) {
            cpm = new BigDecimal(entity.getEcpm());
        }
        if (videoCount == 1 && cpm != null) {
            AppConfig.setFirstCpm(cpm.toPlainString());
        }
        int inspireCount = AppConfig.getInspireCount();
        // Counts persisted inspire plays for subtypes whose upper-cased text contains "INSPIRE"
        // after its first character.
        if (!TextUtils.isEmpty(subtype) && subtype.toUpperCase().indexOf("INSPIRE") > 0) {
            inspireCount++;
            AppConfig.setInspireCount(inspireCount);
        }
        TrackingHelper.onCheck(null);
    }

}
