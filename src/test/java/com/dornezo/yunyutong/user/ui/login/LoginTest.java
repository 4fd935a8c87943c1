/*
 * Covers the login screen end to end: SMS-code login, password login and its refusals, WeChat
 * login with phone binding, and resetting a forgotten password. openLogin() seeds the replies it
 * is given, in path and body pairs, then opens the screen and types the phone 13800000006. agree()
 * ticks the agreement box, without which a login tap only shows a toast. Each test checks the
 * fields of the requests sent, the toast, and whether the screen finished with RESULT_OK and the
 * user counts as logged in.
 */
package com.dornezo.yunyutong.user.ui.login;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.setting.ModifyPasswordActivity;
import com.dornezo.yunyutong.user.wxapi.WXEntryActivity;
import app.user.UserInfo;
import crypto.PasswordUtils;
import testsupport.AppState;

/** The login screen: SMS code, WeChat with phone binding, the forgotten password, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppState {
    /**
     * Set by openLogin(), which every test calls first.
     */
    private Activity login;

    private void openLogin(String... files) throws Exception {
        seed(files);
        login = open(LoginActivity.class);
        type(login, R.id.etPhone, "13800000006");
    }

    private void agree() {
        ((CheckBox) login.findViewById(R.id.cbAgree)).setChecked(true);
    }

    @Test
    public void smsCodeLoginSendsTheCodeAndKeepsTheUser() throws Exception {
        // With pregnant_status 1 the login is expected to finish directly; the -1 case leads to
        // the stage choice covered by SelectStateTest.
        openLogin(LOGIN + "mobileValidateCodeLogin.json", loginData(user(",\"pregnant_status\":1")));
        click(login, R.id.tvSendVerification);
        assertEquals("13800000006", sent("sendValidateCode.do").getString("user_phone"));
        // Right after the send the button is expected to read 59S, the first step of its
        // countdown.
        assertEquals("the button counts down", "59S", text(login, R.id.tvSendVerification));

        type(login, R.id.etVerification, "2468");
        agree();
        click(login, R.id.tvLogin);

        JSONObject p = sent("mobileValidateCodeLogin.do");
        assertEquals("13800000006", p.getString("user_phone"));
        assertEquals("2468", p.getString("user_phone_code"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserInfo.isLoggedIn());
        // The test expects the stored session key to equal the phone number.
        assertEquals("13800000006", UserInfo.getInstance().sessionKey);
    }

    @Test
    public void loginIsRefusedWithoutTheAgreementAndOnTheServersAnswer() throws Exception {
        // The password login reply refuses with the message 密码错误.
        openLogin(LOGIN + "mobilePasswordLogin.json", "{\"__envelope\":true,\"success\":false,\"msg\":\"密码错误\"}");
        click(login, R.id.tvPasswordLogin);
        type(login, R.id.etPhone, "13800000006");
        type(login, R.id.etPassword, "wrong1");
        // Without the agreement the tap toasts 请先同意协议 and sends nothing.
        click(login, R.id.tvLogin);
        assertEquals("请先同意协议", toast());
        assertNull("nothing is sent", lastRequest("mobilePasswordLogin.do"));

        agree();
        click(login, R.id.tvLogin);
        // The password goes out as PasswordUtils.encrypt of what was typed, not as the typed text.
        assertEquals(PasswordUtils.encrypt("wrong1"), sent("mobilePasswordLogin.do").getString("user_pass"));
        assertEquals("密码错误", toast());
        // A refusal leaves the screen open and no user logged in.
        assertFalse(login.isFinishing());
        assertFalse(UserInfo.isLoggedIn());
    }

    @Test
    public void weChatLoginOfAnAccountWithoutPhoneBindsOne() throws Exception {
        // The wechatLogin reply asks for a phone and carries union_id un-9, which the bind screen
        // must send back.
        openLogin(LOGIN + "wechatLogin.json", "{\"need_complete_mobile\":true,\"union_id\":\"un-9\"}",
                LOGIN + "completeMobile.json", loginData(user(",\"pregnant_status\":0")));
        // A signed com.tencent.mm package is installed through the shadow package manager so that
        // the screen sees WeChat as installed before it asks for authorization.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("00")};
        shadowOf(app().getPackageManager()).installPackage(weChat);
        agree();
        click(login, R.id.tvWechat);

        // WeChat answers through the app's callback activity, as its SDK delivers an authorization
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        // The callback activity is built and given the response directly; it is expected to
        // finish, send the code to wechatLogin and start the phone binding.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        Intent bindIntent = started(BindPhoneActivity.class);
        assertEquals("wx-code-1", sent("wechatLogin.do").getString("code"));

        Activity bind = open(bindIntent, BindPhoneActivity.class);
        type(bind, R.id.etPhone, "13800000006");
        click(bind, R.id.tvSendVerification);
        type(bind, R.id.etVerification, "1357");
        click(bind, R.id.tvBindPhone);
        // completeMobile must carry the union_id from the first reply together with the typed code
        // and phone.
        JSONObject p = sent("completeMobile.do");
        assertEquals("un-9", p.getString("union_id"));
        assertEquals("1357", p.getString("code"));
        assertEquals("13800000006", p.getString("user_phone"));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        // Handing the bind result back to login must log the user in and finish login with
        // RESULT_OK.
        returnResult(login, bindIntent, bind);
        assertTrue(UserInfo.isLoggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aForgottenPasswordIsResetWithACodeSentToTheTypedNumber() throws Exception {
        // No replies are seeded, since the test checks only the requests the reset screen sends.
        openLogin();
        click(login, R.id.tvPasswordLogin);
        click(login, R.id.tvForgetPassword);
        Activity reset = follow(ModifyPasswordActivity.class);
        type(reset, R.id.etPhoneNum, "13800000007");
        click(reset, R.id.tvSendVerification);
        // The code goes to the number typed on the reset screen, 13800000007, not the one typed on
        // login.
        assertEquals("13800000007", sent("sendValidateCode.do").getString("user_phone"));
        type(reset, R.id.etVerification, "8642");
        type(reset, R.id.etNewPassword, "new-pass");
        type(reset, R.id.etConfirmPassword, "new-pass");
        click(reset, R.id.tvComplete);

        JSONObject p = sent("forgetPassword.do");
        assertEquals("13800000007", p.getString("user_phone"));
        assertEquals("8642", p.getString("mobile_code"));
        // The new password is sent encrypted the same way as at login, and the code travels as
        // mobile_code.
        assertEquals(PasswordUtils.encrypt("new-pass"), p.getString("new_password"));
        assertEquals("密码修改成功", toast());
        assertTrue(reset.isFinishing());
    }
}
