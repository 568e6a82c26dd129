/*
 * Shows the launch screen, asks for consent to the terms the first time a version name is seen,
 * then validates or creates a session before opening the main web page. onCreate chooses between
 * privacyDialog and init. init either checks the stored uid and token with EchoApi or falls back
 * to doLogin. Each success path sets mTokenValid, starts background fetches and posts gotoMain
 * after 500 ms, while failures repost doLogin on the same handler every 500 ms. gotoMain in turn
 * polls every 500 ms until AppApplication.initiated is true, and onDestroy drops every pending
 * post.
 */
package com.talbeto.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.anythink.splashad.api.ATSplashAd;
import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.apis.AppVerApi;
import com.talbeto.common.apis.EchoApi;
import com.talbeto.common.apis.LoginApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.AppVerResult;
import com.talbeto.common.apis.entity.RegistResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.dialog.PermissionDialog;
import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.servertunnel.WSManager;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.SysconfigHelper;
import com.talbeto.common.utils.ThirdPartySDKHelper;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.web.FakeWebServer;
import com.talbeto.geeputao.R;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";

    /**
     * Display time in milliseconds (1800 ms = 1.8 s); init uses it both for expireTime and as the
     * delay before an onlyShow splash closes.
     */
    private static final int stay_time = 1800;

    /**
     * Static and volatile so other classes and threads can read it; it is set at the end of
     * onCreate and is not reset anywhere in this class.
     */
    public static volatile boolean splashShowed = false;

    /**
     * Created with the activity on the main thread, so every retry and navigation post runs there,
     * and a single removeCallbacksAndMessages(null) cancels them all together.
     */
    private Handler handler = new Handler();

    /**
     * Boolean intent extra; when true the splash only stays for stay_time and then finishes, with
     * no login and no navigation.
     */
    public static final String EXTRA_ONLY_SHOW = "EXTRA_ONLY_SHOW";
    private String current_request_permission;
    private boolean onlyShow = false;
    /**
     * Registration gift money as a string, set only when doLogin receives one; it is passed to
     * ApiUtils.getMainUrl and may be null there.
     */
    private String gift = null;
    private boolean adFinish = false;
    /**
     * Becomes true once EchoApi or LoginApi succeeds; onResume navigates on it, and doLogin picks
     * between retrying and navigating by it.
     */
    private boolean mTokenValid = false;
    private Long expireTime = null;
    /**
     * Filled asynchronously by fetchAppVer only on a 200 response; otherwise it stays null.
     */
    private AppVerResult appVerResult = null;

    private Context mContext;


    private ATSplashAd splashAd = null;
    private FrameLayout container = null;
    private Pos pos = null;
    private AdParams ad = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("STARTRACE", "splash");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContext = this;
        fitAndroidP();
        onlyShow = getIntent().getBooleanExtra(EXTRA_ONLY_SHOW, false);
        // Consent is looked up by the current version name, the same key saveFirstEnterApp stores
        // when the user agrees.
        if (AppConfig.isFirstEnterApp(CommonUtils.getSoftwareVersionName(mContext))) {
            privacyDialog();
        } else {
            requestAllPermission();
        }
        // Set on both branches, including while the consent dialog is still open.
        splashShowed = true;
    }

    /**
     * On API 28 and later this makes the status bar translucent and lets content extend into
     * short-edge display cutouts; on older versions it does nothing.
     */
    private void fitAndroidP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Requests no runtime permission itself; it only starts init.
     */
    private void requestAllPermission() {
        init();
    }

    private void privacyDialog() {
        // show() runs before the window content is replaced with dialog_privacy, so the custom
        // layout is what stays on screen; with cancelable off, back and outside taps do nothing
        // and only the two buttons end the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_privacy);
            window.setGravity(Gravity.CENTER);
            TextView contentView = window.findViewById(R.id.tv_content);
            TextView cancelView = window.findViewById(R.id.tv_cancel);
            TextView agreeView = window.findViewById(R.id.tv_agree);
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append("请您务必审慎阅读、充分理解此内容中“用户协议”和“隐私政策”各项条款，包括但不限于我们对您提供的服务内容和对您的个人信息的收集/保存/使用/保护等规则条款，以及您的用户权利等条款，我们深知个人信息对您的重要性，仅用于向您推荐个性化内容，我们会尽全力保护您个人信息安全。\n您可以阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击“同意”开始接受我们的服务。\n");
            // link spans cover 《用户协议》 and 《隐私政策》 in the second paragraph
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Opens the protocol URL from the runtime config when the first link span is
                    // tapped.
                    CommonUtils.newUrl(mContext, AppApplication.runtimeConfig.getProtocolUrl(), "", false, false, true, false);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Draws the link in color_1 and turns off the default underline; the second
                    // span styles its link the same way.
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.color_1));
                    ds.setUnderlineText(false);
                }
            }, 140, 146, 0);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Opens the policy URL from the runtime config when the second link span is
                    // tapped.
                    CommonUtils.newUrl(mContext, AppApplication.runtimeConfig.getPolicyUrl(), "", false, false, true, false);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.color_1));
                    ds.setUnderlineText(false);
                }
            }, 147, 153, 0);
            // Without LinkMovementMethod the spans would still be drawn but taps would not reach
            // their onClick.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(spannable, TextView.BufferType.SPANNABLE);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining saves nothing, so the dialog comes back at the next launch; the
                    // process is ended with System.exit(0) right after finish().
                    alertDialog.cancel();
                    finish();
                    System.exit(0);
                }
            });
            agreeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the version name so the dialog is not shown again for it, then starts
                    // init before closing the dialog.
                    AppConfig.saveFirstEnterApp(CommonUtils.getSoftwareVersionName(mContext));
                    requestAllPermission();
                    alertDialog.cancel();
                }
            });
        }
    }


    @Override
    protected void onResume() {
        // If the session was validated while the activity was paused, returning to it navigates
        // straight away.
        if (mTokenValid) {
            gotoMain();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending login retries and gotoMain posts end with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void gotoMain() {
        Logger.trace(TAG, "gotoMain");
        // An onlyShow splash just closes here and starts no other screen.
        if (onlyShow) {
            finish();
            return;
        }
        // Application setup is not done yet, so gotoMain is polled again every 500 ms until
        // AppApplication.initiated turns true.
        if (!AppApplication.initiated) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoMain();
                }
            }, 500);
            return;
        }
        String deviceId = CommonUtils.getDeviceId(mContext);

        // Drops pending doLogin and gotoMain posts so none of them fires after the main page has
        // been started.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, CommonConsts.WebViewClass);
        boolean loginFlag = true;
        // loginFlag is false only when auto-login is off and no uid is stored; in that case the
        // WebSocket, database and file-server setup below are skipped.
        if (!AppApplication.runtimeConfig.getAutoLogin() && TextUtils.isEmpty(AppConfig.getUid())) {
            loginFlag = false;
        }
        intent.putExtra(WebViewActivity.MAIN_URL, ApiUtils.getMainUrl(gift, SplashActivity.this));


        if (loginFlag) {
            // Per-user setup: the WebSocket connects to the wss URL, the database opens for the
            // stored uid, and "/fileserver" is mapped to the user's file directory.
            WSManager.getInstance().init(ApiUtils.getWssUrl());
            DbHelper.initDb(AppConfig.getUid(), null);
            FakeWebServer.putInnerDirMap("/fileserver", CommonUtils.getFileServerForUser(AppApplication.getInstance()));
        }
        Logger.trace(TAG, "goto main page");
        startActivity(intent);
        finish();
        // Called after finish() so the custom enter and exit animations replace the default
        // transition.
        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the permission result on to PermissionDialog's static handler as well.
        PermissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registers a device-based session. It only runs when auto-login is enabled and retries every
     * 500 ms until it gets a token, except on error code 337; with auto-login off the main page
     * opens as it is.
     */
    private void doLogin() {
        if (!AppApplication.runtimeConfig.getAutoLogin()) {
            gotoMain();
            return;
        }
        // The stored uid is cleared before the request, so while an attempt is pending or after it
        // fails no old uid remains.
        AppConfig.setUid("");
        String deviceId = CommonUtils.getDeviceId(mContext);
        String muid = CommonUtils.getMuid(mContext);
        LoginApi api = new LoginApi(deviceId, muid);
        api.sendRequest(new Response<RegistResult>() {
            @Override
            public void onSuccess(ResponseResult<RegistResult> result) {
                // A 200 with null data leaves mTokenValid false and falls into the 500 ms retry
                // below; the register time is saved on every 200, even with null data.
                if (result.getCode() == 200) {
                    RegistResult data = result.getData();
                    AppConfig.setRegisterTime(String.valueOf(System.currentTimeMillis()));
                    if (data != null) {
                        mTokenValid = true;
                        AppConfig.setUid(data.getId());
                        AppConfig.setToken(data.getAtoken());
                        RedLimitHelper.fetchRedLimit();
                        SysconfigHelper.fetchSeq();
                        SysconfigHelper.fetchSysConfig(null);
                        if (data.getGift() != null && data.getGift().getMoney() != null) {
                            // Concatenating with "" turns the gift money value into a string for
                            // the main URL and AppConfig.
                            gift = "" + data.getGift().getMoney();
                            AppConfig.setRegGift(gift);
                        }
                        fetchAppVer();
                    }
                }
                if (!mTokenValid) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doLogin();
                        }
                    }, 500);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoMain();
                        }
                    }, 500);
                }
            }

            @Override
            public void onError(Integer code, String error) {
                // A null code or any code other than 337 retries after 500 ms; 337 instead shows a
                // non-cancelable dialog with the server message whose button ends the process.
                if (code != null) {
                    if (code == 337) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                        alertDialog.setTitle("警告").setMessage(error).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                                System.exit(0);
                            }
                        }).show();
                        return;
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doLogin();
                    }
                }, 500);
            }
        });
    }

    /**
     * In onlyShow mode this only records expireTime and closes the splash once it has passed,
     * leaving the login flow to the instance already running.
     */
    private void init() {
        expireTime = System.currentTimeMillis() + stay_time;

        if (onlyShow) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoMain();
                }
            }, stay_time);
            return;
        }

        // Red-limit, third-party SDK and tracking setup run before the session check, and only
        // outside onlyShow mode.
        RedLimitHelper.init();

        ThirdPartySDKHelper.init(AppApplication.getInstance());

        // Reset so onResume cannot navigate until this pass gets a valid session.
        mTokenValid = false;

        TrackingHelper.checkSdkInit(getApplication(), RedLimitHelper.redLimitResult, AppConfig.getVideoCount());

        // A missing uid or token goes straight to registration; when both are present, EchoApi
        // checks them first.
        if (TextUtils.isEmpty(AppConfig.getUid()) || TextUtils.isEmpty(AppConfig.getToken())) {
            doLogin();
        } else {
            EchoApi api = new EchoApi();
            api.sendRequest(new Response() {
                @Override
                public void onSuccess(ResponseResult result) {
                    // Any non-200 response or error falls back to doLogin after 500 ms, which
                    // clears the uid and registers again.
                    if (result.getCode() == 200) {
                        mTokenValid = true;
                        RedLimitHelper.fetchRedLimit();
                        fetchAppVer();
                        SysconfigHelper.fetchSeq();
                        SysconfigHelper.fetchSysConfig(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gotoMain();
                            }
                        }, 500);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doLogin();
                            }
                        }, 500);
                    }
                }

                @Override
                public void onError(Integer code, String error) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doLogin();
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * Sends a version query for the current channel without waiting for it; the result is kept
     * only on a 200 response and errors are ignored.
     */
    private void fetchAppVer() {
        AppVerApi api = new AppVerApi(CommonUtils.getChannel());
        api.sendRequest(new Response<AppVerResult>() {
            @Override
            public void onSuccess(ResponseResult<AppVerResult> result) {
                if (result.getCode() == 200) {
                    appVerResult = result.getData();
                }
            }

            @Override
            public void onError(Integer code, String error) {
            }
        });
    }

}
