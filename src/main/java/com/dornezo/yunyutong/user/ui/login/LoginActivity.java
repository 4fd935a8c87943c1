/*
 * Runs a login screen that signs the user in by SMS code or by password, and through WeChat
 * authorization. Clicks go through onClick to login, sendVerification or authorize. authorize
 * sends a WeChat auth request; the resulting code comes back as an ACTION_SEND_AUTH broadcast, and
 * SendAuthReceiver routes it by the static WX_LOGIN_TYPE either back into login or to
 * requestWeChatLogin. Successful responses go through onLoginSuccess and parseJson, which fill the
 * UserInfo singleton and then finish with RESULT_OK or chain to SelectStateActivity or
 * BindPhoneActivity, whose results onActivityResult handles. A Timer thread drives the resend
 * countdown, and the update check's download callbacks post messages to the main-thread handler,
 * which updates the views and installs the APK.
 */
package com.dornezo.yunyutong.user.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.dialog.ProgressDialog;
import com.dornezo.yunyutong.user.ui.setting.ModifyPasswordActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.utils.DownloadUtils;
import com.dornezo.yunyutong.user.widget.ExtEditText;

import api.ApiUrls;
import app.db.UserDao;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.net.RequestTask;
import app.user.UserInfo;

import crypto.PasswordUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import util.Prefs;
import util.SpanUtils;

/**
 * 登录Activity
 */

public class LoginActivity extends BaseActivity implements OnClickListener {
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static LoginActivity thisAct;
    /**
     * 跳转到登录页界面的请求码
     */
    public static int REQUEST_CODE_LOGIN = 10430;

    /**
     * Extra key under which the ACTION_SEND_AUTH broadcast carries the WeChat authorization code
     * that SendAuthReceiver reads.
     */
    public static final String INTENT_WECHAT_LOGIN_CODE = "intent_wechat_login_code";
    /**
     * 短信验证登录
     */
    public static final int LOGIN_BY_VERIFICATION = 0;

    /**
     * 密码登陆
     */
    public static final int LOGIN_BY_PASSWORD = 1;

    /**
     * 认证登陆
     */
    public static final int LOGIN_BY_ONE_KEY = 2;

    /**
     * 微信登发送Token登录
     */
    public static final int LOGIN_BY_WX = 3;

    /**
     * 广播Action 接受WXSDK传回的数据
     */
    public static final String ACTION_SEND_AUTH = "com.dornezo.yunyutong.user.ACTION_SEND_AUTH";

    /**
     * Intent extra that onCreate reads into loginType, defaulting to LOGIN_BY_VERIFICATION when
     * absent.
     */
    public static final String INTENT_LOGIN_TYPE = "intent_login_type";

    /**
     * Request code for SelectStateActivity; onActivityResult finishes this screen with RESULT_OK
     * when that screen returns RESULT_OK.
     */
    public static final int REQUEST_CODE_SELECT_STATE = 503;

    /**
     * 跳转到绑定手机号的请求码
     */
    public static final int REQUEST_CODE_BIND_PHONE = 502;

    /**
     * Reset to false in onDestroy.
     */
    private static boolean isShow;

    private static boolean isFasting;

    private static boolean isLaunchSuccess;

    /**
     * 用户微信登录类型
     */
    public static int WX_LOGIN_TYPE = -1;

    private TextView tvSendVerification;
    private ExtEditText etPassword;
    private EditText etVerification;
    private EditText etPhone;
    private CheckBox cbAgree;
    private TextView tvWelcome;

    /**
     * Holds the SMS code input and the send button; switchLoginType shows it and etPassword
     * alternately.
     */
    private ConstraintLayout layoutVerification;

    private TextView tvVerificationLogin;
    private TextView tvForgetPassword;
    private TextView tvPasswordLogin;

    /**
     * 登录类型，分为密码登录和短信验证登录
     */
    private int loginType;

    /**
     * True while requestPlat's platform-config request is in flight; cleared on failure and in the
     * success path's finally block, and read by the agreement and privacy span clicks.
     */
    private boolean isLoading;

