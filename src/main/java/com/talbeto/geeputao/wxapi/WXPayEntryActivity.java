package com.talbeto.geeputao.wxapi;

import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.WeixinHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat opens this with the pay result; it goes on to the main screen as PAY_RESULT.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    private static final String TAG = "WXPayEntryActivity";

    @Override
    public void onResp(BaseResp resp) {
        Logger.trace(TAG, "onResp type:" + resp.getType() + " errCode:" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WeixinHelper.payResult(this, resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
        finish();
    }
}
