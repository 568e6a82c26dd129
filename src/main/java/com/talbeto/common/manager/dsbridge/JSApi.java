/*
 * Receives calls from the web page and forwards them. Screen-level actions go through the
 * DWebCallback given at construction. Contacts, chat, reading aloud, interstitial timing and pay
 * go straight to shared managers and helpers. json() normalises each argument before fields are
 * read. Methods taking a CompletionHandler hand it on, so the callee answers the page later.
 * setClose swaps the callback for an inert proxy, so once the screen is gone only the
 * manager-backed calls still have an effect.
 */
package com.talbeto.common.manager.dsbridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.manager.ContactManager;
import com.talbeto.common.manager.InterstitialInterval;
import com.talbeto.common.manager.MessageManager;
import com.talbeto.common.servertunnel.WebChatMsg;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.PhotoParam;
import com.talbeto.common.utils.StreamPlayer;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.utils.WeixinHelper;
import com.talbeto.common.view.HddWebView;

import java.lang.reflect.Proxy;

import wendu.dsbridge.CompletionHandler;

/**
 * The page's bridge object: each JS method parses its argument (a JSON object or its text) and
 * makes one call.
 */
public class JSApi {
    private static final String TAG = "JSApi";
    private final Context mContext;
    /**
     * Not final because setClose replaces it; each call reads the current field.
     */
    private DWebCallback cb;
    private HddWebView mWebView;
    /**
     * Written by page calls and read by the hosting screen through isCanBack; volatile so a reader
     * on another thread sees the latest write. Starts false until the page reports otherwise.
     */
    private volatile boolean canBack = false;

    /**
     * Screen-side operations the page can trigger; most JS methods below forward to one of these,
     * converting JSON fields to the typed parameters.
     */
    public interface DWebCallback {
        void onUidToken(String uid, String token, Runnable cb);

        void onRefresh();

        void onRealAuthFinish();

        void onQuit(CompletionHandler jshandler);

        void onGoMainWeb();

        void onClose();

        void onExitApp();

        void onLoadOk();

        void onDisplayAd(String pos);

        void onBannerControl(boolean flag, boolean inBottom);

        void onShowSplash();

        void onInfoAdControl(Object obj);

        JSONObject getScreenParam();

        void onSetLightStatusBar(boolean isDark);

        void onNewUrl(String url, String title, Boolean ad, Boolean needWeixin, Boolean bar, Boolean x5);

        boolean isUsingX5();

        void onRegisterWeixinReceiver();

        void onStartTalk(Long aid);

        void onStopTalk();

        void onStartVoiceRecognize();

        void onStopVoiceRecognize();

        void onSaveChatNotify();

        void save2Album(String rpath);

        void onOcr(Boolean camera, CompletionHandler<JSONObject> webhandler);

        void onTakePhoto(PhotoParam param, CompletionHandler<String> webhandler);

        void onSelectPhoto(PhotoParam param, CompletionHandler<String> webhandler);
    }

    public JSApi(Context ctx, DWebCallback cb) {
        mContext = ctx;
        this.cb = cb;
    }

    public void setWebView(HddWebView webView) {
        mWebView = webView;
    }

    public boolean isCanBack() {
        return canBack;
    }