    /**
     * Seconds left before the send-code button is enabled again; decremented on the Timer thread
     * and read by the handler on the main thread to build the button label.
     */
    private int countDown;

    /**
     * Timer and task are created together by startTimer and both cancelled and nulled by
     * stopTimer.
     */
    private Timer timer;

    private TimerTask timerTask;

    /**
     * Handler message code posted by the update-download callbacks to start installing the APK at
     * filePath.
     */
    private final int MESSAGE_FINISH_DOWNLOAD = 5;

    /**
     * Posted on each countdown tick while countDown is still above zero.
     */
    private final int MSG_COUNT_DOWN = 101;

    /**
     * Posted once countDown reaches zero to restore the button and stop the timer.
     */
    private final int MSG_COUNT_DOWN_FINISH = 102;

    /**
     * Privacy-policy URL cached by requestPlat; while null, a click on the privacy span fetches
     * the config before opening the page.
     */
    private String privatePolicy;

    /**
     * User-agreement URL cached by requestPlat in the same request as privatePolicy, so one fetch
     * fills both.
     */
    private String userServiceAgreement;
    /**
     * 更新的 dialog
     */
    private ProgressDialog uploadDialog = null;
    /**
     * Path of the downloaded update APK, set by the download callbacks and used by the handler's
     * install message and by onActivityResult for request code 41.
     */
    private String filePath;

    /**
     * Starts this screen through BaseActivity.launch with the given request code, so the caller
     * gets RESULT_OK after a login or RESULT_CANCELED after back in its onActivityResult.
     */
    public static void launch(Activity activity, int requestCode) {
        BaseActivity.launch(activity, LoginActivity.class, requestCode, false);
    }

    /**
     * Receives the WeChat authorization code from the ACTION_SEND_AUTH broadcast; initBroadcast
     * registers it and onDestroy unregisters it.
     */
    public class SendAuthReceiver extends BroadcastReceiver {

