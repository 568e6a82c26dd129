package com.talbeto.common.utils;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.activity.WebViewActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat joins: the API registered at start, pay orders handed to WeChat, and the pay result handed
 * to the main screen.
 */
public class WeixinHelper {
    private static final String TAG = "WeixinHelper";
    public static IWXAPI api;

    public static void initWeixin(Context context) {
        String appId = AppApplication.runtimeConfig.getWeiXin_Appid();
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    /**
     * The order carries WeChat's app-pay fields; when WeChat takes no request the pay is unpaid at
     * once.
     */
    public static void pay(Context context, JSONObject order) {
        PayReq req = new PayReq();
        req.appId = AppApplication.runtimeConfig.getWeiXin_Appid();
        req.partnerId = order.getString("partnerid");
        req.prepayId = order.getString("prepayid");
        req.packageValue = order.getString("package");
        req.nonceStr = order.getString("noncestr");
        req.timeStamp = order.getString("timestamp");
        req.sign = order.getString("sign");
        boolean sent = api != null && api.sendReq(req);
        Logger.trace(TAG, "pay sent:" + sent);
        if (!sent) {
            payResult(context, false);
        }
    }

    public static void payResult(Context context, boolean succeed) {
        Intent intent = new Intent(context, CommonConsts.WebViewClass);
        intent.putExtra(WebViewActivity.PAY_RESULT, (succeed ? CommonConsts.PayResult.Succeed : CommonConsts.PayResult.Failed).getKey());
        context.startActivity(intent);
    }
}