    /**
     * The screen is gone: page calls still arriving no longer reach it.
     */
    public void setClose() {
        Logger.trace(TAG, "setClose");
        mWebView = null;
        // The proxy answers every callback method with Boolean.FALSE when it returns a primitive
        // boolean and with null otherwise. Void calls do nothing, isUsingX5 gives false and
        // getScreenParam gives null. CompletionHandlers passed to it, as in quit, ocr or the photo
        // calls, are never completed.
        cb = (DWebCallback) Proxy.newProxyInstance(DWebCallback.class.getClassLoader(), new Class[]{DWebCallback.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    /**
     * An already parsed JSONObject is used as is. Null becomes an empty object, so field reads
     * give null or false. Anything else is parsed from its toString() text, so a JSON string such
     * as {"pos":"home"} works too.
     */
    private static JSONObject json(Object arg) {
        return arg instanceof JSONObject ? (JSONObject) arg : arg == null ? new JSONObject() : JSON.parseObject(arg.toString());
    }

    // page state

    @JavascriptInterface
    public void setCanBack(Object arg) {
        // getBooleanValue yields false when the key is missing, so an argument without canBack
        // resets the flag.
        canBack = json(arg).getBooleanValue("canBack");
    }

    // DWebCallback

    @JavascriptInterface
    public void uidToken(Object arg, CompletionHandler<Object> handler) {
        JSONObject p = json(arg);
        // The page's handler is completed only when the callback runs the Runnable it is given, so
        // the page waits until the screen has handled the uid and token.
        cb.onUidToken(p.getString("uid"), p.getString("token"), () -> handler.complete());
    }

    @JavascriptInterface
    public void refresh(Object arg) {
        cb.onRefresh();
    }

    @JavascriptInterface
    public void realAuthFinish(Object arg) {
        cb.onRealAuthFinish();
    }

    @JavascriptInterface
    public void quit(Object arg, CompletionHandler handler) {
        // The raw handler goes to the screen, which decides when and with what to answer the page.
        cb.onQuit(handler);
    }

    @JavascriptInterface
    public void goMainWeb(Object arg) {
        cb.onGoMainWeb();
    }

    @JavascriptInterface
    public void close(Object arg) {
        cb.onClose();
    }

    @JavascriptInterface
    public void exitApp(Object arg) {
        cb.onExitApp();
    }

    @JavascriptInterface
    public void loadOk(Object arg) {
        cb.onLoadOk();
    }

    @JavascriptInterface
    public void displayAd(Object arg) {
        cb.onDisplayAd(json(arg).getString("pos"));
    }

    @JavascriptInterface
    public void bannerControl(Object arg) {
        JSONObject p = json(arg);
        cb.onBannerControl(p.getBooleanValue("flag"), p.getBooleanValue("inBottom"));
    }

    @JavascriptInterface
    public void showSplash(Object arg) {
        cb.onShowSplash();
    }

    @JavascriptInterface
    public void infoAdControl(Object arg) {
        // Forwarded unparsed, in whatever shape the page sent it.
        cb.onInfoAdControl(arg);
    }

    @JavascriptInterface
    public JSONObject getScreenParam(Object arg) {
        // Returned straight to the page; null after setClose.
        return cb.getScreenParam();
    }

    @JavascriptInterface
    public void setLightStatusBar(Object arg) {
        cb.onSetLightStatusBar(json(arg).getBooleanValue("isDark"));
    }

    @JavascriptInterface
    public void newUrl(Object arg) {
        JSONObject p = json(arg);
        // Uses getBoolean rather than getBooleanValue, so a missing flag arrives as null instead
        // of false.
        cb.onNewUrl(p.getString("url"), p.getString("title"), p.getBoolean("ad"), p.getBoolean("needWeixin"), p.getBoolean("bar"), p.getBoolean("x5"));
    }

    @JavascriptInterface
    public boolean isUsingX5(Object arg) {
        return cb.isUsingX5();
    }

    @JavascriptInterface
    public void registerWeixinReceiver(Object arg) {
        cb.onRegisterWeixinReceiver();
    }

    @JavascriptInterface
    public void startTalk(Object arg) {
        // A missing aid is passed on as null.
        cb.onStartTalk(json(arg).getLong("aid"));
    }

    @JavascriptInterface
    public void stopTalk(Object arg) {
        cb.onStopTalk();
    }

    @JavascriptInterface
    public void startVoiceRecognize(Object arg) {
        cb.onStartVoiceRecognize();
    }

    @JavascriptInterface
    public void stopVoiceRecognize(Object arg) {
        cb.onStopVoiceRecognize();
    }

    @JavascriptInterface
    public void saveChatNotify(Object arg) {
        cb.onSaveChatNotify();
    }

    @JavascriptInterface
    public void save2Album(Object arg) {
        cb.save2Album(json(arg).getString("path"));
    }

    @JavascriptInterface
    public void ocr(Object arg, CompletionHandler<JSONObject> handler) {
        cb.onOcr(json(arg).getBooleanValue("camera"), handler);
    }

    @JavascriptInterface
    public void takePhoto(Object arg, CompletionHandler<String> handler) {
        // The whole argument is bound onto PhotoParam by field name; keys without a matching field
        // are dropped.
        cb.onTakePhoto(json(arg).toJavaObject(PhotoParam.class), handler);
    }

    @JavascriptInterface
    public void selectPhoto(Object arg, CompletionHandler<String> handler) {
        cb.onSelectPhoto(json(arg).toJavaObject(PhotoParam.class), handler);
    }

    // contacts

    @JavascriptInterface
    public void syncContact(Object arg, CompletionHandler<JSONObject> handler) {
        // Contact and session calls bypass cb, so they still run after setClose.
        ContactManager.getInstance().syncContact(handler);
    }

    @JavascriptInterface
    public void addContact(Object arg, CompletionHandler<JSONObject> handler) {
        ContactManager.getInstance().addContact(json(arg).getLong("aid"), handler);
    }

    @JavascriptInterface
    public void updateContact(Object arg, CompletionHandler<JSONObject> handler) {
        JSONObject p = json(arg);
        ContactManager.getInstance().updateContact(p.getLong("id"), p.getString("modify"), handler);
    }

    @JavascriptInterface
    public void deleteContact(Object arg, CompletionHandler<JSONObject> handler) {
        ContactManager.getInstance().deleteContact(json(arg).getLong("id"), handler);
    }

    @JavascriptInterface
    public void contactDetail(Object arg, CompletionHandler<Object> handler) {
        JSONObject p = json(arg);
        // As in uidToken, the page is answered with no value once the contact detail step calls
        // back.
        ContactManager.getInstance().contactDetail(p.getLong("aid"), p.getBooleanValue("force"), () -> handler.complete());
    }

    @JavascriptInterface
    public void beginChatSession(Object arg, CompletionHandler<JSONObject> handler) {
        // timeout is read as a Long and is null when absent.
        DbHelper.beginChatSession(json(arg).getLong("timeout"), handler);
    }

    // chat and talk

    @JavascriptInterface
    public void sendChat(Object arg) {
        // The argument's fields are bound onto a WebChatMsg by name, such as aid, msgid, type and
        // content.
        MessageManager.getInstance().sendChat(json(arg).toJavaObject(WebChatMsg.class));
    }

    @JavascriptInterface
    public void stopGenerate(Object arg) {
        JSONObject p = json(arg);
        // istalk defaults to false when missing.
        MessageManager.getInstance().stopGenerate(p.getLong("aid"), p.getBooleanValue("istalk"));
    }

    @JavascriptInterface
    public void setEnableMic(Object arg) {
        MessageManager.getInstance().setEnableMic(json(arg).getBooleanValue("isOn"));
    }

    @JavascriptInterface
    public boolean isEnableMic(Object arg) {
        return MessageManager.getInstance().isEnableMic();
    }

    @JavascriptInterface
    public void switchSpeaker(Object arg) {
        MessageManager.getInstance().switchSpeaker();
    }

    @JavascriptInterface
    public void setMemberId(Object arg) {
        // getInteger gives null for a missing memberId.
        MessageManager.getInstance().setMemberId(json(arg).getInteger("memberId"));
    }

    @JavascriptInterface
    public void adResult(Object arg) {
        JSONObject p = json(arg);
        MessageManager.getInstance().onAdResult(p.getLong("aid"), p.getBooleanValue("display"));
    }

    // reading aloud

    @JavascriptInterface
    public void startStreamPlay(Object arg, CompletionHandler<JSONObject> handler) {
        JSONObject p = json(arg);
        // msgid is read as text, aid as a Long, and completed defaults to false when absent.
        StreamPlayer.startStreamPlay(p.getString("msgid"), p.getLong("aid"), p.getString("text"), p.getBooleanValue("completed"), handler);
    }

    @JavascriptInterface
    public void pauseStreamPlay(Object arg) {
        StreamPlayer.pauseStreamPlay();
    }

    @JavascriptInterface
    public void resumeStreamPlay(Object arg) {
        StreamPlayer.resumeStreamPlay();
    }

    @JavascriptInterface
    public void stopStreamPlay(Object arg) {
        StreamPlayer.stopStreamPlay();
    }

    // interstitial ads

    @JavascriptInterface
    public void setInterval(Object arg) {
        // interval is null when the key is absent.
        InterstitialInterval.setInterval(json(arg).getLong("interval"));
    }

    @JavascriptInterface
    public void clearInterval(Object arg) {
        InterstitialInterval.clearInterval();
    }

    // pay: the amount is kept for the pay result, the order goes to WeChat

    @JavascriptInterface
    public void pay(Object arg) {
        JSONObject order = json(arg);
        // The amount is read as text, null when absent, and is stored before the order is handed
        // to WeixinHelper.pay.
        TrackingHelper.lastPayAmount = order.getString("amount");
        WeixinHelper.pay(mContext, order);
    }
}
