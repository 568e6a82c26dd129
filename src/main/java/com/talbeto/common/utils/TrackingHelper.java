/*
 * Gates and sends attribution events to Reyun Tracking and ByteDance AppLog. checkSdkInit starts
 * both SDKs once per process. It does so at once when an activation time is saved, or on first
 * activation only when the server limits pass, then saves the activation time and starts a
 * retention check every 100 seconds. onCheck reads the inspire count and server limits, with
 * defaults, runs that gate, and fires login, register, key and pay events on thresholds. Every
 * trigger sends only when the init timestamp is set, and only logs otherwise. Retention events
 * fire at most once each, tracked by AppConfig flags.
 */
package com.talbeto.common.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.alink.IALinkListener;
import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.entity.RedLimitResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.AdInfo;
import com.reyun.tracking.sdk.Tracking;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class TrackingHelper {
    private static final String TAG = TrackingHelper.class.getSimpleName();
    /**
     * Init time in milliseconds; null means the SDKs are not started, and every trigger method
     * checks it.
     */
    private static Long inited;
    private static String register_time;
    /**
     * Payment amount as a decimal string; onPaySucceed consumes and clears it, so one payment is
     * counted once.
     */
    public static volatile String lastPayAmount = null;


    public static void checkSdkInit(Context context, RedLimitResult limits, int red_count) {
        if (inited != null) {
            return;
        }
        String active_time = AppConfig.getActiveTime();
        BigDecimal first_cpm = AppConfig.getFirstCpm();
        boolean ok = false;
        // No saved activation time, so this is first activation and the server limits decide.
        if (TextUtils.isEmpty(active_time)) {
            // With no limits yet there is no init; onCheck fetches them when missing, so a later
            // call can pass.
            if (limits == null) {
                return;
            }
            // The stored first CPM must reach the server's, compared in hundredths truncated by
            // intValue. Local 0.055 gives 5 and server 0.05 gives 5, so it passes; local 0.04
            // gives 4, so it returns. An unparsable server value also returns.
            if (!TextUtils.isEmpty(limits.getFirst_cpm())) {
                if (first_cpm == null) {
                    return;
                }
                BigDecimal cpm = null;
                try {
                    cpm = new BigDecimal(limits.getFirst_cpm());
                } catch (Exception ex) {

                }
                if (cpm == null || first_cpm.multiply(new BigDecimal(100)).intValue() < cpm.multiply(new BigDecimal(100)).intValue()) {
                    return;
                }
            }
            // An active count that is null or 0 means no count requirement. Otherwise red_count
            // must reach it: with 3, a count of 2 leaves ok false and nothing starts.
            if (limits.getActive_count() == null || limits.getActive_count() == 0 || red_count >= limits.getActive_count()) {
                ok = true;
            }
        } else {
            // Once an activation time is saved, later launches start the SDKs without any limit
            // checks.
            ok = true;
        }
        if(ok) {
            Tracking.setDebugMode(AppApplication.runtimeConfig.getDebug());
            Tracking.initWithKeyAndChannelId(AppApplication.getInstance(), AppApplication.runtimeConfig.getTrackingioKey(), "_default_");
            CsjSdkInit();
            // Set before anything else can call the triggers, so they send from now on.
            inited = System.currentTimeMillis();
            if (TextUtils.isEmpty(active_time)) {
                AppConfig.setActiveTime(String.valueOf(System.currentTimeMillis()));
            }
            // First retention check after 3 seconds; the Handler needs a Looper on the calling
            // thread.
            new Handler().postDelayed(() -> intervalCheck(), 3000);
            Logger.error(TAG, "sdk inited");
        }
    }


    private static void CsjSdkInit() {
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", AppConfig.getChannel());
        config.setUriConfig(0);
        AppLog.setEncryptAndCompress(true);
        config.setLogEnable(AppApplication.runtimeConfig.getDebug());
        AppLog.setALinkListener(new IALinkListener() {
            @Override
            public void onALinkData(Map<String, String> map, Exception e) {

            }

            @Override
            public void onAttributionData(Map<String, String> map, Exception e) {

            }
        });
        AppLog.addDataObserver(new IDataObserver() {
            @Override
            public void onRemoteIdGet(boolean b, String s, String s1, String s2, String s3, String s4, String s5) {
                AppLog.getDid();
            }

            @Override
            public void onRemoteConfigGet(boolean localChanged, JSONObject localConfig) {

            }

            @Override
            public void onRemoteAbConfigGet(boolean b, JSONObject jsonObject) {
                Logger.trace("---测试---返回全部进组信息", jsonObject.toString() + "");
            }

            @Override
            public void onAbVidsChange(String s, String s1) {

            }

            @Override
            public void onIdLoaded(String s, String s1, String s2) {

            }
        });
        config.setAutoStart(true);
        config.setAutoTrackEnabled(false);
        config.enableDeferredALink();
        AppLog.init(AppApplication.getInstance(), config);
        // Adds a csj_attribution header value of 1 to AppLog's reports.
        AppLog.setHeaderInfo("csj_attribution", 1);
    }


    public static void onPaySucceed() {
        if(TextUtils.isEmpty(lastPayAmount)) {
            return;
        }
        BigDecimal amount = new BigDecimal(lastPayAmount);
        lastPayAmount = null;
        // Adds this payment to the stored running total; the pay event below still uses only this
        // payment's amount.
        AppConfig.setTotalPay(AppConfig.getTotalPay().add(amount));
        onCheck(amount);
    }

    public static void onCheck(BigDecimal amt){
        int red_count = AppConfig.getInspireCount();
        RedLimitResult limits = RedLimitHelper.redLimitResult;
        BigDecimal pay_limit = null;
        // Defaults when the server gives none: login at 5, register at 2 and key at 10 inspire
        // views.
        int login_limit = 5;
        int reg_limit = 2;
        int key_limit = 10;
        if (limits != null) {
            if (!TextUtils.isEmpty(RedLimitHelper.redLimitResult.getPay_limit())) {
                pay_limit = new BigDecimal(RedLimitHelper.redLimitResult.getPay_limit());
            }
            if (RedLimitHelper.redLimitResult.getLogin_count() != null) {
                login_limit = RedLimitHelper.redLimitResult.getLogin_count();
            }
            if (RedLimitHelper.redLimitResult.getReg_count() != null) {
                reg_limit = RedLimitHelper.redLimitResult.getReg_count();
            }
            if (RedLimitHelper.redLimitResult.getKey_count() != null) {
                key_limit = RedLimitHelper.redLimitResult.getKey_count();
            }
        } else {
            // Limits are fetched for later calls; this call keeps the defaults and passes null
            // limits on, so the SDKs start only if an activation time already exists.
            RedLimitHelper.fetchRedLimit();
        }
        TrackingHelper.checkSdkInit(AppApplication.getInstance(), RedLimitHelper.redLimitResult,
                red_count);

        // Exact equality: each event fires on every call made while the count equals its limit,
        // and never once the count has passed it.
        if (red_count == login_limit) {
            triggerLogin();
        }
        if (red_count == reg_limit) {
            triggerRegister();
        }
        if (red_count == key_limit) {
            triggerKeyEvent();
        }
        if(amt != null && pay_limit != null) {
            // Compared in hundredths truncated by intValue: an amount of 6.00 against a limit of 6
            // gives 600 >= 600, so it fires.
            if(amt.multiply(new BigDecimal(100)).intValue() >= pay_limit.multiply(new BigDecimal(100)).intValue()) {
                triggerPayEvent(amt);
            }
        }

    }



    public static void intervalCheck(){
        try {
            String active_time = AppConfig.getActiveTime();
            if(TextUtils.isEmpty(active_time)){
                return;
            }
            Long active_time_long = Long.parseLong(active_time);
            Long now = System.currentTimeMillis();
            // Day numbers come from integer division of epoch milliseconds, so they are UTC
            // calendar days. Activation at 23:00 and a check at 01:00 the next day fires ciliu
            // after two hours. ciliu24h needs 24 to 48 hours elapsed.
            Long active_date = active_time_long/(3600L * 24 * 1000);
            Long now_date = now/(3600L * 24 * 1000);
            // else-if, so one check sends at most one of ciliu and ciliu7.
            if(now_date - active_date == 1){
                triggerUnduplicatedEvent("ciliu");
            }else if(now_date - active_date == 7){
                triggerUnduplicatedEvent("ciliu7");
            }
            Long delta = now - active_time_long;
            if(delta/(3600L * 24 * 1000) == 1){
                triggerUnduplicatedEvent("ciliu24h");
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Logger.error(TAG, "intervalCheck error:" + ex.getMessage());
        }

        // Posts the next check in 100 seconds even after an exception, so the loop runs for the
        // life of the process.
        new Handler().postDelayed(() -> intervalCheck(), 1000 * 100);

    }


    public static void triggerUnduplicatedEvent(String event_name){
        // An empty stored flag means the event has not yet been sent; setting the flag stops it
        // from being sent again on later checks or launches.
        String tag_e = AppConfig.getUndupEvent(event_name);
        if(TextUtils.isEmpty(tag_e)){
            TrackingHelper.triggerEvent(event_name);
            AppConfig.setUndupEvent(event_name);
        }
    }


    public static void triggerRegister(){
        if(inited != null){
            AppLog.onEventV3(EventType.REGISTER);
            // Sends the user id, as a string, as the account id.
            Tracking.setRegisterWithAccountID(String.valueOf(AppConfig.getUid()));
            Logger.trace(TAG, "send register event");
        }else{
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void triggerKeyEvent(){
        if(inited != null){
            AppLog.onEventV3(EventType.KEY_BEHAVIOR);
            Tracking.setEvent("event_12");
            Logger.trace(TAG, "send key event");
        }else{
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void triggerSpecialEvent(AdInfo entity){
    }
    public static void triggerLogin(){
        if(inited != null) {
            AppLog.onEventV3("login");
            Tracking.setLoginSuccessBusiness(String.valueOf(AppConfig.getUid()));
            Logger.trace(TAG, "send login event");
        }else{
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void triggerPayEvent(BigDecimal amt){
        if(inited != null){
            AppLog.onEventV3(EventType.PURCHASE);
            // Uses a random UUID as the transaction id, "weixinpay" and CNY. The amount is floored
            // to two decimals and sent as a float, so 12.349 gives 12.34.
            Tracking.setPayment(UUID.randomUUID().toString(), "weixinpay","CNY", amt.setScale(2, RoundingMode.FLOOR).floatValue());
            Logger.trace(TAG, "send pay event: " + amt.toPlainString());
        }else{
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void tenjinOnResume(Context context){

    }

    public static void triggerEvent(String event_name) {
        if(inited != null){
            AppLog.onEventV3(event_name);
            Tracking.setEvent(event_name);
            Logger.trace(TAG, "send event:" + event_name);
        }else{
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void onChat(){
    }

    /**
     * Predefined AppLog event names passed to onEventV3 by the trigger methods.
     */
    private class EventType {
        private static final String REGISTER = "grown_attribution_event_register";
        private static final String ADD_TO_CART = "grown_attribution_event_add_to_cart";
        private static final String RETENTION_2D = "grown_attribution_event_retention_2d";
        private static final String PURCHASE = "grown_attribution_event_purchase";
        private static final String FORM_SUBMIT = "grown_attribution_event_form_submit";
        private static final String APP_RE_ACTIVE_WAKE_UP = "grown_attribution_event_app_re_active_wake_up";
        private static final String CUSTOM_ACTIVITION = "grown_attribution_event_custom_activition";
        private static final String ORDER = "grown_attribution_event_order";
        private static final String KEY_BEHAVIOR = "grown_attribution_event_key_behavior";
        private static final String AUTHORIZATION = "grown_attribution_event_authorization";
        private static final String DOWNLOAD = "grown_attribution_event_download";
        private static final String DEEPLINK = "grown_attribution_event_deelink";
        private static final String AD_PURCHASE = "grown_attribution_event_ad_purchase";
        private static final String CUSTOM_REGISTER = "grown_attribution_event_custom_register";
    }
}
