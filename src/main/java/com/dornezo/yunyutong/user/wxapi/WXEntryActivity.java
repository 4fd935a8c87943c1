/*
 * Receives the callbacks that the WeChat SDK sends to this page. Each intent goes to the IWXAPI
 * created in onCreate, which calls back onReq or onResp. A successful SendAuth response broadcasts
 * its code to LoginActivity's ACTION_SEND_AUTH receivers. Each callback, and each intent the SDK
 * does not handle, ends in finish.
 */
package com.dornezo.yunyutong.user.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;

/**
 * 微信回调页：授权成功时把 code 以 ACTION_SEND_AUTH 广播给登录页，其它回调（分享、小程序、取消、拒绝）只关闭本页。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent matching the callback now being handled, since a running
        // instance gets onNewIntent instead of a new onCreate.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Not a WeChat callback: nothing will arrive, so the page closes here.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(LoginActivity.ACTION_SEND_AUTH);
            intent.putExtra(LoginActivity.INTENT_WECHAT_LOGIN_CODE, ((SendAuth.Resp) resp).code);
            // setPackage limits the broadcast to this app's own receivers, so the login code is
            // not delivered to other packages.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
