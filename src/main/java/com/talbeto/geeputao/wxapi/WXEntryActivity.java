/*
 * WeChat launches this activity, which hands the intent to WeixinHelper.api; the api then calls
 * back into onReq or onResp. Only a successful sign-in answer is rebroadcast, with its code under
 * the WX_CODE action and extra. The activity finishes after each answer.
 */
package com.talbeto.geeputao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talbeto.common.CommonConsts;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.WeixinHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat opens this with the sign-in answer; its code is broadcast as CommonConsts.WX_CODE.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent when the activity is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Without an api, or with an intent the api does not handle, no callback will come, so the
        // empty screen is closed at once.
        if (WeixinHelper.api == null || !WeixinHelper.api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.trace(TAG, "onResp type:" + resp.getType() + " errCode:" + resp.errCode);
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(CommonConsts.WX_CODE);
            // Limits delivery of the code to this app's own receivers.
            intent.setPackage(getPackageName());
            intent.putExtra(CommonConsts.WX_CODE, ((SendAuth.Resp) resp).code);
            sendBroadcast(intent);
        }
        finish();
    }
}
