/*
 * Hosts a JavaScript-bridged web view, either the Tencent X5 view or the system one as chosen by
 * WEBVIEW_X5, and carries out the page's native requests: login setup, navigation, photo capture,
 * crop and OCR, talk and voice recognition, saving images, and banner, native info and video ads.
 * initWeb builds a JSApi whose callbacks mostly post their work to the main-thread handler, binds
 * it to the chosen view and loads url. A subclass has to set the web view fields and url before
 * init runs. Events go back to the page through mWebView.callHandler with names such as
 * notification, onBack, adresult and childViewClose. Photo flows keep photoParam, photoHandler,
 * tempFile and toDelete across startActivityForResult, and onActivityResult routes each result by
 * its request code to finish the flow.
 */
package com.talbeto.common.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.alibaba.fastjson.JSONObject;
import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.ATNativePrepareExInfo;
import com.anythink.nativead.api.NativeAd;
import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.apis.EventApi;
import com.talbeto.common.apis.entity.SystemConfigResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.dialog.PermissionDialog;
import com.talbeto.common.dialog.WaittingDialog;
import com.talbeto.common.manager.AdInfo;
import com.talbeto.common.manager.MessageManager;
import com.talbeto.common.manager.VideoAdManager;
import com.talbeto.common.manager.dsbridge.JSApi;
import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.servertunnel.GeeputaoEnumType;
import com.talbeto.common.servertunnel.WSManager;
import com.talbeto.common.utils.BitmapInfo;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.FileUtils;
import com.talbeto.common.utils.ForegroundCallbacks;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.MyAndroidBug5497Workaround;
import com.talbeto.common.utils.PhotoParam;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.SaveUtils;
import com.talbeto.common.utils.ScreenUtil;
import com.talbeto.common.utils.StatusBarUtil;
import com.talbeto.common.utils.ThirdPartySDKHelper;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.utils.XunfeiHelper;
import com.talbeto.common.utils.audio.PcmManager;
import com.talbeto.common.utils.baidu.BaiduHelper;
import com.talbeto.common.view.HddWebView;
import com.talbeto.common.web.FakeWebServer;
import com.talbeto.geeputao.PhoneReceiver;
import com.talbeto.geeputao.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * Implements LifecycleOwner by hand through mLifecycleRegistry, and
 * VideoAdManager.VideoAdInterface so the video ad manager can report back through adResult.
 */
public class BaseActivity extends Activity implements LifecycleOwner, VideoAdManager.VideoAdInterface {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult. onActivityResult tests requestCode against
     * each of them to decide which flow a result belongs to, so all values must differ from each
     * other and from FILECHOOSER_RESULTCODE and CHILDWEBVIEW_RESULTCODE.
     */
    public static final int DICM_REQUEST_CODE = 6;
    /**
     * When a result comes back with this code, onActivityResult also notifies
     * PermissionDialog.onActivityResult.
     */
    public static final int REQUEST_PERMISSION_CODE = 2222;

    public static final int CROP_SELECT_PHOTO_REQUEST_CODE = 8;

    public static final int CROP_TAKE_PHOTO_REQUEST_CODE = 9; //剪裁拍照
    /**
     * Marked CREATED in onCreate and STARTED in onStart; no other state is ever set on it in this
     * class.
     */
    private LifecycleRegistry mLifecycleRegistry;
    protected Context mContext;
    protected static final int FILECHOOSER_RESULTCODE = 1;
    protected static final int CHILDWEBVIEW_RESULTCODE = 2;

    /**
     * Last value passed to changeStatusBarColor, kept so refreshStatusBarColor can apply it again.
     */
    protected boolean isDarkStatusBar = false;//颜色模式

    /**
     * Set by init. When false, doDisplayAd, loadBannerAd, bannerControl, infoAdControl and initAd
     * each return at once.
     */
    protected boolean needAd = true;

    /**
     * Created lazily by registerWeixinReceiver and unregistered and cleared in onDestroy.
     */
    private WxBroadcastReceiver mWxReceiver;

    // WebView
    protected boolean WEBVIEW_X5 = true;
    /**
     * Only one of mWebView_nox5 and mWebView_x5 is used, according to WEBVIEW_X5, and initWeb
     * copies it into mWebView, which the rest of the class calls. Neither field is assigned in
     * this class, so a subclass has to set the one it needs before init.
     */
    protected DWebView mWebView_nox5;
    protected wendu.x5dsbridge.DWebView mWebView_x5;
    protected HddWebView mWebView;
    /**
     * Pending file-chooser callbacks, one pair per engine: the single-Uri form is filled by the
     * openFileChooser overloads and the Uri[] form by onShowFileChooser. onActivityResult answers
     * each one once and then sets it to null.
     */
    protected ValueCallback<Uri> mUploadMessage;
    protected com.tencent.smtt.sdk.ValueCallback<Uri> mUploadMessage_x5;
    protected ValueCallback<Uri[]> mUploadCallbackAboveL;
    protected com.tencent.smtt.sdk.ValueCallback<Uri[]> mUploadCallbackAboveL_x5;
    /**
     * Created on demand by loadBannerAd; bannerControl attaches it to and detaches it from the
     * activity_main layout.
     */
    protected ATBannerView mBannerView;

    public static final int CAMERA_REQUEST_CODE = 7;

    /**
     * Installed as the application-wide listener in onResume. onDestroy removes it only if it is
     * still the one installed.
     */
    private ForegroundCallbacks.Listener foregroundCallbacksListener;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted through it
     * run on the UI thread.
     */
    protected Handler handler = new Handler();
    protected JSApi jsApi;
    /**
     * url is the page that doLoadUrl loads; each progress update also overwrites it with the page
     * now shown. failUrl holds the last page that failed in onReceivedError, so onRefresh can
     * reload it.
     */
    protected String url, failUrl;
    /**
     * Non-null only while a waiting dialog is showing.
     */
    private WaittingDialog mWaiting;

    /**
     * True only when the X5 view actually runs the X5 engine, which initX5Web checks through
     * getX5WebViewExtension; the page reads it through the bridge's isUsingX5.
     */
    protected boolean isUsingX5 = false;//use x5 kernel flag

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already created the registry by the time onStart runs, so it is not null
        // here.
        mLifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWindows();// 要写在onCreate的最前面，否则闪退
        super.onCreate(savedInstanceState);
        mContext = this;
        // Starts the splash screen from creation unless SplashActivity.splashShowed is already
        // true.
        if (!SplashActivity.splashShowed) {
            showSplash(false);
        }
        mLifecycleRegistry = new LifecycleRegistry(this);
        mLifecycleRegistry.markState(Lifecycle.State.CREATED);
        // The setup that needs no privacy consent runs on every creation. The full
        // ThirdPartySDKHelper.init below is skipped while AppConfig reports this app version as a
        // first entry.
        ThirdPartySDKHelper.initNoPrivacy(AppApplication.getInstance());


        TrackingHelper.checkSdkInit(this, RedLimitHelper.redLimitResult, AppConfig.getVideoCount());
        if (!AppConfig.isFirstEnterApp(CommonUtils.getSoftwareVersionName(this))) {
            ThirdPartySDKHelper.init(AppApplication.getInstance());
        }

        // Orientation is fixed from runtime config: portrait if getScreenPortrait is true,
        // landscape otherwise.
        setRequestedOrientation(AppApplication.runtimeConfig.getScreenPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Cutout handling, then a transparent status bar, then dark status bar icons;
        // changeStatusBarColor also records the choice in isDarkStatusBar.
        fitAndroidP();
        StatusBarUtil.transparencyBar(this);
        changeStatusBarColor(true);

        // Built here, but it only takes effect once onResume hands it to AppApplication.
        foregroundCallbacksListener = new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                Logger.trace(TAG, "onBecameForeground");
                // The page gets playBackAd only after more than 10 seconds (1000 * 10 ms) in the
                // background. For example, returning after 8 seconds sends nothing, and so does a
                // null lastBackground.
                if (ForegroundCallbacks.lastBackground != null && System.currentTimeMillis() - ForegroundCallbacks.lastBackground > 1000 * 10) {
                    Logger.trace(TAG, "notification:playBackAd");
                    if (mWebView != null) {
                        mWebView.callHandler("notification", new Object[]{"playBackAd"});
                    }
                }
            }

