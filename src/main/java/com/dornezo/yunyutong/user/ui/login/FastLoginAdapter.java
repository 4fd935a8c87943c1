/*
 * Replaces the one-tap login SDK's default page with a custom layout. onCreate hides the SDK's
 * body and title and adds layout_fast_login to the container, and the custom buttons click the
 * SDK's hidden login, switch-account and close controls. One checkbox gates both one-tap and
 * WeChat login. WeChat login sends an auth request, receives the code by broadcast, posts it to
 * the server, then opens phone binding or finishes. Agreement links and a first-run or
 * post-upgrade privacy dialog fetch policy URLs from the platform config endpoint and cache them
 * in fields. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.dornezo.yunyutong.user.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mob.secverify.ui.component.LoginAdapter;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import util.Prefs;
import util.SpanUtils;

public class FastLoginAdapter extends LoginAdapter {

    /**
     * True while a platform config request is in flight. requestPlat sets it, and both its success
     * finally block and its failure callback clear it.
     */
    private boolean isLoading;
    private TextView tvSecurityPhone;
    private CheckBox cbAgree;
    private LinearLayout vgContainer;
    private Activity activity;
    private ViewGroup vgBody;
    private RelativeLayout rlTitle;
    /**
     * Privacy policy URL from the last successful config response. While it is null the privacy
     * link fetches the config first; once set, the link opens it directly.
     */
    private String privatePolicy;
    /**
     * User agreement URL, filled by the same response as privatePolicy and used the same way by
     * the agreement link.
     */
    private String userServiceAgreement;
    private View contentView;
    /**
     * Created and registered in initBroadcast during onCreate, and unregistered in onDestroy, so
     * onDestroy relies on onCreate having run.
     */
    private SendAuthReceiver receiver;

    public FastLoginAdapter() {
    }

    /**
     * Caches the SDK page's views. It must run first in onCreate because every later step
     * dereferences these fields.
     */
    private void init() {
        vgBody = getBodyView();
        vgContainer = (LinearLayout) getContainerView();
        activity = getActivity();
        rlTitle = getTitlelayout();
        tvSecurityPhone = getSecurityPhoneText();
    }

    /**
     * Registers for the WeChat auth code, phone binding completion and state selection completion.
     * On API 33+ the receiver is registered as not exported, so broadcasts from other apps are not
     * delivered to it.
     */
    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dornezo.yunyutong.user.ACTION_SEND_AUTH");
        filter.addAction(BindPhoneActivity.ACTION_BIND_PHONE);
        filter.addAction(SelectStateActivity.ACTION_SELECT_STATE);
        receiver = new SendAuthReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The order matters: init fills the view fields, then the SDK's own body and title are
        // hidden so only the inflated layout shows. initOwnView needs contentView, and
        // initBroadcast needs activity.
        init();

        // Closes any loading dialog still showing when the page is created.
        DialogUtils.cancelLoadingDialog();

        contentView = View.inflate(activity, R.layout.layout_fast_login, null);
        vgBody.setVisibility(View.GONE);
        rlTitle.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vgContainer.addView(contentView, lp);

        initOwnView();
        initBroadcast();
        setImmTheme();
    }

    private void setImmTheme() {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Lays content out under a transparent status bar. On API 23+ the second
        // setSystemUiVisibility call replaces the first flag set, dropping LAYOUT_STABLE and
        // adding LIGHT_STATUS_BAR for dark status icons.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (sdkVersion >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // With fitsSystemWindows off, the container is not padded for the status bar, so the
        // custom layout reaches the top edge.
        vgContainer.setFitsSystemWindows(false);
    }

    private void initOwnView() {
        cbAgree = contentView.findViewById(R.id.cbAgree);
        TextView tvPhoneNum = contentView.findViewById(R.id.tvPhoneNum);
        // Copies the phone number text the SDK put in its own hidden view into the custom layout.
        tvPhoneNum.setText(tvSecurityPhone.getText());


        TextView tvStatement = contentView.findViewById(R.id.statement);

        // The statement is built as a plain prefix, a clickable user agreement span, a connector
        // and a clickable privacy span. LinkMovementMethod, set after the spans, is what lets them
        // receive clicks.
        tvStatement.append("已阅读并同意");

        SpannableString spannableStringService = new SpannableString("《用户协议》");
        SpanUtils.setTextStyle(spannableStringService, activity.getResources().getColor(R.color.light_pink), null, 0, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a config request is running, this shows a cancelable waiting dialog whose
                // cancel clears isLoading.
                if (isLoading) {
                    DialogUtils.showLoadingDialog(activity, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isLoading = false;
                        }
                    });
                }
                // Without a cached URL, the config is fetched and the agreement opens as a full
                // page once it arrives (isPrivate false, showDialog false).
                if (userServiceAgreement == null) {
                    requestPlat(false, false);
                } else {
                    WebViewActivity.launch(activity, "用户协议", userServiceAgreement);
                }
            }
        });
        tvStatement.append(spannableStringService);

        tvStatement.append("和");

        SpannableString spannableStringPrivacy = new SpannableString("《隐私政策》");
        SpanUtils.setTextStyle(spannableStringPrivacy, activity.getResources().getColor(R.color.light_pink), null, 0, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) {
                    DialogUtils.showLoadingDialog(activity, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                }
                if (privatePolicy == null) {
                    // Fetches the config, then opens the privacy policy as a full page (isPrivate
                    // true, showDialog false).
                    requestPlat(true, false);
                } else {
                    WebViewActivity.launch(activity, "隐私政策", privatePolicy);
                }
            }
        });
        tvStatement.append(spannableStringPrivacy);
        tvStatement.setMovementMethod(LinkMovementMethod.getInstance());


        // The custom one-tap button goes ahead only when the custom checkbox is ticked. It then
        // ticks the SDK's hidden agreement checkbox and clicks its hidden login button, so the SDK
        // runs its normal login flow.
        contentView.findViewById(R.id.tvFastLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cbAgree.isChecked()) {
                    DialogUtils.showToast(getActivity(), R.string.agree_protocol_first, Toast.LENGTH_SHORT);
                    return;
                }
                getAgreementCheckbox().setChecked(true);
                getLoginBtn().performClick();
            }
        });
        // Other-login and back both delegate to the SDK's switch-account text and close image, so
        // the SDK handles those exits.
        contentView.findViewById(R.id.tvOtherLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSwitchAccText().performClick();
            }
        });
        contentView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLeftCloseImage().performClick();
            }
        });
        contentView.findViewById(R.id.tvWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cbAgree.isChecked()) {
                    DialogUtils.showToast(getActivity(), R.string.agree_protocol_first, Toast.LENGTH_SHORT);
                    return;
                }

                // Sets the shared login type to 3, the value SendAuthReceiver requires before it
                // exchanges a returned code.
                LoginActivity.WX_LOGIN_TYPE = 3;

                authorize(activity);
            }
        });

        activity.setTheme(R.style.AppTheme);

        // Shows the privacy dialog when no agreement version is stored or the stored one differs
        // from the app's version name. In this class the version is stored only after an accepted
        // WeChat login response, so upgrading from 1.0 to 1.1 shows the dialog again.
        String originAgreementVersion = Prefs.getString("currAgreementVersion");
        if (TextUtils.isEmpty(originAgreementVersion)) {
            requestPlat(true, true);
        } else {
            String curentVersion = AppUtils.getVersionName(activity);
            if (!TextUtils.equals(originAgreementVersion, curentVersion)) {
                requestPlat(true, true);
            }
        }
    }

    /**
     * Fetches the platform config and caches both URLs, whatever isPrivate is. isPrivate picks
     * which document is shown, and showDialog picks an in-place web view dialog (both buttons just
     * dismiss it) over a full WebViewActivity. A response with success false or no data just
     * closes the loading dialog without a message.
     */
    private void requestPlat(final boolean isPrivate, final boolean showDialog) {
        isLoading = true;
        DialogUtils.showLoadingDialog(activity, R.string.waiting, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        ApiClient.send(ApiUrls.platConfigUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jResult = new LenientJsonObject(content);
                    boolean success = jResult.optBoolean("success");
                    if (success) {
                        JSONObject data = jResult.optJSONObject("data");
                        if (data != null) {
                            // optString gives an empty string, not null, for a missing key, so
                            // after any data response the link handlers stop refetching.
                            privatePolicy = data.optString("privacy_policy");
                            userServiceAgreement = data.optString("user_service_agreement");
                            if (isPrivate) {
                                if (showDialog) {
                                    DialogUtils.showWebViewAlertDialog(activity, "隐私政策", privatePolicy, new DialogInterface.OnClickListener() {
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
                                    WebViewActivity.launch(activity, "隐私政策", privatePolicy);
                                }
                            } else {
                                if (showDialog) {
                                    DialogUtils.showWebViewAlertDialog(activity, "用户协议", userServiceAgreement, new DialogInterface.OnClickListener() {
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
                                    WebViewActivity.launch(activity, "用户协议", userServiceAgreement);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response gets the same timeout toast as a network failure.
                    DialogUtils.showToast(activity, R.string.time_out, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    // The finally block resets the dialog and flag on every success-path outcome,
                    // including the silent ones.
                    DialogUtils.cancelLoadingDialog();
                    isLoading = false;
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(activity, R.string.time_out, Toast.LENGTH_SHORT);
                isLoading = false;
            }
        }, new RequestParams().toString(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this depends on initBroadcast having completed in onCreate.
        activity.unregisterReceiver(receiver);
    }

    /**
     * Stops with a toast if the WeChat package named in resources is not installed. Otherwise it
     * sends an auth request with the user info scope; SendAuthReceiver reads the resulting code
     * from an ACTION_SEND_AUTH broadcast.
     */
    private void authorize(Context context) {
        String packageName = context.getString(R.string.wechat_package);
        if (!AppUtils.isPackageInstalled(context, packageName)) {
            DialogUtils.showToast(context, R.string.wechat_not_install, Toast.LENGTH_SHORT);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk";
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }

    /**
     * Parses the login response through LoginActivity.parseJson and opens state selection first if
     * notifications are enabled. Either way it then closes this page through the SDK's close
     * image.
     */
    private void onLoginSuccess(LenientJsonObject json) {
        if (LoginActivity.parseJson(json).notifyEnabled) {
            BaseActivity.launch(activity, SelectStateActivity.class);
        }
        getLeftCloseImage().performClick();
    }


    /**
     * Exchanges the auth code with the server. If success is false, the server's msg is shown when
     * there is one; missing data does nothing. need_complete_mobile opens phone binding with the
     * union_id and request code 502, and otherwise login finishes. The loading dialog closes in
     * finally and also on failure.
     */
    private void requestWeChatLogin(String code) {
        DialogUtils.showLoadingDialog(activity, R.string.logging);
        ApiClient.send(ApiUrls.loginWechatUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject resp = new LenientJsonObject(content);
                    if (!resp.optBoolean("success")) {
                        String msg = resp.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            DialogUtils.showToast(activity, "", resp.optString("msg"), Toast.LENGTH_SHORT);
                        }
                        return;
                    }

                    JSONObject data = resp.optJSONObject("data");
                    if (data == null) {
                        return;
                    }

                    // The end of phone binding is handled by SendAuthReceiver's ACTION_BIND_PHONE
                    // branch.
                    boolean needComplete = data.optBoolean("need_complete_mobile");
                    if (needComplete) {
                        String unionId = data.optString("union_id");
                        BindPhoneActivity.launch(activity, unionId, 502);
                        // Both accepted branches store the current version name as the agreement
                        // version, which keeps the privacy dialog from reopening on the next
                        // launch of this page.
                        Prefs.putString("currAgreementVersion", AppUtils.getVersionName(activity));
                    } else {
                        FastLoginAdapter.this.onLoginSuccess(resp);
                        Prefs.putString("currAgreementVersion", AppUtils.getVersionName(activity));
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(activity, 0, R.string.login_fail, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.showToast(activity, 0, R.string.login_fail, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("code", code)).toString(), false);
    }

    /**
     * Dispatches the three actions registered in initBroadcast. As an inner class it calls the
     * adapter's requestWeChatLogin and the SDK close control directly.
     */
    public class SendAuthReceiver extends BroadcastReceiver {

        private SendAuthReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dornezo.yunyutong.user.ACTION_SEND_AUTH".equals(intent.getAction())) {
                // Codes are ignored unless the shared login type is 3, the value set by this
                // page's WeChat button.
                if (LoginActivity.WX_LOGIN_TYPE == 3) {
                    String code = intent.getStringExtra("intent_wechat_login_code");
                    requestWeChatLogin(code);
                }
            } else if (BindPhoneActivity.ACTION_BIND_PHONE.equals(intent.getAction())) {
                // After binding, notifyEnabled on the shared user decides between opening state
                // selection and closing the page. State selection closes the page itself when it
                // finishes.
                if (UserInfo.getInstance().notifyEnabled) {
                    BaseActivity.launch(activity, SelectStateActivity.class);
                } else {
                    getLeftCloseImage().performClick();
                }
            } else if (SelectStateActivity.ACTION_SELECT_STATE.equals(intent.getAction())) {
                getLeftCloseImage().performClick();
            }
        }
    }

}