        private SendAuthReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, and this check repeats that guard before the
            // code extra is read.
            if (ACTION_SEND_AUTH.equals(intent.getAction())) {
                String wxCode = intent.getStringExtra(INTENT_WECHAT_LOGIN_CODE);

                // WX_LOGIN_TYPE records which flow asked for the authorization. The SMS and
                // password values resubmit the current form through login with the code added, and
                // login picks its endpoint from loginType, not from this value. LOGIN_BY_WX
                // exchanges the code alone, LOGIN_BY_ONE_KEY does nothing, and the initial -1
                // matches no case, so the broadcast is ignored.
                switch (WX_LOGIN_TYPE) {
                    case LOGIN_BY_VERIFICATION:
                        login(wxCode);
                        break;
                    case LOGIN_BY_PASSWORD:
                        login(wxCode);
                        break;
                    case LOGIN_BY_ONE_KEY:
                        break;

                    case LOGIN_BY_WX:
                        requestWeChatLogin(wxCode);
                        break;
                }
            }
        }
    }

    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private SendAuthReceiver receiver;

    /**
     * Requires the agreement checkbox and the WeChat package named by R.string.wechat_package, and
     * shows a toast and returns if either is missing. It then sends a SendAuth.Req with the
     * userinfo scope. No result comes back here; the code arrives later through the
     * ACTION_SEND_AUTH broadcast, so callers must set WX_LOGIN_TYPE before calling.
     */
    private void authorize() {
        if (!cbAgree.isChecked()) {
            DialogUtils.showToast(this, R.string.agree_protocol_first, Toast.LENGTH_SHORT);
            return;
        }

        if (!AppUtils.isPackageInstalled(this, getString(R.string.wechat_package))) {
            DialogUtils.showToast(this, R.string.wechat_not_install, Toast.LENGTH_SHORT);
            return;
        }

        IWXAPI wxapi;
        // send oauth request
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk";
        wxapi = WXAPIFactory.createWXAPI(LoginActivity.this, null);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        wxapi.sendReq(req);
    }

    /**
     * Registers the receiver for ACTION_SEND_AUTH. From Android 13 (TIRAMISU) on, an explicit
     * export flag is used, and RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching
     * it. Earlier versions use the flag-less overload.
     */
    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SEND_AUTH);
        receiver = new SendAuthReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Inflates the layout, binds views and listeners, builds the clickable agreement statement,
     * resets the form to SMS mode and starts a silent update check whose callbacks may show a
     * progress dialog and trigger an install.
     */
    private void initView() {
        setContentView(R.layout.activity_login);

        tvVerificationLogin = findViewById(R.id.tvVerificationLogin);
        tvForgetPassword = findViewById(R.id.tvForgetPassword);
        tvPasswordLogin = findViewById(R.id.tvPasswordLogin);
        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);
        etVerification = findViewById(R.id.etVerification);
        tvSendVerification = findViewById(R.id.tvSendVerification);
        layoutVerification = findViewById(R.id.layoutVerification);

        tvWelcome = findViewById(R.id.tvWelcome);
        cbAgree = findViewById(R.id.cbAgree);

        // Fake bold makes the paint synthesize a bold look on the welcome text.
        TextPaint textPaint = tvWelcome.getPaint(); // 获取该TextView上的画笔
        textPaint.setFakeBoldText(true);

        // measure(0, 0) measures with UNSPECIFIED constraints. Pinning the layout width to that
        // result keeps the button at the width of its initial label when the countdown later
        // replaces its text.
        tvSendVerification.measure(0, 0);
        tvSendVerification.getLayoutParams().width = tvSendVerification.getMeasuredWidth();

        tvVerificationLogin.setOnClickListener(this);
        tvForgetPassword.setOnClickListener(this);
        tvPasswordLogin.setOnClickListener(this);
        tvSendVerification.setOnClickListener(this);

        // Only target 2 is handled. It toggles the field between masked and plain text and swaps
        // the right-side drawable to match the new state.
        etPassword.setOnDrawableClickListener(new ExtEditText.OnDrawableClickListener() {
            @Override
            public void onClick(int target) {
                switch (target) {
                    case 2:
                        // If the text is currently shown in plain form it is masked again; any
                        // other transformation, including the initial one, leads to the plain-text
                        // branch.
                        if (etPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
                            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_password_hide, 0);
                        } else {
                            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_password_show, 0);
                        }
                        break;
                }

            }
        });

        // WeChat login button; onClick sets WX_LOGIN_TYPE to LOGIN_BY_WX before calling authorize.
        findViewById(R.id.tvWechat).setOnClickListener(this);

        // The statement is built by appending plain text and two clickable spans, so the order of
        // the append calls below is the order shown on screen.
        TextView statement = findViewById(R.id.statement);
        //已阅读并同意
        statement.append("已阅读并同意");

        //《用户协议》
        SpannableString userAgreementSpan = new SpannableString("《用户协议》");
        // If a config request is already running, a cancellable waiting dialog is shown, and
        // cancelling it clears isLoading. With no cached URL, requestPlat(false, false) fetches
        // the config and then opens the agreement itself; otherwise the cached URL opens at once.
        SpanUtils.setTextStyle(userAgreementSpan, getResources().getColor(R.color.light_pink), null, 0, false, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) {
                    DialogUtils.showLoadingDialog(LoginActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isLoading = false;
                        }
                    });
                }
                if (userServiceAgreement == null) {
                    requestPlat(false, false);
                } else {
                    WebViewActivity.launch(LoginActivity.this, "用户协议", userServiceAgreement);
                }
            }
        });
        // Appends the styled user-agreement span after the leading text.
        statement.append(userAgreementSpan);

        // Joining text between the two links.
        statement.append("和");
        //《隐私政策》
        SpannableString privacyPolicySpan = new SpannableString("《隐私政策》");
        // Same flow as the agreement link with isPrivate set to true; here cancelling the waiting
        // dialog leaves isLoading unchanged.
        SpanUtils.setTextStyle(privacyPolicySpan, getResources().getColor(R.color.light_pink), null, 0, false, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) {
                    DialogUtils.showLoadingDialog(LoginActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                }
                if (privatePolicy == null) {
                    requestPlat(true, false);
                } else {
                    WebViewActivity.launch(LoginActivity.this, "隐私政策", privatePolicy);
                }
            }
        });
        // Appends the privacy-policy span, the last piece of the statement.
        statement.append(privacyPolicySpan);

        // Without LinkMovementMethod the TextView does not pass touches to the clickable spans, so
        // neither link would respond.
        statement.setMovementMethod(LinkMovementMethod.getInstance());

        // Both buttons are dispatched by id in onClick.
        findViewById(R.id.tvLogin).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);

        // Starts in SMS mode; switchLoginType also clears all three input fields.
        switchLoginType(LOGIN_BY_VERIFICATION);

        //静默版本检测
        AppUtils.checkUpdate(this, new DownloadUtils.DownloadListener() {
            // Silent update check: download progress is not shown beyond the dialog opened in
            // onStart.
            public void onProgress(long progress, int percent) {
            }

            // Download begins: a non-cancellable progress dialog is shown, dismissed by Finished,
            // Canceled, onExist or onDestroy.
            @Override
            public void onStart(long totalSize) {
                uploadDialog = new ProgressDialog(LoginActivity.this, getString(R.string.downloading_in_background));
                uploadDialog.setCancelable(false);
                uploadDialog.show();
            }

            // New download done: the path is saved in memory and in Prefs under the key
            // AppUtils.appVersion, then the install is posted to the handler so it runs on the
            // main thread.
            @Override
            public void Finished(long totalSize, String path) {
                if (null != uploadDialog) {
                    uploadDialog.dismiss();
                }

                filePath = path;
                Prefs.putString(AppUtils.appVersion, filePath);
                handler.sendEmptyMessage(MESSAGE_FINISH_DOWNLOAD);
            }

            // A cancelled download only closes the dialog; filePath keeps its previous value.
            @Override
            public void Canceled(long totalSize) {
                if (null != uploadDialog) {
                    uploadDialog.dismiss();
                }
            }

            // The APK is already on disk: the install is posted to the handler as after a fresh
            // download, without writing the path to Prefs.
            @Override
            public void onExist(long totalSize, String path) {
                if (null != uploadDialog) {
                    uploadDialog.dismiss();
                }
                filePath = path;
                handler.sendEmptyMessage(MESSAGE_FINISH_DOWNLOAD);
            }
        }, false);
    }

    /**
     * 短信验证或密码登陆
     *
     * @param code 微信授权码，可为空
     */
    private void login(final String code) {
        //收起键盘
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window supplies a usable token; the keyboard is hidden even when the
        // agreement check below then stops the login.
        imm.hideSoftInputFromWindow(etVerification.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Without agreement the method returns before the loading dialog is shown, so no request
        // is sent.
        if (!cbAgree.isChecked()) {
            DialogUtils.showToast(this, R.string.agree_protocol_first, Toast.LENGTH_SHORT);
            return;
        }

        // Non-cancellable dialog; each request branch closes it in onFailure or in the finally
        // block of onSuccess.
        DialogUtils.showLoadingDialog(this, R.string.logging, false, null);
        // Only the SMS and password modes send a request.
        switch (loginType) {
            case LOGIN_BY_VERIFICATION:
                // Phone and SMS code are sent as typed. The WeChat code is added only when
                // non-empty, so the first attempt from the login button, which passes null, sends
                // no code field.
                final List<HttpParam> verificationParams = new ArrayList<>();
                verificationParams.add(new HttpParam("user_phone", etPhone.getText().toString()));
                verificationParams.add(new HttpParam("user_phone_code", etVerification.getText().toString()));
                if (!TextUtils.isEmpty(code)) {
                    verificationParams.add(new HttpParam("code", code));
                }
                RequestParams verificationParamRequest = new RequestParams(verificationParams);
                // Posts the serialized parameters to the SMS-login endpoint; the callbacks report
                // the result.
                ApiClient.send(ApiUrls.loginMobileValidateCodeUrl, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                        DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String strData) {
                        Log.e("client", "短信登录完成");
                        try {
                            LenientJsonObject json = new LenientJsonObject(strData);
                            // success with data.need_code means the server wants a WeChat
                            // authorization first. The alert's button stores LOGIN_BY_VERIFICATION
                            // and calls authorize, so the broadcast later reruns this method with
                            // the same form contents plus the code.
                            if (json.optBoolean("success")) {
                                JSONObject data = json.optJSONObject("data");
                                if (data != null && data.optBoolean("need_code")) {
                                    DialogUtils.showAlertDialog(LoginActivity.this, "微信授权后可继续操作！", "操作提醒", "授权",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    WX_LOGIN_TYPE = LOGIN_BY_VERIFICATION;
                                                    authorize();
                                                }
                                            });
                                } else {
                                    onLoginSuccess(json);
                                }

                            } else {
                                // A non-empty server msg is shown as is; otherwise the generic
                                // login-failure text is used.
                                if (!TextUtils.isEmpty(json.optString("msg"))) {
                                    DialogUtils.showToast(LoginActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            // An unparsable response is reported as an ordinary login failure.
                            DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                        } finally {
                            // Runs after every parse outcome, including the one that opens the
                            // WeChat alert, so the alert never sits under the loading dialog.
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, verificationParamRequest.toString(), false);
                // Ends the SMS branch after the request is sent; its result arrives in the
                // callbacks.
                break;

            case LOGIN_BY_PASSWORD:
                final List<HttpParam> passwordParams = new ArrayList<>();
                passwordParams.add(new HttpParam("user_phone", etPhone.getText().toString()));
                // The password field is sent as the output of PasswordUtils.encrypt rather than as
                // the raw text.
                passwordParams.add(new HttpParam("user_pass", PasswordUtils.encrypt(etPassword.getText().toString())));
                if (!TextUtils.isEmpty(code)) {
                    passwordParams.add(new HttpParam("code", code));
                }
                RequestParams passwordParamRequest = new RequestParams(passwordParams);

                // Posts the password-login parameters; the response handling mirrors the SMS
                // branch.
                ApiClient.send(ApiUrls.loginMobilePasswordUrl, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                        DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String strData) {
                        Log.e("client", "密码登录完成");
                        try {
                            LenientJsonObject json = new LenientJsonObject(strData);
                            // Same need_code handling as the SMS branch, except WX_LOGIN_TYPE is
                            // set to LOGIN_BY_PASSWORD before authorizing.
                            if (json.optBoolean("success")) {
                                JSONObject data = json.optJSONObject("data");
                                if (data != null && data.optBoolean("need_code")) {
                                    DialogUtils.showAlertDialog(LoginActivity.this, "微信授权后可继续操作！", "操作提醒", "授权",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    WX_LOGIN_TYPE = LOGIN_BY_PASSWORD;
                                                    authorize();
                                                }
                                            });
                                } else {
                                    onLoginSuccess(json);
                                }

                            } else {
                                // Server message first, generic failure text as fallback.
                                if (!TextUtils.isEmpty(json.optString("msg"))) {
                                    DialogUtils.showToast(LoginActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                        } finally {
                            // Closes the loading dialog whatever the parse outcome.
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, passwordParamRequest.toString(), false);
                break;

            // Other loginType values send nothing.
            default:
                break;
        }
    }

    /**
     * Closing path after a follow-up screen succeeds: reports RESULT_OK to the caller and
     * finishes.
     */
    private void onBack() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Stores the current app version name under currAgreementVersion and parses the user into the
     * singleton. If parseJson set notifyEnabled, the screen stays open and SelectStateActivity
     * runs first, and onActivityResult finishes later; otherwise it finishes with RESULT_OK now.
     */
    private void onLoginSuccess(LenientJsonObject json) {
        Prefs.putString("currAgreementVersion", AppUtils.getVersionName(LoginActivity.this));
        UserInfo user = parseJson(json);

        // Resets RequestTask's relogin flag to 0, as parseJson also does, once a login has
        // succeeded.
        RequestTask.reloginState = 0;
        if (user.notifyEnabled) {
            BaseActivity.launch(this, SelectStateActivity.class, REQUEST_CODE_SELECT_STATE);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Static so other screens can reuse it. It writes into the shared UserInfo singleton rather
     * than a new object, and keys land in differently named fields, e.g. data.token goes to
     * nickname and user.user_phone goes to sessionKey, so readers of UserInfo must follow this
     * mapping.
     */
    public static UserInfo parseJson(LenientJsonObject json) {
        JSONObject data = json.optJSONObject("data");
        UserInfo user = UserInfo.getInstance();
        if (data != null) {
            user.nickname = data.optString("token");
            user.remark = data.optString("login_auth_code");
            user.points = data.optLong("login_auth_timestamp");
            JSONObject jsonUser = data.optJSONObject("user");
            if (jsonUser != null) {
                user.userId = jsonUser.optString("user_id");
                user.email = jsonUser.optString("user_nick");
                user.phone = jsonUser.optString("user_icon");
                user.sessionKey = jsonUser.optString("user_phone");
                // pregnant_status absent or -1 sets notifyEnabled; any other value clears it. With
                // pregnant_status 2, notifyEnabled is false and sortOrder is 2; when the key is
                // absent, notifyEnabled is true and sortOrder is 0, because the two reads use
                // different defaults.
                if (jsonUser.optInt("pregnant_status", -1) == -1) {
                    user.notifyEnabled = true;
                } else {
                    user.notifyEnabled = false;
                }
                user.expireTime = jsonUser.optLong("last_menstrual_date");
                user.sortOrder = jsonUser.optInt("pregnant_status", 0);
                // avatar is overwritten only by a non-empty real_name; otherwise the singleton
                // keeps whatever value it already had.
                if (!AppUtils.isEmptyOrNull(jsonUser.optString("real_name"))) {
                    user.avatar = jsonUser.optString("real_name");
                }
                user.level = jsonUser.optInt("babyBirthedDay");
                user.status = jsonUser.optInt("pregnantDay");
            }
            // Saved only when data exists; with no data object the singleton is returned unchanged
            // apart from the relogin reset.
            UserDao.getInstance().saveUser(user);
        }
        // Runs even when data is null.
        RequestTask.reloginState = 0;
        return user;
    }

    /**
     * 请求平台配置数据，获取隐私政策和用户协议的url
     */
    private void requestPlat(boolean isPrivate, boolean showDialog) {
        // Fetches the platform config, caches both document URLs, then opens the one chosen by
        // isPrivate. isLoading is raised before the request so the span clicks can tell a fetch is
        // running.
        isLoading = true;
        // Cancelling this dialog only closes it; the request keeps running and its callbacks still
        // fire.
        DialogUtils.showLoadingDialog(this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        // The config endpoint is called with an empty parameter set.
        ApiClient.send(ApiUrls.platConfigUrl, new HttpCallback() {
            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(LoginActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                isLoading = false;
            }

            @Override
            public void onSuccess(String strData) {
                try {
                    JSONObject json = new LenientJsonObject(strData);
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // Both URLs are cached on any successful response whichever one was
                            // asked for. optString gives an empty string for a missing key, so
                            // after one success the fields are no longer null and later clicks
                            // skip the fetch.
                            privatePolicy = data.optString("privacy_policy");
                            userServiceAgreement = data.optString("user_service_agreement");
                            // isPrivate picks the privacy policy or the user agreement; the opened
                            // page gets the matching title.
                            if (isPrivate) {
                                if (showDialog) {
                                    DialogUtils.showWebViewAlertDialog(LoginActivity.this, "隐私政策", privatePolicy,
                                            (dialog, which) -> {
                                                CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
                                                dialog.dismiss();
                                            },
                                            (dialog, which) -> dialog.dismiss());
                                } else {
                                    WebViewActivity.launch(LoginActivity.this, "隐私政策", privatePolicy);
                                }
                            } else {
                                if (showDialog) {
                                    DialogUtils.showWebViewAlertDialog(LoginActivity.this, "用户协议", userServiceAgreement,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                } else {
                                    WebViewActivity.launch(LoginActivity.this, "用户协议", userServiceAgreement);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure shows the same timeout message as a network failure.
                    DialogUtils.showToast(LoginActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    // Clears the dialog and isLoading for every parse outcome, so another click
                    // can fetch again.
                    DialogUtils.cancelLoadingDialog();
                    isLoading = false;
                }
            }
        }, new RequestParams().toString(), false);
    }

    /**
     * 微信登录接口
     */
    private void requestWeChatLogin(final String code) {
        // Exchanges a WeChat code for a login. need_complete_mobile sends the user to
        // BindPhoneActivity with the returned union_id, and onActivityResult continues under
        // REQUEST_CODE_BIND_PHONE; otherwise the response is handled as a normal login.
        DialogUtils.showLoadingDialog(this, R.string.logging);
        ApiClient.send(ApiUrls.loginWechatUrl, new HttpCallback() {
            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String strData) {
                try {
                    LenientJsonObject json = new LenientJsonObject(strData);
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        // A success response without data closes the dialog and does nothing else.
                        if (data != null) {
                            String unionId = data.optString("union_id");
                            if (data.optBoolean("need_complete_mobile")) {
                                BindPhoneActivity.launch(LoginActivity.this, unionId, REQUEST_CODE_BIND_PHONE);
                            } else {
                                onLoginSuccess(json);
                            }
                        }
                    } else {
                        // Server message first, generic failure text as fallback.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(LoginActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    // An unparsable response counts as a login failure.
                    DialogUtils.showToast(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("code", code)).toString(), false);
    }

    /**
     * 发送验证码
     */
    private void sendVerification() {
        // Requests an SMS code for the phone as typed. Only a success response disables the button
        // and starts the 60-second countdown; the button stays clickable after a failure.
        DialogUtils.showLoadingDialog(this, R.string.waiting, true);

        ApiClient.send(ApiUrls.validateCodeSendUrl, new HttpCallback() {
            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(LoginActivity.this, 0, R.string.send_fail, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String strData) {
                try {
                    JSONObject json = new LenientJsonObject(strData);
                    if (json.optBoolean("success")) {
                        tvSendVerification.setClickable(false);
                        startTimer();
                    } else {
                        // A failure response without a msg produces no toast.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(LoginActivity.this, "", json.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure shows the send-failure text, as a network failure does.
                    DialogUtils.showToast(LoginActivity.this, 0, R.string.send_fail, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }

            }
        }, new RequestParams(new HttpParam("user_phone", etPhone.getText().toString())).toString(), false);
    }

    /**
     * stopTimer first, so repeated sends never leave two timers ticking. The task runs at once and
     * then every 1000 ms on the Timer thread. The first run takes countDown from 60 to 59, so the
     * button reads 59S immediately; the run at about 59 s reaches 0 and posts the finish message.
     */
    private void startTimer() {
        stopTimer();
        countDown = 60;

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                countDown--;
                if (countDown > 0) {
                    handler.sendEmptyMessage(MSG_COUNT_DOWN);
                } else {
                    handler.sendEmptyMessage(MSG_COUNT_DOWN_FINISH);
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Cancels and nulls both objects; null fields are skipped, so onDestroy and the finish message
     * can call it when no countdown is running.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 登陆类型切换
     * <p>
     * 密码登陆和短信验证登陆切换
     *
     * @param loginType 登陆类型，密码登陆和短信验证登陆切换
     */
    private void switchLoginType(int loginType) {
        // Stores the mode that login reads. The hidden input is made INVISIBLE rather than GONE so
        // it keeps its space and the form does not shift, while the mode links use GONE. All three
        // fields are cleared on every switch, the phone number included.
        this.loginType = loginType;
        if (loginType == LOGIN_BY_VERIFICATION) {
            etPassword.setVisibility(View.INVISIBLE);
            layoutVerification.setVisibility(View.VISIBLE);

            tvPasswordLogin.setVisibility(View.VISIBLE);

            tvForgetPassword.setVisibility(View.GONE);
            tvVerificationLogin.setVisibility(View.GONE);
        } else if (loginType == LOGIN_BY_PASSWORD) {

            etPassword.setVisibility(View.VISIBLE);
            layoutVerification.setVisibility(View.INVISIBLE);

            tvPasswordLogin.setVisibility(View.GONE);

            tvForgetPassword.setVisibility(View.VISIBLE);
            tvVerificationLogin.setVisibility(View.VISIBLE);
        }
        etPhone.getText().clear();
        etVerification.getText().clear();
        etPassword.getText().clear();
    }

    /**
     * Created during construction on the main thread, so its messages run there; the Timer thread
     * posts here because views may only be changed on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COUNT_DOWN:
                    // Label is the remaining seconds plus S, e.g. 42 becomes 42S.
                    tvSendVerification.setText(countDown + "S");
                    break;
                case MSG_COUNT_DOWN_FINISH:
                    tvSendVerification.setText(getString(R.string.send_verification_code));
                    // Undoes setClickable(false) from sendVerification and cancels the timer,
                    // whose task would otherwise keep posting finish messages.
                    tvSendVerification.setClickable(true);
                    stopTimer();
                    break;
                case MESSAGE_FINISH_DOWNLOAD:
                    // Request code 41 matches the install branch in onActivityResult.
                    AppUtils.installApk(LoginActivity.this, filePath, 41);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SELECT_STATE) {
            if (resultCode == RESULT_OK) {
                onBack();
            }
        }

        if (requestCode == REQUEST_CODE_BIND_PHONE) {
            if (resultCode == RESULT_OK) {
                // Reads notifyEnabled from the UserInfo singleton as it is when the result
                // arrives; when set, state selection runs before this screen closes.
                if (UserInfo.getInstance().notifyEnabled) {
                    launch(this, SelectStateActivity.class, REQUEST_CODE_SELECT_STATE);
                    return;
                }
                onBack();
            }
        }

        // After the install step returns, the install is retried on RESULT_OK. On Android 8 (O)
        // and later it is also retried when the app may now request package installs, provided a
        // download path is known.
        if (requestCode == 41) {
            if (resultCode == RESULT_OK) {
                if (!AppUtils.isEmptyOrNull(filePath)) {
                    AppUtils.installApk(this, filePath, 41);
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && getPackageManager().canRequestPackageInstalls()) {

                    if (!AppUtils.isEmptyOrNull(filePath)) {
                        AppUtils.installApk(this, filePath, 41);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells callers a back press apart from onBack's RESULT_OK.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id.
        int id = v.getId();
        if (id == R.id.tvVerificationLogin) {
            switchLoginType(LOGIN_BY_VERIFICATION);
        } else if (id == R.id.tvPasswordLogin) {
            switchLoginType(LOGIN_BY_PASSWORD);
        } else if (id == R.id.tvForgetPassword) {
            ModifyPasswordActivity.launch(LoginActivity.this, 2);
        } else if (id == R.id.tvSendVerification) {
            sendVerification();
        } else if (id == R.id.tvLogin) {
            // Passes null so the first attempt sends no WeChat code.
            login(null);
        } else if (id == R.id.ivBack) {
            onBackPressed();
        } else if (id == R.id.tvWechat) {
            // The flow marker must be set before authorize so the broadcast routes the code to
            // requestWeChatLogin.
            WX_LOGIN_TYPE = LOGIN_BY_WX;
            authorize();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before the views are built; loginType from the intent is
        // stored first, then initView switches the form to SMS mode.
        super.onCreate(savedInstanceState);
        thisAct = this;
        loginType = getIntent().getIntExtra(INTENT_LOGIN_TYPE, LOGIN_BY_VERIFICATION);

        initBroadcast();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in initBroadcast and drops queued handler messages,
        // so no tick or install message reaches a destroyed screen.
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        // Stops the countdown and dismisses an open download dialog.
        stopTimer();

        isShow = false;
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
    }

}
