/*
 * Reuses the parent's IWXAPI setup and intent handling and replaces only onResp, so pay results
 * take the same path as login callbacks.
 */
package com.dornezo.yunyutong.user.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;

/**
 * 微信支付回调页：把微信给出的支付结果以 ACTION_PAY 广播出去（errCode 为 0 才算成功），由各支付页再向服务端确认订单。
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are not broadcast, but they still close the page.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent(JSWebViewActivity.ACTION_PAY);
            intent.putExtra(JSWebViewActivity.INTENT_PAY_RESULT, resp.errCode == BaseResp.ErrCode.ERR_OK);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
