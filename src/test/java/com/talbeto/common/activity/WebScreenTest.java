/*
 * Exercises the main web screen end to end under Robolectric. It covers how the screen is reached
 * from the splash, the bridge methods the page calls and how the page is answered, child web
 * screens, WeChat sign-in and pay results, the back key, and the permission path through the
 * settings screen. openMain lets the splash sign in and builds the screen from the intent the
 * splash starts. call() plays the script side of the bridge, and told() reads the last script the
 * app ran in the page, which is how each answer is observed. setUp marks the first entry as done,
 * which keeps the consent dialog out of the way.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.TestEnv;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.geeputao.R;
import com.talbeto.geeputao.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

import wendu.dsbridge.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Controller kept so later steps can deliver new intents to the same screen.
     */
    private ActivityController<WebViewActivity> main;
    /**
     * The system WebView under the X5 view. told() reads from it, so it has to be reassigned
     * whenever the screen is rebuilt.
     */
    private WebView page;

    @Before
    public void setUp() {
        TestEnv.pointAtBackend();
        AppConfig.saveFirstEnterApp(CommonUtils.getSoftwareVersionName(AppApplication.getInstance()));
    }

    /** Opens the main screen the way the splash screen does after sign-in. */
    private WebViewActivity openMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Sign-in finishes asynchronously, so this waits until the splash has started the next
        // screen.
        TestEnv.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        main = Robolectric.buildActivity(WebViewActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        page = (WebView) main.get().mWebView_x5.getView();
        return main.get();
    }

    /** The page calls a bridge method, as dsbridge.js does, with its callback named "cb". */
    private static String call(WebView web, String method, String data) {
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("_dsbridge");
        // The return value is the bridge's synchronous answer; an asynchronous answer arrives
        // later as window.cb(...).
        return bridge.call(method, "{\"data\":" + data + ",\"_dscbstub\":\"cb\"}");
    }

    private String told() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void openedWithoutMainUrlShowsSplashFirst() {
        // Built without a MAIN_URL extra.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void mainScreenLoadsPageAndAnswersItsCalls() {
        WebViewActivity web = openMain();
        String mainUrl = web.getIntent().getStringExtra(WebViewActivity.MAIN_URL);
        assertEquals(mainUrl, shadowOf(page).getLastLoadedUrl());
        // The app's name and version 1.0.0 are appended to the user agent.
        assertTrue(page.getSettings().getUserAgentString().endsWith("; geeputao/android v1.0.0"));
        assertEquals(View.VISIBLE, web.findViewById(R.id.avi).getVisibility());

        // uid/token: the page's callback runs once the user's DB is open
        String uid = AppConfig.getUid();
        // The synchronous answer is code 0, which comes before the callback.
        assertEquals("{\"code\":0}", call(page, "uidToken", "{\"uid\":\"" + uid + "\",\"token\":\"" + AppConfig.getToken() + "\"}"));
        TestEnv.waitFor(() -> told().startsWith("window.cb(null);"), 5000);
        // X5 is not in use here, so the page is told false.
        assertEquals(Boolean.FALSE, JSON.parseObject(call(page, "isUsingX5", "null")).get("data"));
        // An unknown method is answered with code -1.
        assertEquals("{\"code\":-1}", call(page, "noSuchMethod", "null"));

        // child web screen: opened with the page's extras, its close tells the page childViewClose
        call(page, "newUrl", "{\"url\":\"" + AppApplication.runtimeConfig.getPolicyUrl() + "\",\"ad\":false,\"needWeixin\":true,\"x5\":false}");
        // Started for a result, which is how the child's close is reported back.
        Intent childIntent = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(NewWebActivity.class.getName(), childIntent.getComponent().getClassName());
        assertFalse(childIntent.hasExtra("bar"));
        NewWebActivity child = Robolectric.buildActivity(NewWebActivity.class, childIntent).setup().get();
        // With x5 false, the child's page lives in mWebView_nox5.
        WebView childPage = child.mWebView_nox5;
        assertEquals(View.GONE, child.findViewById(R.id.avi).getVisibility());
        assertEquals(AppApplication.runtimeConfig.getPolicyUrl(), shadowOf(childPage).getLastLoadedUrl());
        call(childPage, "close", "null");
        TestEnv.idle(50);
        assertTrue(child.isFinishing());
        // The result is delivered by hand, since Robolectric does not route it from the finished
        // child on its own.
        shadowOf(web).receiveResult(childIntent, Activity.RESULT_CANCELED, null);
        assertTrue(told().contains("\"method\":\"childViewClose\""));

        // WeChat sign-in code reaches the page once its receiver is registered
        call(page, "registerWeixinReceiver", "null");
        assertTrue(shadowOf(AppApplication.getInstance()).getRegisteredReceivers().stream().anyMatch(r ->
                r.broadcastReceiver instanceof BaseActivity.WxBroadcastReceiver && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        web.sendBroadcast(new Intent(CommonConsts.WX_CODE).putExtra(CommonConsts.WX_CODE, "wx-code-1").setPackage(web.getPackageName()));
        TestEnv.idle(50);
        assertTrue(told().contains("\"method\":\"weixinAuthCode\"") && told().contains("wx-code-1"));

        // back key: the page is told; on the main screen a second press within 2 s exits
        web.onBackPressed();
        assertTrue(told().contains("\"method\":\"onBack\""));
        assertEquals("2秒内再操作一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        call(page, "setCanBack", "{\"canBack\":true}");
        // With canBack set, the press goes to the page instead of counting toward exit, so the
        // screen stays.
        web.onBackPressed();
        assertFalse(web.isFinishing());

        // show splash again: the only-show splash closes itself after its stay time
        call(page, "showSplash", "null");
        TestEnv.idle(50);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        // The splash's stay ends between 1.7 s and 1.8 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());

        // go to main web: a fresh main screen replaces this one
        call(page, "goMainWeb", "null");
        Intent again = shadowOf(web).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getStringExtra(WebViewActivity.MAIN_URL).startsWith(AppApplication.runtimeConfig.getWebHostUrl()));
        // The old screen finishes as the new one starts.
        assertTrue(web.isFinishing());
    }

    @Test
    public void payIsAnsweredUnpaidAndWeChatSuccessAddsToTotal() {
        WebViewActivity web = openMain();
        // Running total read beforehand, to compare after each answer.
        BigDecimal total = AppConfig.getTotalPay();
        call(page, "pay", "{\"amount\":\"6.5\",\"partnerid\":\"p\",\"prepayid\":\"wx1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        // The pay call answers right away with an intent back to the screen that carries
        // PAY_RESULT Failed.
        Intent unpaid = shadowOf(web).getNextStartedActivity();
        assertEquals(CommonConsts.PayResult.Failed.getKey(), unpaid.getIntExtra(WebViewActivity.PAY_RESULT, -1));
        // Delivering that intent as a new intent is what tells the page. onPayResult carries the
        // key "2" inside a JSON string, hence the escaped quotes.
        main.newIntent(unpaid);
        assertTrue(told().contains("\"method\":\"onPayResult\"") && told().contains("\\\"2\\\""));
        assertEquals(total, AppConfig.getTotalPay());

        // WeChat answers a later success through its pay entry screen
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        entry.onResp(resp);
        main.newIntent(shadowOf(entry).getNextStartedActivity());
        assertTrue(told().contains("\\\"1\\\""));
        // compareTo is used rather than equals, because BigDecimal equals also compares scale (6.5
        // against 6.50).
        assertEquals(0, total.add(new BigDecimal("6.5")).compareTo(AppConfig.getTotalPay()));
    }

    @Test
    public void refusedPermissionOffersSettingsThenGoesOnOrGivesUp() {
        WebViewActivity web = openMain();
        // Voice recognition asks for all three permissions in one request.
        String[] mic = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT};
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        shadowOf(AppApplication.getInstance()).denyPermissions(mic);
        call(page, "startVoiceRecognize", "null");
        TestEnv.idle(50);
        assertArrayEquals(mic, shadowOf(web).getLastRequestedPermission().requestedPermissions);
        // refused for good: the settings screen is offered, and on return with the grant the call goes on
        web.onRequestPermissionsResult(BaseActivity.REQUEST_PERMISSION_CODE, mic, refused);
        // The positive button opens the app's details settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.idle(50);
        Intent settings = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(AppApplication.getInstance()).grantPermissions(mic);
        // Coming back, even with a cancelled result, checks the grant again; the permissions are
        // now granted, so the pending call goes on.
        shadowOf(web).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(told().contains("\"method\":\"recognizeResult\"") && !told().contains("缺少权限"));

        // refused again (on a new screen) and the offer declined: the page is told what is missing
        shadowOf(AppApplication.getInstance()).denyPermissions(mic);
        // A fresh screen on the same intent, so the page reference must be read again from it.
        web = Robolectric.buildActivity(WebViewActivity.class, web.getIntent()).setup().get();
        page = (WebView) web.mWebView_x5.getView();
        call(page, "startVoiceRecognize", "null");
        TestEnv.idle(50);
        web.onRequestPermissionsResult(BaseActivity.REQUEST_PERMISSION_CODE, mic, refused);
        // Declining the settings offer ends the call with the missing-permission message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestEnv.idle(50);
        assertTrue(told().contains("缺少权限"));
    }
}
