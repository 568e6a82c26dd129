package com.talbeto.common.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.talbeto.common.utils.Logger;
import com.talbeto.geeputao.R;

/**
 * Child web screen opened by the page (or by the privacy links) for one URL; closing it tells the
 * opener's page childViewClose.
 */
public class NewWebActivity extends BaseActivity {
    private static final String TAG = "NewWebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        url = getIntent().getStringExtra("url");
        needAd = getIntent().getBooleanExtra("needad", needAd);
        WEBVIEW_X5 = getIntent().getBooleanExtra("x5", WEBVIEW_X5);
        if (!getIntent().getBooleanExtra("bar", true)) {// without the bar the page takes the whole screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Logger.trace(TAG, "open " + url + " x5:" + WEBVIEW_X5);
        findViewById(WEBVIEW_X5 ? R.id.webview : R.id.x5_webview).setVisibility(View.GONE);
        findViewById(R.id.avi).setVisibility(View.GONE);// the child screen shows no loading indicator
        if (WEBVIEW_X5) {
            mWebView_x5 = findViewById(R.id.x5_webview);
        } else {
            mWebView_nox5 = findViewById(R.id.webview);
        }
        init(needAd);
        if (getIntent().getBooleanExtra("need_weixin", false)) {
            jsApi.registerWeixinReceiver(null);
        }
    }

    @Override
    protected void doClose() {
        finish();
    }
}
