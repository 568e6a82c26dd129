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
        if (!getIntent().getBooleanExtra("bar", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Logger.trace(TAG, "open " + url + " x5:" + WEBVIEW_X5);
        mWebView_x5 = findViewById(R.id.x5_webview);
        mWebView_nox5 = findViewById(R.id.webview);
        if (WEBVIEW_X5) {
            mWebView_nox5.setVisibility(View.GONE);
            mWebView_nox5 = null;
        } else {
            mWebView_x5.setVisibility(View.GONE);
            mWebView_x5 = null;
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
