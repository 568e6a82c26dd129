/*
 * Hosts the main web page in one of two web views, chosen by WEBVIEW_X5, and sends the user to
 * SplashActivity first when started without a MAIN_URL. onCreate stores itself in the static
 * instance, keeps the chosen view, runs init(true), starts the interstitial timer and the audio
 * binder, and connects MessageManager to the page and to WebSocket data. After the page loads,
 * doLoadOk hides the loading indicator and, once per process because of the static real flag, runs
 * the real-name dialog or the play-time check, which can end the process. onNewIntent forwards
 * payment results to the page through callHandler.
 */
package com.talbeto.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.dialog.RealNameDialog;
import com.talbeto.common.manager.InterstitialInterval;
import com.talbeto.common.manager.MessageManager;
import com.talbeto.common.servertunnel.WSManager;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.RealNameHelper;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.utils.audio.AudioSensorBinder;
import com.talbeto.common.web.FakeWebServer;
import com.talbeto.geeputao.R;
import com.wang.avi.AVLoadingIndicatorView;

public class WebViewActivity extends BaseActivity {

    public static final String TAG = "WebViewActivity";


    public static final String WX_CODE = "code";
    /**
     * Intent extra carrying the URL to load; when it is empty, onCreate redirects to
     * SplashActivity.
     */
    public static final String MAIN_URL = "MAIN_URL";
    public static final String NEED_LOGIN = "NEED_LOGIN";
    /**
     * Int intent extra read in onNewIntent; its values are keys of CommonConsts.PayResult.
     */
    public static final String PAY_RESULT = "PAY_RESULT";

    /**
     * Static reference to the latest created instance, cleared when it is destroyed; logout()
     * depends on it and does nothing while it is null.
     */
    public static WebViewActivity instance;
    private AudioSensorBinder audioSensorBinder;
    private AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace(TAG, "onCreate");
        setContentView(R.layout.activity_web_view);
        instance = this;
        url = getIntent().getStringExtra(MAIN_URL);
        if (TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, SplashActivity.class);
            Logger.trace(TAG, "from schema, goto splash first");
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
            return;
        }
        mWebView_x5 = findViewById(R.id.x5_webview);
        mWebView_nox5 = findViewById(R.id.webview);
        // Only the chosen web view is kept; the other one is hidden and its field is set to null.
        if (WEBVIEW_X5) {
            mWebView_nox5.setVisibility(View.GONE);
            mWebView_nox5 = null;
        } else {
            mWebView_x5.setVisibility(View.GONE);
            mWebView_x5 = null;
        }
        // Web host plus "fileserver" matches the "/fileserver" directory mapping that
        // SplashActivity.gotoMain sets up.
        FakeWebServer.setFileServerUrl(ApiUtils.getWebHostUrl() + "fileserver");
        init(true);
        new InterstitialInterval(this).initInterval(handler);
        audioSensorBinder = new AudioSensorBinder(this);
        MessageManager.getInstance().init(this, mWebView, this);
        // Registered after MessageManager has been given this activity and the web view, so
        // incoming WebSocket data can reach the page.
        WSManager.getInstance().registerWSDataListener(MessageManager.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if no newer instance has taken the static slot, so a replacement created
        // before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshStatusBarColor();

        // Defaults to the Unknown key, so intents without PAY_RESULT skip the page callback.
        int result = intent.getIntExtra(PAY_RESULT, CommonConsts.PayResult.Unknown.getKey());
        if (result != CommonConsts.PayResult.Unknown.getKey()) {
            Logger.error(TAG, "--------------lalalal pay result:" + result);
            // The result is passed to the page's onPayResult handler as a string argument; a
            // success also goes to TrackingHelper.
            mWebView.callHandler("onPayResult", new Object[]{"" + result});
            if (result == CommonConsts.PayResult.Succeed.getKey()) {
                TrackingHelper.onPaySucceed();
            }
        }
    }

    @Override
    protected void doLoadOk() {
        // The 1 ms post queues the work on the handler, so hiding the indicator and the real-name
        // flow run after the current load callback has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hiddenLoadingDialog();
                continueWithRealName();
            }
        }, 1);
    }


    protected void showLoadingDialog() {
        if (avi != null) {
            avi.setIndicatorColor(Color.RED);
            avi.smoothToShow();
        }
    }

    protected void hiddenLoadingDialog() {
        if (avi != null) {
            avi.hide();
        }
    }


    private void showIndulgeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("应用温馨提示");
        // Uses the server-provided young_game_prompt when the red-limit result and the prompt are
        // both non-null, and the built-in text otherwise.
        String msg = (RedLimitHelper.redLimitResult != null && RedLimitHelper.redLimitResult.getYoung_game_prompt() != null) ? RedLimitHelper.redLimitResult.getYoung_game_prompt() : "根据国家防沉迷通知的相关要求，由于您是未成年人，仅能在周五、周六、周日以及法定节假日20时至21时进入应用。";
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int which) {
                // The only button closes the activity and ends the process.
                finish();
                System.exit(0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Static, so it is shared by every instance in the process; once showReal or
     * continueWithRealName sets it, the real-name flow does not run again until the process
     * restarts.
     */
    private static boolean real = false;

    protected void showReal() {
        Logger.trace("RealNameDialog", "onload ok");
        if (!real) {
            real = true;
        }
    }

    private void checkRealAuthTime() {
        if (RealNameHelper.shouldBeLimited()) {
            int realTime = RealNameHelper.isPlayTime();
            // With no play time left the dialog shows at once; otherwise it is delayed by realTime
            // seconds, for example 90 gives 90000 ms.
            if (realTime <= 0) {
                showIndulgeDialog();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showIndulgeDialog();
                    }
                }, realTime * 1000);
            }
        }
    }

    private void continueWithRealName() {
        if (real) {
            return;
        }
        real = true;
        // The play-time check follows a successful RealNameDialog authentication, or runs directly
        // when no real-name authentication is required.
        if (RealNameHelper.shouldRealAuth()) {
            new RealNameDialog(mContext, handler, new RealNameDialog.RealNameDialogListener() {
                @Override
                public void onSuccessAuth() {
                    WebViewActivity.this.checkRealAuthTime();
                }
            }).show();
        } else {
            checkRealAuthTime();
        }
    }

    @Override
    public void doLoadUrl() {
        // The indicator is looked up when loading starts and shown only when the runtime config
        // asks for it; otherwise it is hidden.
        avi = findViewById(R.id.avi);
        if (avi != null) {
            if (AppApplication.runtimeConfig.getShowLoading()) {
                showLoadingDialog();
            } else {
                hiddenLoadingDialog();
            }
        }
        Logger.trace(TAG, "loading url:" + url);
        mWebView.loadUrl(url);
    }

    public void _logout(DbHelper.OpComplete cb) {
        super.doQuit(cb);
    }

    public static void logout() {
        if (instance == null) {
            return;
        }
        instance.handler.post(() -> {
            if (instance.url.indexOf("/login") > 0) {
                return;
            }
            instance.exitApp();
        });
    }
}