            @Override
            public void onBecameBackground() {
                Logger.trace(TAG, "onBecameBackground");
            }
        };
    }

    /**
     * Runs before super.onCreate so the no-title feature and the fullscreen flag are set before
     * any content view exists.
     */
    private void initWindows() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (AppApplication.runtimeConfig.getFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume tells the page DidBecomeActive and makes this activity's listener the
        // current one, so with several activities the most recently resumed one gets foreground
        // events.
        Logger.trace(TAG, "notification:DidBecomeActive");
        if (mWebView != null) {
            mWebView.callHandler("notification", new Object[]{"DidBecomeActive"});
        }
        AppApplication.foregroundCallbacksListener = foregroundCallbacksListener;

        // Tenjin is told of the resume each time the activity comes back.
        TrackingHelper.tenjinOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counterpart of the DidBecomeActive notice sent in onResume.
        Logger.trace(TAG, "notification:WillResignActive");
        if (mWebView != null) {
            mWebView.callHandler("notification", new Object[]{"WillResignActive"});
        }
    }

    @Override
    protected void onDestroy() {
        Logger.error(TAG, "onDestry()");
        super.onDestroy();
        // Closes the bridge first, then destroys whichever web views exist.
        if (jsApi != null) {
            jsApi.setClose();
        }
        if (mWebView_nox5 != null) {
            mWebView_nox5.destroy();
        }
        if (mWebView_x5 != null) {
            mWebView_x5.destroy();
        }
        // Clears the shared listener only if it still points here, so a newer activity that
        // resumed after this one keeps its own listener.
        if (AppApplication.foregroundCallbacksListener == foregroundCallbacksListener) {
            AppApplication.foregroundCallbacksListener = null;
        }

        // Unregisters and forgets the receiver, so registerWeixinReceiver would create a new one.
        if (mWxReceiver != null) {
            unregisterReceiver(mWxReceiver);
            mWxReceiver = null;
        }
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS with a bitwise OR or AND-NOT, leaving all other
     * window flags as they were.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void fitAndroidP() {//适配刘海屏
        // Only on API 28 and up, where layoutInDisplayCutoutMode exists. SHORT_EDGES lets the
        // content extend into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    protected void showToast(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows at most one dialog; a call while one is already showing does nothing.
     */
    protected void showWaittingDialog() {
        if (mWaiting == null) {
            mWaiting = new WaittingDialog(mContext, true);
            mWaiting.show();
        }
    }

    /**
     * Cancels the dialog and forgets it, so the next showWaittingDialog creates a fresh one.
     */
    protected void hiddenWaittingDialog() {
        if (mWaiting != null) {
            mWaiting.cancel();
            mWaiting = null;
        }
    }


    /**
     * Time in ms of the last back press that showed the exit hint; 0 means no hint has been shown
     * yet.
     */
    protected Long lastBackQuitAlert = 0L;

    @Override
    public void onBackPressed() {//点两次退出
        Logger.trace(TAG, "onBack, " + jsApi.isCanBack() + " lastBackQuitAlert:" + lastBackQuitAlert);
        // Back closes the activity only in a class named WebViewActivity, only when the bridge
        // says the page cannot go back, and only if the previous hint was under 2 seconds ago.
        // Example: presses at 0 s and 1.5 s exit; presses at 0 s and 3 s show the hint again.
        // Every press that does not exit also sends onBack to the page.
        if (getClass().getSimpleName().equals("WebViewActivity") && !jsApi.isCanBack()) {
            if ((System.currentTimeMillis() - lastBackQuitAlert) < 2 * 1000) {
                super.onBackPressed();
                return;
            }
            lastBackQuitAlert = System.currentTimeMillis();
            Toast.makeText(mContext, "2秒内再操作一次退出", Toast.LENGTH_SHORT).show();
        }

        if (mWebView != null) {
            mWebView.callHandler("onBack", new Object[]{});
        }
    }

    /**
     * Registers at most once; mWxReceiver stays set until onDestroy unregisters it.
     */
    private void registerWeixinReceiver() {
        if (mWxReceiver == null) {
            mWxReceiver = new WxBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(CommonConsts.WX_CODE);
            Logger.trace(TAG, "registerWeixinReceiver");
            // Only this app may send the code: not exported from Android 13, and before that
            // guarded by the app's own signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mWxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mWxReceiver, filter, CommonConsts.WX_CODE, null);
            }
        }
    }

    /**
     * Passes a non-empty code from the WX_CODE extra of a WX_CODE broadcast to the page as
     * weixinAuthCode. Empty or missing codes are dropped, and nothing is sent before mWebView
     * exists.
     */
    public class WxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.trace(TAG, "onReceive:" + intent.getAction());
            if (TextUtils.equals(action, CommonConsts.WX_CODE)) {
                String weixinAuthCode = intent.getStringExtra(CommonConsts.WX_CODE);
                if (!TextUtils.isEmpty(weixinAuthCode)) {
                    Logger.trace(TAG, "weixinAuthCode::" + weixinAuthCode);
                    if (mWebView != null) {
                        mWebView.callHandler("weixinAuthCode", new Object[]{weixinAuthCode});
                    }
                }
            }
        }
    }


    /**
     * Needs the web view fields set first. It hands the chosen view to the keyboard workaround,
     * then initWeb creates the bridge and loads url, and only after that does initAd set up ads.
     */
    protected void init(Boolean needAd) {
        this.needAd = needAd;
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Keeps the keyboard hidden when the window opens and resizes the window when the keyboard
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (WEBVIEW_X5) {
            MyAndroidBug5497Workaround.assistActivity(mWebView_x5);
        } else {
            MyAndroidBug5497Workaround.assistActivity(mWebView_nox5);
        }
        initWeb();
        initAd();
    }

    public void changeStatusBarColor(boolean isDark) {
        StatusBarUtil.setLightStatusBar(this, isDark);
        isDarkStatusBar = isDark;
    }

    /**
     * Chrome client for the system view. JavaScript alerts become toasts and are confirmed at
     * once, so the page does not wait on a dialog. File picks all go out with
     * FILECHOOSER_RESULTCODE.
     */
    class MyChromeViewClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            url = view.getUrl();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback
                                            uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        /**
         * fileChooserParams is ignored and only images are offered. Returning true means the
         * callback will be answered, which onActivityResult does through onActivityResultAboveL.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
                filePathCallback, FileChooserParams fileChooserParams) {
            {
                mUploadCallbackAboveL = filePathCallback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }
            return true;

        }
    }

    /**
     * Same behaviour as MyChromeViewClient for the X5 view. It stores callbacks in the _x5 fields,
     * which onActivityResult reads when WEBVIEW_X5 is true.
     */
    class MyX5ChromeViewClient extends com.tencent.smtt.sdk.WebChromeClient {
        public MyX5ChromeViewClient() {
        }

        @Override
        public boolean onJsAlert(com.tencent.smtt.sdk.WebView view, String url, String message, com.tencent.smtt.export.external.interfaces.JsResult result) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
            url = view.getUrl();
        }

        public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> uploadMsg) {
            mUploadMessage_x5 = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(com.tencent.smtt.sdk.ValueCallback uploadMsg, String acceptType) {
            mUploadMessage_x5 = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage_x5 = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        @Override
        public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            {

                mUploadCallbackAboveL_x5 = filePathCallback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            return true;

        }

    }


    /**
     * Sets up the system view: fixed 100% text zoom, media that plays without a user gesture, a
     * user agent extended with the game type and app version, the bridge object, no scrollbars,
     * and the URL, request and error clients.
     */
    protected void initNoneX5Web(JSApi jsApiArg){
        if (AppApplication.runtimeConfig.getDebug()) {
            DWebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView_nox5.getSettings().setTextZoom(100);//字体大小不跟随系统设置
        String userAgent = mWebView_nox5.getSettings().getUserAgentString();
        mWebView_nox5.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Example: with game type g and version 1.2.0 the agent becomes the default string
        // followed by "; g/android v1.2.0".
        mWebView_nox5.getSettings().setUserAgentString(userAgent + "; " + AppApplication.runtimeConfig.getGtype() + "/android v" + CommonUtils.getSoftwareVersionName(this));

        // The bridge object is registered with no namespace, so the page reaches its methods
        // directly.
        mWebView_nox5.addJavascriptObject(jsApiArg, null);
        mWebView_nox5.setHorizontalScrollBarEnabled(false);
        mWebView_nox5.setVerticalScrollBarEnabled(false);
        mWebView_nox5.setScrollContainer(false);
        mWebView_nox5.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A URL that does not start with http (this test also covers https) is handed to
                // the system as ACTION_VIEW and is not loaded in the view. If no app handles it,
                // the exception is swallowed and the link is still consumed.
                if (url != null && !url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                    }
                    return true;
                }
                // Links ending in .apk are also handed to the system instead of being loaded in
                // the view.
                if (url.endsWith(".apk")) {
                    Uri parse = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, parse);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Each request is passed to FakeWebServer.filterWithFakeWeb with false for the system
            // engine, and the result is cast to the system response type. A null response lets the
            // view fetch the URL normally.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return (WebResourceResponse) FakeWebServer.filterWithFakeWeb(mContext, url, false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.error(TAG, "onReceivedError1:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                failUrl = failingUrl;
                mWebView_nox5.loadUrl("file:///android_asset/go404.html");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.error(TAG, "onReceivedError2:" + request.getUrl());
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger.error(TAG, "onReceivedHttpError:" + request.getUrl());
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        mWebView_nox5.setWebChromeClient(new MyChromeViewClient());
        // The system view never runs X5, so the flag is cleared.
        isUsingX5 = false;
        Logger.trace(TAG, "force use system webview");
    }

    /**
     * Same setup as initNoneX5Web, here for the X5 view with the Tencent client and response
     * types.
     */
    public void initX5Web(JSApi jsApiArg) {
        if (AppApplication.runtimeConfig.getDebug()) {
            wendu.x5dsbridge.DWebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView_x5.getSettings().setTextZoom(100);//字体大小不跟随系统设置
        String userAgent = mWebView_x5.getSettings().getUserAgentString();
        mWebView_x5.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView_x5.getSettings().setUserAgentString(userAgent + "; " + AppApplication.runtimeConfig.getGtype() + "/android v" + CommonUtils.getSoftwareVersionName(this));

        mWebView_x5.addJavascriptObject(jsApiArg, null);

        mWebView_x5.setHorizontalScrollBarEnabled(false);
        mWebView_x5.setVerticalScrollBarEnabled(false);
        mWebView_x5.setScrollContainer(false);

        mWebView_x5.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
                if (url != null && !url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.endsWith(".apk")) {
                    Uri parse = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, parse);
                    startActivity(intent);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView view, String url) {
                // true asks FakeWebServer for the X5 response type, which this cast relies on.
                return (com.tencent.smtt.export.external.interfaces.WebResourceResponse) FakeWebServer.filterWithFakeWeb(mContext, url, true);
            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView view, int errorCode, String description, String failingUrl) {
                Logger.error(TAG, "onReceivedError1:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                failUrl = failingUrl;
                mWebView_x5.loadUrl("file:///android_asset/go404.html");
            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, com.tencent.smtt.export.external.interfaces.WebResourceError error) {
                Logger.error(TAG, "onReceivedError2:" + request.getUrl());
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, com.tencent.smtt.export.external.interfaces.WebResourceResponse errorResponse) {
                Logger.error(TAG, "onReceivedHttpError:" + request.getUrl());
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        mWebView_x5.setWebChromeClient(new MyX5ChromeViewClient());
        // A null X5 extension means the X5 view fell back to the system engine, and isUsingX5
        // stays false.
        isUsingX5 = mWebView_x5.getX5WebViewExtension() != null;
        if (isUsingX5) {
            Logger.trace(TAG, "using x5 kernel");
        }
    }

    /**
     * Most callbacks below post their work to handler, often with a 1 ms delay, before touching
     * views or starting activities, so the work runs later on the main thread. onLoadOk,
     * onGoMainWeb, onNewUrl, onRegisterWeixinReceiver, getScreenParam and isUsingX5 run directly
     * on the calling thread.
     */
    protected void initWeb() {
        jsApi = new JSApi(mContext, new JSApi.DWebCallback() {
            @Override
            public void onUidToken(String uid, String token, Runnable cb) {
                AppConfig.setToken(token);
                AppConfig.setUid(uid);

                WSManager.getInstance().init(ApiUtils.getWssUrl());
                DbHelper.initDb(uid, cb);
                FakeWebServer.putInnerDirMap("/fileserver", CommonUtils.getFileServerForUser(AppApplication.getInstance()));

                handler.postDelayed(() -> RedLimitHelper.fetchRedLimit(), 0);

            }

            @Override
            public void onRefresh() {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(failUrl);
                    }
                }, 1);
            }

            @Override
            public void onRealAuthFinish() {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doLoadUrl();
                    }
                }, 1);
            }

            @Override
            public void onQuit(CompletionHandler jshandler) {
                handler.postDelayed(() -> doQuit((result) -> {
                    if (jshandler != null) {
                        jshandler.complete();
                    }
                }), 1);
            }

            @Override
            public void onGoMainWeb() {

                Intent intent2 = new Intent(mContext, CommonConsts.WebViewClass);
                intent2.putExtra(WebViewActivity.MAIN_URL, ApiUtils.getMainUrl(null, (Activity) mContext));
                startActivity(intent2);
                finish();
                overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);

            }

            @Override
            public void onClose() {


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doClose();
                    }
                }, 1);
            }

            @Override
            public void onExitApp() {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitApp();
                    }
                }, 1);
            }

            @Override
            public void onLoadOk() {
                doLoadOk();
            }

            @Override
            public void onDisplayAd(final String pos) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doDisplayAd(pos);
                    }
                }, 1);
            }

            @Override
            public void onBannerControl(final boolean flag, final boolean inBottom) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bannerControl(flag, inBottom);
                    }
                }, 1);
            }

            @Override
            public void onShowSplash() {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSplash(true);
                    }
                }, 1);
            }

            @Override
            public void onInfoAdControl(Object obj) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        infoAdControl(obj);
                    }
                }, 1);
            }

            @Override
            public JSONObject getScreenParam() {
                JSONObject object = new JSONObject();
                object.put("screenHeight", ScreenUtil.getScreenHeight(mContext));
                object.put("infoAdHeight", infoAdHeight);
                return object;
            }

            @Override
            public void onSetLightStatusBar(boolean isDark) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeStatusBarColor(isDark);
                    }
                }, 1);
            }

            @Override
            public void onNewUrl(String url, String title, Boolean ad, Boolean needWeixin, Boolean bar, Boolean x5) {
                Intent intent2 = new Intent(mContext, CommonConsts.NewWebClass);

                intent2.putExtra("url", url);
                if (ad != null) {
                    intent2.putExtra("needad", ad);
                }
                if (needWeixin != null) {
                    intent2.putExtra("need_weixin", needWeixin);
                }
                if (bar != null) {
                    intent2.putExtra("bar", bar);
                }
                if (x5 != null) {
                    intent2.putExtra("x5", x5);
                }

                startActivityForResult(intent2, CHILDWEBVIEW_RESULTCODE);

                overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);

            }

            @Override
            public boolean isUsingX5() {
                return isUsingX5;
            }

            @Override
            public void onRegisterWeixinReceiver() {
                registerWeixinReceiver();
            }


            @Override
            public void onStartTalk(Long aid) {
                handler.postDelayed(() -> {
                    goWithPermission(() -> {
                        MessageManager.getInstance().startTalking(aid, BaseActivity.this, () -> {
                        }, () -> {
                        });
                    }, () -> {
                        MessageManager.getInstance().startTalking(aid, BaseActivity.this, () -> {
                        }, () -> {
                        });
                    }, () -> {
                        MessageManager.getInstance().notifyTalkStatus(GeeputaoEnumType.TalkStatus.End.getType(), "缺少权限");
                    });
                }, 1);
            }

            @Override
            public void onStopTalk() {
                handler.postDelayed(() -> MessageManager.getInstance().stopTalking(null), 1);
            }

            @Override
            public void onStartVoiceRecognize() {
                handler.postDelayed(() -> {
                    XunfeiHelper.InitRecognize(BaseActivity.this);
                    goWithPermission(() -> {
                        MessageManager.getInstance().startVoiceRecognize();
                    }, () -> {
                        MessageManager.getInstance().notifyRecognizeResult(true, null, "");
                    }, () -> {
                        MessageManager.getInstance().notifyRecognizeResult(true, "缺少权限", "");
                    });
                }, 1);
            }

            @Override
            public void onStopVoiceRecognize() {
                handler.postDelayed(() -> {
                    MessageManager.getInstance().stopVoiceRecognize();
                }, 1);
            }

            @Override
            public void onSaveChatNotify() {
                // Plain post with no delay; the notice is dropped if the web view does not exist
                // yet.
                handler.post(() -> {
                    if (mWebView != null) {
                        mWebView.callHandler("saveChatNotify", new Object[]{});
                    }
                });
            }

            @Override
            public void save2Album(String rpath) {
                handler.post(() -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        PermissionDialog.goWithPermission(BaseActivity.this, () -> {
                            doSave2Album(rpath);
                        }, () -> {
                            doSave2Album(rpath);
                        }, () -> {
                            doSave2Album(rpath);
                        }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    } else {
                        doSave2Album(rpath);
                    }
                });
            }

            @Override
            public void onOcr(Boolean camera, CompletionHandler<JSONObject> webhandler) {
                DbHelper.OpComplete<Bitmap> complete = (bitmap) -> {
                    callWebOcrHandler(bitmap, webhandler);
                };
                PhotoParam param = new PhotoParam();
                param.setCrop(false);
                param.setCompressSize(1024);
                handler.post(() -> {
                    if (camera) {
                        PermissionDialog.goWithPermission(BaseActivity.this, () -> {
                            doTakePhoto(param, complete);
                        }, () -> {
                            doTakePhoto(param, complete);
                        }, () -> {
                            webhandler.complete(null);
                        }, new String[]{Manifest.permission.CAMERA});
                    } else {
                        doSelectPhoto(param, complete);
                    }
                });

            }

            @Override
            public void onTakePhoto(PhotoParam param, CompletionHandler<String> webhandler) {
                DbHelper.OpComplete<Bitmap> complete = (bitmap) -> {
                    callWebPhotoHandler(bitmap, webhandler);
                };

                handler.post(() -> {
                    PermissionDialog.goWithPermission(BaseActivity.this, () -> {
                        doTakePhoto(param, complete);
                    }, () -> {
                        doTakePhoto(param, complete);
                    }, () -> {
                        webhandler.complete(null);
                    }, new String[]{Manifest.permission.CAMERA});
                });
            }

            @Override
            public void onSelectPhoto(PhotoParam param, CompletionHandler<String> webhandler) {
                DbHelper.OpComplete<Bitmap> complete = (bitmap) -> {
                    callWebPhotoHandler(bitmap, webhandler);
                };
                handler.post(() -> {
                    doSelectPhoto(param, complete);
                });
            }
        });
        // The bridge has to exist before either init method runs, because both register it on the
        // view; setWebView then links it to the view before the first load.
        if (WEBVIEW_X5) {
            mWebView = mWebView_x5;
            initX5Web(jsApi);
        } else {
            mWebView = mWebView_nox5;
            initNoneX5Web(jsApi);
        }
        Logger.trace(TAG, "loading url:" + url);
        jsApi.setWebView(mWebView);
        doLoadUrl();
    }


    /**
     * Uses mWebView, so it only works after initWeb has chosen the view.
     */
    public void doLoadUrl() {
        mWebView.loadUrl(url);
    }

    /**
     * Hooks for subclasses: doClose runs on the page's close request and doLoadOk on its
     * load-complete notice. Both do nothing here.
     */
    protected void doClose() {
    }

    protected void doLoadOk() {
    }

    /**
     * The bridge callback ignores the value passed back and only completes the page's handler.
     */
    public void doQuit(DbHelper.OpComplete jshandler) {
        CommonUtils.logout(jshandler);
    }

    /**
     * finish is followed at once by System.exit, which ends the whole process, not just this
     * activity.
     */
    protected void exitApp() {
        finish();
        System.exit(0);
    }


    /**
     * onlyShow true adds EXTRA_ONLY_SHOW; the start-up path in onCreate passes false, and the
     * page's onShowSplash passes true.
     */
    protected void showSplash(boolean onlyShow) {
        Intent intent = new Intent(this, SplashActivity.class);

        Logger.trace(TAG, "show splash");
        if (onlyShow) {
            intent.putExtra(SplashActivity.EXTRA_ONLY_SHOW, true);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }

    /**
     * Applies the mode last saved by changeStatusBarColor again without changing it.
     */
    public void refreshStatusBarColor() {
        StatusBarUtil.setLightStatusBar(this, isDarkStatusBar);

    }

    /**
     * Sends the image to the system crop action, with output written to a new DCIM temp file
     * through the FileProvider. Both the source path and the temp file are queued in toDelete. The
     * crop result always comes back as CROP_TAKE_PHOTO_REQUEST_CODE, for camera and gallery
     * sources alike.
     */
    private void cropPhoto(Uri uri) {
        toDelete.add(uri.getPath());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // Only a positive cropSize sets aspect and size. Devices whose manufacturer string
        // contains either checked brand name get the 9999:9998 aspect pair, all others 1:1. Output
        // is square in both cases, for example 300 x 300 for a crop size of 300.
        if (photoParam != null && photoParam.getCropSize() != null && photoParam.getCropSize() > 0) {
            String brand = Build.MANUFACTURER;
            if (brand != null && (brand.toLowerCase().contains("huawei") || brand.toLowerCase().contains("honor"))) {
                intent.putExtra("aspectX", 9999);
                intent.putExtra("aspectY", 9998);
            } else {
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
            }
            intent.putExtra("outputX", photoParam.getCropSize());
            intent.putExtra("outputY", photoParam.getCropSize());
        }
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", true);
        // return-data false: the cropped image is read from tempFile, not from the returned
        // intent.
        intent.putExtra("return-data", false);
        File dirFile = this.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        tempFile = new File(dirFile, System.currentTimeMillis() + "_crop_temp.png");
        toDelete.add(tempFile.getAbsolutePath());
        // The authority must match the provider declared for the app, or getUriForFile throws.
        Uri imageUri = FileProvider.getUriForFile(this, "com.talbeto.geeputao.fileprovider", tempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        grantPermissionFix(intent, imageUri);
        startActivityForResult(intent, CROP_TAKE_PHOTO_REQUEST_CODE);


    }

    /**
     * Grants read and write on imageUri to the first activity that resolves the intent, then pins
     * the intent to it by clearing the action and setting the component. When nothing resolves,
     * the grant names the crop action string as the package, and the action is still cleared.
     */
    private void grantPermissionFix(Intent intent, Uri imageUri) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> resInfoList =
                getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The loop body ends in break, so only the first match is used.
        for (ResolveInfo resolveInfo : resInfoList) {
            grantUriPermission(resolveInfo.activityInfo.packageName,
                    imageUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(null);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            break;
        }

        if (resInfoList.size() == 0) {
            grantUriPermission("com.android.camera.action.CROP",
                    imageUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(null);
        }
    }


    /**
     * Paths of temp images created or read during a photo flow. clearFile deletes them and empties
     * the list once a result has been delivered.
     */
    private List<String> toDelete = new ArrayList<>();
    /**
     * Current camera, copy or crop output. Each flow overwrites it, and it is read back when the
     * matching result arrives.
     */
    private File tempFile = null;

    /**
     * Each delete is tried on its own; a failure on one path is swallowed, so the rest are still
     * tried.
     */
    private void clearFile() {
        if (toDelete == null || toDelete.size() == 0) {
            return;
        }
        try {
            for (int i = 0; i < toDelete.size(); i++) {
                String path = toDelete.get(i);
                if (!TextUtils.isEmpty(path)) {
                    try {
                        new File(path).delete();
                    } catch (Exception ex) {
                        ;
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        toDelete.clear();
    }

    /**
     * Frees the pixel memory; the bitmap must not be drawn or compressed after this.
     */
    private void releaseBitMap(Bitmap bitmap) {//释放内存
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Writes the bitmap to msc/ocr.png, replacing any old file, passes that path to
     * BaiduHelper.ocr and frees the bitmap. Non-empty OCR text goes to the page with path, result
     * and, when encoding worked, width and height, and the file is served at /fileserver/ocr.png.
     * Empty text gives null.
     */
    private void callWebOcrHandler(Bitmap bitmap, CompletionHandler<JSONObject> _handler) {
        if (bitmap != null) {
            File dirFile = mContext.getExternalFilesDir("msc");
            String path = dirFile.getAbsolutePath() + "/ocr.png";
            File f = new File(path);
            try {
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception ex) {
                Logger.trace(TAG, "remove old ocr file error");
            }
            BitmapInfo bitmapInfo = getOutputByte(bitmap);
            if (bitmapInfo != null) {
                CommonUtils.saveStream2File(bitmapInfo.getByteArray(), path);
            }

            // The bitmap is recycled right after ocr is called. The OCR callback uses only path
            // and bitmapInfo, whose bytes came from a separate stream buffer.
            BaiduHelper.ocr(path, result -> {
                if (_handler != null && !TextUtils.isEmpty(result)) {

                    FakeWebServer.putInnerFileMap("/fileserver/ocr.png", path);

                    JSONObject object = new JSONObject();
                    object.put("path", path);
                    object.put("result", result);
                    if (bitmapInfo != null) {
                        object.put("height", bitmapInfo.getHeight());
                        object.put("width", bitmapInfo.getWidth());
                    }
                    _handler.complete(object);
                } else if (_handler != null) {
                    _handler.complete(null);
                }
            });
            releaseBitMap(bitmap);

        } else {
            _handler.complete(null);
        }
        // Temp files from the capture, copy or crop step are deleted; ocr.png is never added to
        // toDelete, so it stays for the page.
        clearFile();
    }

    /**
     * Options for the current photo flow, set by doSelectPhoto or doTakePhoto and read by
     * onActivityResult and getOutputByte.
     */
    private PhotoParam photoParam = null;

    /**
     * Scales the bitmap when compressSize is set, then encodes it as JPEG if format is "jpg" and
     * as PNG otherwise, at compressQuality or 100 by default (PNG ignores quality). Returns the
     * bytes with the final width and height. Any exception gives null.
     */
    private BitmapInfo getOutputByte(Bitmap bitmap) {
        if (bitmap != null) {
            BitmapInfo bitmapInfo = new BitmapInfo();

            try (ByteArrayOutputStream bao = new ByteArrayOutputStream()) {

                if (photoParam.getCompressSize() != null) {
                    // The scaled bitmap replaces only the local reference, and the width and
                    // height below are taken from it.
                    bitmap = CommonUtils.bitmapThumbnail(bitmap, photoParam.getCompressSize());
                }
                int quality = 100;
                if (photoParam.getCompressQuality() != null) {
                    quality = photoParam.getCompressQuality();
                }
                bitmap.compress(
                        "jpg".equals(photoParam.getFormat()) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, bao);

                bitmapInfo.setByteArray(bao.toByteArray());
                bitmapInfo.setWidth(bitmap.getWidth());
                bitmapInfo.setHeight(bitmap.getHeight());

            } catch (Exception ex) {
                Logger.trace(TAG, "getOutputByte error:" + ex.getMessage());
                bitmapInfo = null;
            }
            return bitmapInfo;
        }
        return null;

    }

    /**
     * Completes the page handler with base64 text when output is "base64", and otherwise with the
     * path of msc/select.png or select.jpg, which every call overwrites. A null bitmap or a failed
     * encode gives null.
     */
    private void callWebPhotoHandler(Bitmap bitmap, CompletionHandler<String> _handler) {
        String path = null;
        if (bitmap != null) {
            BitmapInfo bitmapInfo = getOutputByte(bitmap);
            if (bitmapInfo != null) {
                String ext = "png";
                if ("jpg".equals(photoParam.getFormat())) {
                    ext = "jpg";
                }

                // The base64 text is the encoded image bytes alone, with no data URI prefix.
                if ("base64".equals(photoParam.getOutput())) {
                    byte[] encoded = Base64.encode(bitmapInfo.getByteArray());
                    path = new String(encoded);
                } else {
                    File dirFile = mContext.getExternalFilesDir("msc");
                    path = dirFile.getAbsolutePath() + "/select." + ext;
                    CommonUtils.saveStream2File(bitmapInfo.getByteArray(), path);
                }
            }

        }

        releaseBitMap(bitmap);
        if (_handler != null) {
            _handler.complete(path);
        }
        clearFile();
    }


    /**
     * The single pending receiver of the decoded bitmap. It is cleared after one delivery, so any
     * later result for it is ignored.
     */
    private DbHelper.OpComplete<Bitmap> photoHandler = null;

    /**
     * clearFile runs before the receiver gets the bitmap; by then the bitmap has already been
     * decoded into memory, so deleting its source file does not affect it.
     */
    private void callPhotoHandler(Bitmap bitmap) {
        clearFile();
        if (photoHandler != null) {
            photoHandler.complete(bitmap);
            photoHandler = null;
        }
    }

    /**
     * A null uri or a failed decode still calls callPhotoHandler with null, so the pending
     * receiver is answered.
     */
    private void callPhotoHandler(Uri uri) {
        Bitmap bm = null;
        if (uri != null) {
            toDelete.add(uri.getPath());
            try (InputStream stream = mContext.getContentResolver().openInputStream(uri)) {
                bm = BitmapFactory.decodeStream(stream);
            } catch (Exception ex) {
                Logger.trace(TAG, "callPhotoHandler by uri error:" + ex.getMessage());
            }

        }
        callPhotoHandler(bm);
    }

    /**
     * Reads a plain file path; the crop branches use it for the output in tempFile.
     */
    private void callPhotoHandler(String path) {
        Bitmap bm = null;
        if (!TextUtils.isEmpty(path)) {
            toDelete.add(path);
            try (FileInputStream stream = new FileInputStream(path)) {
                bm = BitmapFactory.decodeStream(stream);
            } catch (Exception ex) {
                Logger.trace(TAG, "callPhotoHandler by path error:" + ex.getMessage());
            }
        }
        callPhotoHandler(bm);
    }

    /**
     * Every result first clears any pending go-to-settings state in PermissionDialog and is passed
     * to the share SDK; then the request code selects one branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionDialog.removeGoSetting();

        if (requestCode == REQUEST_PERMISSION_CODE) {
            PermissionDialog.onActivityResult();
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILECHOOSER_RESULTCODE) {
            // 上传文件回调
            if (!WEBVIEW_X5) {
                if (mUploadMessage == null && mUploadCallbackAboveL == null)
                    return;
                // A cancelled pick or missing data gives null, which is still delivered, because
                // the view waits for an answer before it can open another chooser.
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                if (mUploadCallbackAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }

            } else {
                if (mUploadMessage_x5 == null && mUploadCallbackAboveL_x5 == null)
                    return;
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                if (mUploadCallbackAboveL_x5 != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (mUploadMessage_x5 != null) {
                    mUploadMessage_x5.onReceiveValue(result);
                    mUploadMessage_x5 = null;
                }
            }
        } else if (requestCode == CHILDWEBVIEW_RESULTCODE) {
            Logger.trace(TAG, "childViewClose:");
            if (mWebView != null) {
                mWebView.callHandler("childViewClose", new Object[]{});
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            Logger.trace(TAG, "CAMERA_REQUEST_CODE:");
            // On success tempFile already holds the camera picture. It is wrapped as a content uri
            // from API 24, or a file uri before that, then cropped or decoded according to
            // photoParam.getCrop. A failure or a cancel sends null.
            if (resultCode == RESULT_OK) {
                Uri imageUri = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(BaseActivity.this, "com.talbeto.geeputao.fileprovider", tempFile);
                    } else {
                        imageUri = Uri.fromFile(tempFile);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.error(TAG, "activity result CAMERA_REQUEST_CODE error" + ex.getMessage());
                }
                if (imageUri != null) {
                    if (Boolean.TRUE.equals(photoParam.getCrop())) {
                        cropPhoto(imageUri);
                    } else {
                        callPhotoHandler(imageUri);
                    }
                } else {
                    callPhotoHandler((Uri) null);
                }
            } else {
                callPhotoHandler((Uri) null);
            }
        } else if (requestCode == DICM_REQUEST_CODE) {
            Logger.trace(TAG, "DICM_REQUEST_CODE:");
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picked image is copied into msc under a millisecond-timestamp .png name, so
                // the crop and decode steps work on a file the app owns.
                tempFile = new File(this.getExternalFilesDir("msc"), System.currentTimeMillis() + ".png");
                FileUtils.copyStream(data.getData(), tempFile);
                toDelete.add(tempFile.getAbsolutePath());
                Uri imageUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android N是 7.0
                    imageUri = FileProvider.getUriForFile(BaseActivity.this,
                            "com.talbeto.geeputao.fileprovider", tempFile);
                } else {
                    imageUri = Uri.fromFile(tempFile);
                }

                if (Boolean.TRUE.equals(photoParam.getCrop())) {
                    cropPhoto(imageUri);
                } else {
                    callPhotoHandler(imageUri);
                }
            } else {
                callPhotoHandler((Uri) null);
            }
        } else if (requestCode == CROP_SELECT_PHOTO_REQUEST_CODE) {//选择照片剪切
            Logger.trace(TAG, "CROP_SELECT_PHOTO_REQUEST_CODE:");
            // tempFile here is the output file that cropPhoto created.
            if (resultCode == Activity.RESULT_OK && tempFile != null) {//取消不返回

                Logger.trace(TAG, "-----------try to read:" + tempFile.getAbsolutePath());
                callPhotoHandler(tempFile.getAbsolutePath());
            } else {
                callPhotoHandler((Uri) null);
            }
        } else if (requestCode == CROP_TAKE_PHOTO_REQUEST_CODE) {//拍摄剪切
            Logger.trace(TAG, "CROP_TAKE_PHOTO_REQUEST_CODE:");
            // Same handling as the branch above; a cancelled crop or a missing tempFile answers
            // with null.
            if (resultCode == Activity.RESULT_OK && tempFile != null) {//取消不返回
                Logger.trace(TAG, "-----------try to read:" + tempFile.getAbsolutePath());
                callPhotoHandler(tempFile.getAbsolutePath());
            } else {
                callPhotoHandler((Uri) null);
            }
        }
    }

    /**
     * Answers the Uri[] callback of the active engine. On OK with data, several picks are read
     * from ClipData, but a non-null data string replaces them with that single uri. A cancel or no
     * data gives null.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHILDWEBVIEW_RESULTCODE) {
            Logger.trace(TAG, "childViewClose:");
            if (mWebView != null) {
                mWebView.callHandler("childViewClose", new Object[]{});
            }
            return;
        }
        if (requestCode == FILECHOOSER_RESULTCODE
                && (WEBVIEW_X5?mUploadCallbackAboveL_x5 != null:mUploadCallbackAboveL != null)) {

            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // Example: two images picked with no data string give a two-element array; when a
                // data string is present the result is that one uri.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            if (WEBVIEW_X5) {
                mUploadCallbackAboveL_x5.onReceiveValue(results);
                mUploadCallbackAboveL_x5 = null;
            } else {
                mUploadCallbackAboveL.onReceiveValue(results);
                mUploadCallbackAboveL = null;
            }

        }


    }


    /**
     * Forwards the answers so PermissionDialog can run the callback that fits the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Pauses text-to-speech and PCM playback and mutes messages before showing; adResult undoes
     * all three. If no ad at the position can be shown, or anything throws (including a missing
     * config or position), adResult reports failure at once.
     */
    protected void doDisplayAd(final String name) {
        if (!needAd) {
            return;
        }
        VideoAdManager.shared().beginDisplayVideo();
        XunfeiHelper.pauseTextToVoice();
        PcmManager.pausePlay();
        MessageManager.getInstance().mute(true);
        try {
            SystemConfigResult sysconfig = AppConfig.getSystemConfig();
            Pos pos = sysconfig.getPos(name);

            // doAdShow tries the position's ads through this handler; false means none could be
            // displayed. Later outcomes come back through adResult, since this class is the
            // VideoAdInterface passed in.
            if (!pos.doAdShow(new Pos.AdShowHandler() {
                @Override
                public boolean show(Pos pos, AdParams ad) {
                    return VideoAdManager.shared().displayVideoAd(BaseActivity.this, pos, ad, BaseActivity.this);
                }
            })) {
                Logger.trace(TAG, "not find a video ad for play");

                adResult(pos.getName(), false, null);

            }

        } catch (Exception e) {
            Logger.error(TAG, "displayAD:" + e.getStackTrace());
            adResult(name, false, null);
        }
    }


    /**
     * Creates a new banner with the ad's code on each call and starts loading. It returns true
     * once the request has started, not when an ad shows.
     */
    protected boolean loadBannerAd(Pos pos, AdParams ad) {
        if (!needAd) {
            return false;
        }
        mBannerView = new ATBannerView(this);
        mBannerView.setPlacementId(ad.getCode());
        mBannerView.setVisibility(View.VISIBLE);
        mBannerView.setBannerAdListener(new ATBannerListener() {
            @Override
            public void onBannerLoaded() {
                Logger.trace(TAG, "onBannerLoaded");
            }

            @Override
            public void onBannerFailed(AdError adError) {
                Logger.error(TAG, "onBannerFailed:" + (adError == null ? "" : adError.toString()));

                // A failed load is retried every 5 seconds for as long as it keeps failing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBannerView.loadAd();
                    }
                }, 5000);
            }

            @Override
            public void onBannerClicked(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerClicked");
                EventApi.triggerEvent(pos, ad, Pos.AdAction.Click);

            }

            @Override
            public void onBannerShow(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerShow");
                EventApi.triggerEvent(pos, ad, Pos.AdAction.Show);
            }

            // Closing the banner hides and detaches it through bannerControl.
            @Override
            public void onBannerClose(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerClose");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bannerControl(false, false);
                    }
                }, 1);
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo entity) {
                Logger.trace(TAG, "onBannerAutoRefreshed");
            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
                Logger.error(TAG, "onBannerAutoRefreshFail");
            }
        });
        mBannerView.loadAd();
        return true;
    }

    /**
     * flag true creates the banner on first use from the first ad of the red banner position, then
     * attaches it, or attaches it again, at the top or bottom with margins from runtime config.
     * flag false hides and detaches it but keeps the instance for reuse.
     */
    protected void bannerControl(boolean flag, boolean inBottom) {
        if (!needAd) {
            return;
        }
        if (flag) {
            if (mBannerView == null) {
                SystemConfigResult sysconfig = AppConfig.getSystemConfig();
                if (sysconfig == null) {
                    Logger.error(TAG, "no sysconfig for banner ad");
                    return;
                }
                Pos pos = sysconfig.getPos(CommonConsts.AdPosition.Pos_Red_Banner.getKey());
                if (pos == null || pos.getAdconfig() == null || pos.getAdconfig().size() == 0) {
                    return;
                }
                loadBannerAd(pos, pos.getAdconfig().get(0));
            }
            if (mBannerView != null) {
                int width = getResources().getDisplayMetrics().widthPixels;
                float bannerRation = AppApplication.runtimeConfig.getBannerRation();
                // Height follows the configured width-to-height ratio. Example: a 1080 px wide
                // screen with ratio 6.4 gives 1080 / 6.4 = 168.75, cut to 168 px.
                int height = (int) (width / bannerRation);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                if (inBottom) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    layoutParams.bottomMargin = AppApplication.runtimeConfig.getBannerBottomMargin();
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    layoutParams.topMargin = AppApplication.runtimeConfig.getBannerTopMargin();
                }

                // Removing it first lets a repeat call move the banner between top and bottom,
                // since addView refuses a view that already has a parent.
                if (mBannerView.getParent() != null) {
                    ((RelativeLayout) findViewById(R.id.activity_main)).removeView(mBannerView);
                }
                ((RelativeLayout) findViewById(R.id.activity_main)).addView(mBannerView, layoutParams);
                mBannerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBannerView != null) {
                mBannerView.setVisibility(View.INVISIBLE);
                ((RelativeLayout) findViewById(R.id.activity_main)).removeView(mBannerView);
            }
        }
    }


    /**
     * Position and first ad used for the native info ad. createInfoAd sets them, and they are sent
     * with every impression and click event.
     */
    private Pos infoPos;
    private AdParams infoAd;
    private ATNative atNatives;

    /**
     * Runs once, because later calls return while atNatives exists. It reads the size from the
     * ad's style JSON fields w and h in dp, or uses 375 x 284 dp when there are none, stores both
     * in pixels in localMap, records the height in infoAdHeight and starts the first load.
     */
    private void createInfoAd() {
        if (atNatives != null) {
            return;
        }
        SystemConfigResult sysconfig = AppConfig.getSystemConfig();
        if (sysconfig == null) {
            return;
        }
        Pos pos = sysconfig.getPos(CommonConsts.AdPosition.Pos_Red_Info.getKey());
        if (pos == null || pos.getAdconfig() == null || pos.getAdconfig().size() == 0) {
            return;
        }

        infoPos = pos;
        infoAd = pos.getAdconfig().get(0);
        atNatives = new ATNative(mContext, infoAd.getCode(), new ATNativeNetworkListener() {
            @Override
            public void onNativeAdLoaded() {
                Logger.trace(TAG, "onNativeAdLoaded");
                infoAdRetry = 0;
            }

            @Override
            public void onNativeAdLoadFail(AdError adError) {
                Logger.error(TAG, "onNativeAdLoadFail" + (adError == null ? "" : adError.toString()));

                // Up to 10 retries with a growing delay. After the first failure infoAdRetry is 1,
                // so the wait is 2000 + 1 * 2000 = 4000 ms; the tenth retry waits 22000 ms. A
                // successful load sets the count back to 0.
                if (infoAdRetry++ < 10) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prepareInfoAd();
                        }
                    }, 2000 + (infoAdRetry) * 2000);
                }
            }
        });
        localMap.clear();
        if (!TextUtils.isEmpty(infoAd.getStyle())) {
            try {
                JSONObject objects = JSONObject.parseObject(infoAd.getStyle());


                if (objects != null) {
                    // A style missing w or h throws when the null is unboxed. The catch then
                    // leaves localMap empty, so the default size applies.
                    int w = objects.getInteger("w");
                    int h = objects.getInteger("h");
                    localMap.put("key_width", ScreenUtil.dp2px(mContext, w));
                    localMap.put("key_height", ScreenUtil.dp2px(mContext, h));
                }
            } catch (Exception ex) {
                ;
            }
        }
        if (localMap.size() == 0) {
            localMap.put("key_width", ScreenUtil.dp2px(mContext, 375.0));
            localMap.put("key_height", ScreenUtil.dp2px(mContext, 284.0));
        }

        // infoAdHeight is in pixels; it feeds getScreenParam and the percentH margin.
        infoAdHeight = (Integer) localMap.get("key_height");
        atNatives.setLocalExtra(localMap);
        prepareInfoAd();
        Logger.trace(TAG, "make native ad request");
    }

    /**
     * Acts only while a view is attached, and clears both the view and the ad it showed.
     */
    protected void removeInfoAd() {
        if (atNativeAdView != null) {
            ((RelativeLayout) findViewById(R.id.activity_main)).removeView(atNativeAdView);
            this.loadedNativeAd = null;
            this.atNativeAdView = null;
        }
    }

    private int infoAdHeight = 0;

    /**
     * bottomHeight in dp takes precedence; otherwise percentH puts the ad's centre percentH
     * percent down the screen. Example: a 2000 px screen, percentH 60 and a 600 px ad give 2000 -
     * 1200 - 300 = 500 px. With neither value the margin is 0.
     */
    private int getBottomMargin(Integer bottomHeight, Integer percentH) {
        int bottomMargin = 0;
        if (bottomHeight != null) {
            bottomMargin = ScreenUtil.dp2px(mContext, bottomHeight.intValue());
        } else if (percentH != null) {
            int screenHeight = ScreenUtil.getScreenHeight(mContext);
            bottomMargin = screenHeight - (screenHeight * percentH) / 100 - infoAdHeight / 2;
        }
        Logger.trace(TAG, "info bottom margin:" + bottomMargin);
        return bottomMargin;
    }

    private int infoAdRetry = 0;
    private Map<String, Object> localMap = new HashMap<>();

    /**
     * Requests an ad only when none is ready or loading, so repeated calls do not pile up
     * requests.
     */
    protected void prepareInfoAd() {
        if (atNatives != null) {
            ATAdStatusInfo statusElement = atNatives.checkAdStatus();
            if (statusElement != null && !statusElement.isReady() && !statusElement.isLoading()) {
                atNatives.makeAdRequest();
            }
        }

    }

    /**
     * Polls every 300 ms until an ad is ready, then shows it. Polling stops once infoAdSwitch is
     * off, or if no loader exists.
     */
    protected void checkForShow(Integer bottomH, Integer percentH) {
        if (infoAdSwitch) {
            if (atNatives != null) {
                ATAdStatusInfo statusElement = atNatives.checkAdStatus();
                if (statusElement != null && statusElement.isReady()) {
                    showInfoAd(bottomH, percentH);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkForShow(bottomH, percentH);
                        }
                    }, 300);
                }
            }
        }

    }

    private ATNativeAdView atNativeAdView;
    private NativeAd loadedNativeAd = null;

    /**
     * Replaces any ad already shown with a new view at the bottom centre, sized from localMap. If
     * the loader has no ad yet, it resets the retry count, requests one and leaves it to
     * checkForShow to show the ad once ready.
     */
    protected void showInfoAd(Integer bottomH, Integer percentH) {
        if (atNatives != null) {
            removeInfoAd();
            atNativeAdView = new ATNativeAdView(
                    mContext);
            loadedNativeAd = atNatives.getNativeAd();
            if (loadedNativeAd != null) {
                loadedNativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
                    @Override
                    public void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo entity) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                removeInfoAd();
                            }
                        }, 1);
                    }
                });
                loadedNativeAd.setNativeEventListener(new ATNativeEventListener() {

                    @Override
                    public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
                        Logger.trace(TAG, "native ad onAdImpressed--------\n" + entity.toString());
                        // An impression that arrives after the page switched the info ad off
                        // removes the ad again.
                        if (!infoAdSwitch) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    removeInfoAd();
                                }
                            }, 1);
                        }


                        // Queues the next load right after each impression, so an ad can be ready
                        // for the next show.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                prepareInfoAd();
                            }
                        }, 2);


                        AdInfo adinfo = null;
                        String extra = null;

                        // Revenue data is attached only when eCPM is positive; otherwise the show
                        // event carries no extra and triggerSpecialEvent gets null.
                        if (entity != null && entity.getEcpm() > 0) {
                            JSONObject object = new JSONObject();
                            object.put("cpm", String.valueOf(entity.getEcpm()));
                            extra = object.toJSONString();
                            adinfo = new AdInfo(entity.getEcpm(), entity.getTopOnPlacementId());

                        }
                        EventApi.triggerEvent(infoPos, infoAd, Pos.AdAction.Show, extra);
                        TrackingHelper.triggerEvent("event_1");
                        TrackingHelper.triggerSpecialEvent(adinfo);

                    }

                    @Override
                    public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
                        Logger.trace(TAG, "native ad onAdClicked--------\n" + entity.toString());

                        EventApi.triggerEvent(infoPos, infoAd, Pos.AdAction.Click);
                    }

                    @Override
                    public void onAdVideoStart(ATNativeAdView view) {
                        Logger.trace(TAG, "native ad onAdVideoStart--------");
                    }

                    @Override
                    public void onAdVideoEnd(ATNativeAdView view) {
                        Logger.trace(TAG, "native ad onAdVideoEnd--------");
                    }

                    @Override
                    public void onAdVideoProgress(ATNativeAdView view, int progress) {
                        Logger.trace(TAG, "native ad onAdVideoProgress--------:" + progress);
                    }
                });
            } else {
                Logger.error(TAG, "---native ad is not prepare ok");
                infoAdRetry = 0;
                prepareInfoAd();
                checkForShow(bottomH, percentH);
                return;
            }

            int w = ViewGroup.LayoutParams.WRAP_CONTENT;
            int h = ViewGroup.LayoutParams.WRAP_CONTENT;
            try {
                // These keep WRAP_CONTENT only if a cast fails; whenever atNatives exists,
                // createInfoAd has already filled both keys.
                w = (Integer) localMap.get("key_width");
                h = (Integer) localMap.get("key_height");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);

            layoutParams.bottomMargin = getBottomMargin(bottomH, percentH);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            ((RelativeLayout) findViewById(R.id.activity_main)).addView(atNativeAdView, layoutParams);

            // Express ads render into the container first; prepare is called for both kinds once
            // the view is visible.
            ATNativePrepareExInfo nativePrepareExInfo = null;
            try {
                nativePrepareExInfo = new ATNativePrepareExInfo();
                if (loadedNativeAd.isNativeExpress()) {
                    loadedNativeAd.renderAdContainer(atNativeAdView, null);
                }
            } catch (Exception ex) {
                ;
            }
            atNativeAdView.setVisibility(View.VISIBLE);
            loadedNativeAd.prepare(atNativeAdView, nativePrepareExInfo);
        }
    }

    /**
     * Set by infoAdControl. checkForShow and the impression callback read it to stop showing or to
     * remove the ad.
     */
    protected boolean infoAdSwitch = false;

    /**
     * obj is parsed as JSON: enable true, with optional bottomH and percentH, shows the ad, and
     * enable false hides it. A missing enable or bad JSON is caught and logged, leaving the state
     * as it was.
     */
    protected void infoAdControl(Object obj) {
        if (!needAd) {
            return;
        }
        try {
            JSONObject objects = JSONObject.parseObject(obj.toString());
            if (objects.getBoolean("enable")) {
                Integer bottomH = objects.getInteger("bottomH");
                Integer percentH = objects.getInteger("percentH");
                infoAdSwitch = true;
                showInfoAd(bottomH, percentH);
            } else {
                infoAdSwitch = false;
                removeInfoAd();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "infoAdControl error:" + ex.getMessage());
        }
    }

    /**
     * Sets up the info ad loader, gives the video manager this activity, and preloads every ad of
     * the TopOn_Inspire, TopOn_FullVideo, CSJMsdk_FullVideo and CSJMsdk_Inspire sub types in the
     * config.
     */
    protected void initAd() {
        if (!needAd) {
            return;
        }

        createInfoAd();
        VideoAdManager.shared().setContext(this);
        //topon
        SystemConfigResult sysconfig = AppConfig.getSystemConfig();
        if (sysconfig != null && sysconfig.getPosition() != null && sysconfig.getPosition().size() > 0) {
            for (Pos pos : sysconfig.getPosition().values()) {
                if (pos.getAdconfig() != null && pos.getAdconfig().size() > 0) {
                    for (AdParams adconfig : pos.getAdconfig()) {
                        if (Pos.AdSubType.TopOn_Inspire.getKey().equals(adconfig.getSub_type())
                                || Pos.AdSubType.TopOn_FullVideo.getKey().equals(adconfig.getSub_type())
                                || Pos.AdSubType.CSJMsdk_FullVideo.getKey().equals(adconfig.getSub_type()
                        ) || Pos.AdSubType.CSJMsdk_Inspire.getKey().equals(adconfig.getSub_type())) {

                            // The group index comes from the value saved in AppConfig, then from
                            // startIndex, then 0. A saved value that is not a number makes
                            // Integer.parseInt throw here.
                            String def = AppConfig.getAdGroup(adconfig.getCode());
                            if (TextUtils.isEmpty(def)) {
                                if (adconfig.getStartIndex() != null) {
                                    def = "" + adconfig.getStartIndex();
                                } else {
                                    def = "0";
                                }
                            }
                            VideoAdManager.shared().setPendingGroup(adconfig.getCode(), Integer.parseInt(def));

                            VideoAdManager.shared().prepareAd(adconfig.getCode(), adconfig.getSub_type(), pos, adconfig, null);
                        }


                    }
                }
            }
        }
    }


    /**
     * Reports one video attempt to the page as adresult with name, display and result. It logs
     * failures to analytics as videoerror, unmutes messages at once, resumes speech and PCM 500 ms
     * later, and tells the video manager the display has ended.
     */
    @Override
    public void adResult(String pos, boolean display, Object result) {
        // For the one channel value tested here, when the red-limit result's dictionary flag is
        // true, display is reported as true even if no ad played.
        if ("90137".equals(CommonUtils.getChannel()) && RedLimitHelper.redLimitResult != null && RedLimitHelper.redLimitResult.getDictionary() != null && RedLimitHelper.redLimitResult.getDictionary()) {
            display = true;
        }
        JSONObject json = new JSONObject();
        json.put("name", pos);
        json.put("display", display);
        json.put("result", result);

        Logger.trace(TAG, "adresult:" + json.toJSONString());

        if (!display) {
            try {
                Map<String, String> kv = new HashMap<>();
                kv.put("pos", pos);
                MobclickAgent.onEvent(mContext, "videoerror", kv);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        MessageManager.getInstance().mute(false);
        handler.postDelayed(() -> {
            XunfeiHelper.resumeTextToVoice();
            PcmManager.resumePlay();
        }, 500);

        if (mWebView != null) {
            mWebView.callHandler("adresult", new Object[]{json});
        }
        VideoAdManager.shared().endDisplayVideo();
    }

    /**
     * Asks for microphone and phone state plus Bluetooth: BLUETOOTH_CONNECT on API 31 and up,
     * BLUETOOTH and BLUETOOTH_ADMIN before that.
     */
    public void goWithPermission(Runnable cb, Runnable gotCb, Runnable failCb) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        PermissionDialog.goWithPermission(this, cb, gotCb, failCb, permissions.toArray(new String[0]));
    }

    /**
     * rpath is joined to the user's file root and saved only if its canonical form stays inside
     * that root. A toast reports success or failure either way.
     */
    private void doSave2Album(String rpath) {
        boolean success = false;
        try {
            String userRoot = String.valueOf(CommonUtils.getFileServerForUser(mContext));
            String fullpath = userRoot + "/" + rpath;// rpath is relative to the user root
            if (isInsideFolder(userRoot, fullpath)) {
                success = SaveUtils.saveImgFileToAlbum(mContext, fullpath);
            } else {
                Logger.error(TAG, "save2Album: path outside user root:" + rpath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "save2Album:" + e.getStackTrace());
        }
        if (success) {
            Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. The added separator matters: base /a/user must not accept /a/user2/x, which a bare
     * prefix test would.
     */
    private static boolean isInsideFolder(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Stores the receiver and options, then opens the image picker; the answer arrives as
     * DICM_REQUEST_CODE.
     */
    private void doSelectPhoto(PhotoParam param, DbHelper.OpComplete<Bitmap> webhandler) {
        this.photoHandler = webhandler;
        this.photoParam = param;
        photoParam.setCamera(false);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, DICM_REQUEST_CODE);
    }

    /**
     * The camera writes into a new DCIM temp file queued for deletion. From API 24 it gets a
     * FileProvider uri with write access, before that a file uri. The answer arrives as
     * CAMERA_REQUEST_CODE, where tempFile is read back.
     */
    private void doTakePhoto(PhotoParam param, DbHelper.OpComplete<Bitmap> webhandler) {
        this.photoHandler = webhandler;
        this.photoParam = param;
        photoParam.setCamera(true);
        File dirFile = this.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        tempFile = new File(dirFile, System.currentTimeMillis() + ".png");
        toDelete.add(tempFile.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android N是 7.0
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(BaseActivity.this, "com.talbeto.geeputao.fileprovider", tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }

        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    private PhoneReceiver phoneReceiver = null;

    /**
     * Registers at most once, for outgoing-call and phone-state broadcasts.
     */
    private void registerPhoneReceiver() {
        if (phoneReceiver != null) return;
        phoneReceiver = new PhoneReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        filter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneReceiver, filter);
    }

    /**
     * Unregisters the phone receiver only if one was registered.
     */
    private void unRegisterPhoneReceiver() {
        if (phoneReceiver != null) {
            unregisterReceiver(phoneReceiver);
        }
    }
}
