/*
 * Decides where the app goes after it starts. onCreate sends a version check, closes a duplicate
 * launcher instance, registers a receiver for WeChat auth codes, reads the user record and then
 * compares the stored agreement version with the installed version name. If nothing is stored or
 * the two differ, it fetches the platform config and shows the privacy policy dialog. Its first
 * button starts crash reporting, saves the version and runs mobLogin, which leads to MainActivity,
 * one-key mobile login or LoginActivity; the other button saves the version and calls
 * launchMainActivity. Screens started with request code 0 report back through onActivityResult,
 * which opens MainActivity on RESULT_OK and finishes this screen in every case.
 */
package com.dornezo.yunyutong.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mob.MobSDK;
import com.mob.OperationCallback;
import com.mob.secverify.OAuthPageEventCallback;
import com.mob.secverify.SecVerify;
import com.mob.secverify.VerifyCallback;
import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyException;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.YytApplication;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.login.FastLoginAdapter;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.ui.login.SelectStateActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import util.TextBuilder;

import app.user.UserInfo;
import api.ApiUrls;
import app.db.UserDao;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import util.Prefs;
import util.ThreadHelper;
import util.VersionCheckCallback;

/**
 * 应用首次进入的进度条页
 */

public class FirstActivity extends BaseActivity {

	/**
	 * Extra key for a caller-supplied string that is passed on unchanged to MainActivity.launch.
	 */
	public static String INTENT_CUSTOM_STRING = "intent_custom_string";

	private int loginState = 0;
	/**
	 * Kept so onDestroy can unregister it; it is null when onCreate returned before initBroadcast
	 * ran.
	 */
	private SendAuthReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The version check is sent before the finishing check, so an instance closed by
		// avoidLauncherAgain still sends it; VersionCheckCallback handles the reply.
		ApiClient.send(ApiUrls.appVersionCompareUrl,
				new VersionCheckCallback(), new RequestParams(
						new HttpParam("app_version", YytApplication.appVersion),
						new HttpParam("plat", 1),
						new HttpParam("product_type", 0)).toString(), false);


		setStatusBarTrans();
		setStatusBarColor(true);
		avoidLauncherAgain();
		// avoidLauncherAgain may have called finish(); returning here skips receiver registration,
		// so onDestroy finds the receiver null.
		if (isFinishing()) {
			return;
		}

		initBroadcast();
		initDatabase();
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SendAuthReceiver.ACTION_SEND_AUTH);
		receiver = new SendAuthReceiver();
		// From TIRAMISU the export flag can be passed; RECEIVER_NOT_EXPORTED stops other apps from
		// delivering ACTION_SEND_AUTH to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void avoidLauncherAgain() {
		// A launcher start that finds this activity above others in an existing task is finished,
		// which leaves that task as it was.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
						&& Intent.ACTION_MAIN.equals(action)) {
					finish();
				}
			}
		}
	}

	private void initDatabase() {
		UserDao.getInstance().getUser();
	}

	private void initView() {
		String runEnv = YytApplication.appVersion;
		setContentView(R.layout.activity_first);
		// The policy is shown when nothing is stored or when the stored value differs from the
		// installed version name, so each app update shows it once more.
		String agreement = Prefs.getString("currAgreementVersion");
		if (TextUtils.isEmpty(agreement)) {
			requestPlat(true, true);
		} else {
			String appVersion = AppUtils.getVersionName(this);
			if (!TextUtils.equals(agreement, appVersion)) {
				requestPlat(true, true);
			} else {
				launchMainActivity();
			}
		}
	}

	/**
	 * showDialog chooses between the policy dialog and opening WebViewActivity; the only calls, in
	 * initView, pass true for both arguments.
	 */
	private void requestPlat(boolean force, boolean showDialog) {
		// Cancelling the loading dialog runs an empty listener, so the request below still
		// completes and its callback still runs.
		DialogUtils.showLoadingDialog(this, R.string.waiting, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
		ApiClient.send(ApiUrls.platConfigUrl, new HttpCallback() {
			@Override
			public void onSuccess(String data) {
				try {
					JSONObject response = new LenientJsonObject(data);
					// A reply with success false, or one without a data object, only closes the
					// loading dialog and leaves the user on this screen.
					if (response.optBoolean("success")) {
						JSONObject jsonData = response.optJSONObject("data");
						if (jsonData != null) {
							String content = jsonData
									.optString("privacy_policy");
							if (showDialog) {
								DialogUtils.showWebViewAlertDialog(
										FirstActivity.this, "隐私政策", content,
										(dialog, which) -> {
											CrashReport
													.initCrashReport(
															FirstActivity.this
																	.getApplicationContext(),
															"YOUR_BUGLY_APP_ID",
															false);
											// Saving the current version name keeps initView from
											// showing the policy again until the app version
											// changes.
											Prefs.putString("currAgreementVersion",
													AppUtils.getVersionName(
															FirstActivity.this
																	.getApplicationContext()));
											mobLogin();
											dialog.dismiss();
										}, (dialog, which) -> {
											Prefs.putString("currAgreementVersion",
													AppUtils.getVersionName(
															FirstActivity.this
																	.getApplicationContext()));
											launchMainActivity();
											dialog.dismiss();
										});
							} else {
								WebViewActivity.launch(FirstActivity.this,
										"隐私政策", content);
							}
						}
					}
				} catch (JSONException e) {
					// An unparsable reply shows the timeout toast; the finally block still closes
					// the loading dialog.
					DialogUtils.showToast(FirstActivity.this,
							R.string.time_out, Toast.LENGTH_SHORT);
					e.printStackTrace();
				} finally {
					DialogUtils.cancelLoadingDialog();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				DialogUtils.cancelLoadingDialog();
				DialogUtils.showToast(FirstActivity.this, R.string.time_out,
						Toast.LENGTH_SHORT);
			}
		}, new RequestParams().toString(), false);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start this screen.
	 */
	public static void launch(Context context, String cus) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_CUSTOM_STRING, cus);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseActivity.launch(context, intent, FirstActivity.class);
	}

	private void launchMainActivity() {
		// A logged-in user goes to MainActivity and this screen finishes. Otherwise LoginActivity
		// starts with request code 0, so its result comes back through onActivityResult.
		if (UserInfo.isLoggedIn()) {
			MainActivity.launch(this,
					getIntent().getStringExtra(INTENT_CUSTOM_STRING));
			finish();
		} else {
			BaseActivity.launch(this, LoginActivity.class, 0, false);
		}
	}

	private void mobLogin() {
		// Reports privacy consent to MobSDK. On failure it falls back to launchMainActivity. On
		// success it makes the same login check, but offers one-key login when
		// AppUtils.requestCode is 0.
		MobSDK.submitPolicyGrantResult(true,
				new OperationCallback<Void>() {
					@Override
					public void onFailure(Throwable throwable) {
						Log.e("client",
								TextBuilder.newStringBuilder("MobSDK load failure, exception:")
										.append(throwable.getMessage())
										.toString());
						FirstActivity.this.launchMainActivity();
					}

					@Override
					public void onComplete(Void aVoid) {
						Log.e("client", "MobSDK load succ");
						if (UserInfo.isLoggedIn()) {
							MainActivity.launch(FirstActivity.this, getIntent()
									.getStringExtra(INTENT_CUSTOM_STRING));
							finish();
						} else {
							// A value of 0 opens the one-key view with no WeChat code; any other
							// value opens LoginActivity.
							if (AppUtils.requestCode == 0) {
								FirstActivity.this.showOneKeyMobileView(null);
							} else {
								BaseActivity.launch(FirstActivity.this,
										LoginActivity.class, 0, false);
							}
						}
					}
				});
	}

	/**
	 * Requests WeChat authorization; SendAuthReceiver expects the resulting code as an
	 * ACTION_SEND_AUTH broadcast.
	 */
	private void openWx() {
		if (!AppUtils.isPackageInstalled(this,
				getString(R.string.wechat_package))) {
			DialogUtils.showToast(this, R.string.wechat_not_install,
					Toast.LENGTH_SHORT);
			return;
		}
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk";
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp("YOUR_WECHAT_APP_ID");
		api.sendReq(req);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 covers the LoginActivity and EmptyActivity launches from this screen;
		// code 503, used for SelectStateActivity, matches no case.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				MainActivity.launch(this,
						getIntent().getStringExtra(INTENT_CUSTOM_STRING));
			}
			// This screen finishes whatever the result, so a cancelled login closes it too.
			finish();
			break;
		}
	}

	/**
	 * code is null on a first attempt and holds a WeChat auth code on a retry from
	 * SendAuthReceiver; a non-empty code is added to the login request.
	 */
	public void showOneKeyMobileView(String code) {
		SecVerify.setAdapterFullName(FastLoginAdapter.class.getName());
		// The authorization page stays open after verify reports back; the failure path and the
		// server-reply paths close it with finishOAuthPage.
		SecVerify.autoFinishOAuthPage(false);
		SecVerify.OtherOAuthPageCallBack(new OAuthPageEventCallback() {
			@Override
			public void initCallback(
					OAuthPageEventResultCallback oAuthPageEventResultCallback) {
			}
		});
		ThreadHelper.runInBackground(() -> {
			SecVerify.verify(new VerifyCallback() {

				@Override
				public void onOtherLogin() {
					Log.e("client", "SecVerify.onOtherLogin");
					BaseActivity.launch(FirstActivity.this, LoginActivity.class, 0, false);
				}

				@Override
				public void onUserCanceled() {
					Log.e("client", "SecVerify.onUserCanceled");
					// EmptyActivity sends RESULT_OK or RESULT_CANCELED back under request code 0,
					// so onActivityResult opens MainActivity only for a logged-in user and
					// finishes this screen either way.
					if (UserInfo.isLoggedIn()) {
						EmptyActivity.launch(FirstActivity.this,
								RESULT_OK, 0, false);
					} else {
						EmptyActivity.launch(FirstActivity.this, RESULT_CANCELED, 0,
								false);
					}
				}

				@Override
				public void onFailure(VerifyException e) {
					Log.e("client", TextBuilder.newStringBuilder("SecVerify.onFailure, exception:")
							.append(e.getMessage()).append(",code:")
							.append(e.getCode()).toString());
					// 其他登录方式，用户的下一步动作处理
					SecVerify.finishOAuthPage();
					BaseActivity.launch(FirstActivity.this, LoginActivity.class, 0, false);
				}

				@Override
				public void onComplete(VerifyResult data) {
					// Consent is sent again, with no callback, before the tokens go to the server.
					MobSDK.submitPolicyGrantResult(true, null);
					Log.e("client", "SecVerify.onComplete");
					/** 将`opToken`、`operator`和`token`一同转发到`App`服务端，进行登录验证 */
					final ArrayList<HttpParam> params = new ArrayList<HttpParam>();
					params.add(new HttpParam("opToken", data.getOpToken()));
					params.add(new HttpParam("operator", data.getOperator()));
					params.add(new HttpParam("token", data.getToken()));
					if (!TextUtils.isEmpty(code)) {
						params.add(new HttpParam("code", code));
					}
					final String fastParams = new RequestParams(params)
							.toString();
					ApiClient
							.send(ApiUrls.loginMobileOneKeyUrl, new HttpCallback() {
								@Override
								public void onSuccess(String data) {
									Log.e("client",
											"URLConstants.MOBILE_ONE_KEY_LOGIN onSuccess, msg:"
													+ data);
									try {
										LenientJsonObject obj = new LenientJsonObject(
												data);
										if (obj.optBoolean("success")) {
											// A successful one-key login also saves the agreement
											// version, so the policy is not shown on the next
											// start.
											Prefs.putString(
													"currAgreementVersion",
													AppUtils.getVersionName(FirstActivity.this));

											JSONObject jsonData = obj.optJSONObject("data");
											// When need_code is set, WX_LOGIN_TYPE 2 marks this
											// flow, so SendAuthReceiver accepts the returned
											// WeChat code and calls this method again with it.
											if (jsonData != null && jsonData.optBoolean("need_code")) {
												DialogUtils.showAlertDialog(FirstActivity.this,
														"微信授权后可继续操作！", "操作提醒", "授权", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																LoginActivity.WX_LOGIN_TYPE = 2;
																openWx();
															}
														});
											} else {
												// When notifyEnabled is set, SelectStateActivity is
												// also started with request code 503; EmptyActivity
												// then returns RESULT_OK under code 0.
												if (LoginActivity
														.parseJson(obj).notifyEnabled) {
													BaseActivity
															.launch(FirstActivity.this,
																	SelectStateActivity.class,
																	503);
												}
												EmptyActivity.launch(
														FirstActivity.this,
														RESULT_OK, 0, false);
											}
										} else {
											// A non-empty msg from the server is shown as the
											// toast; otherwise the generic fast-login failure text
											// is shown.
											if (!TextUtils.isEmpty(obj
													.optString("msg"))) {
												DialogUtils.showToast(
														FirstActivity.this, "",
														obj.optString("msg"),
														Toast.LENGTH_SHORT);
											} else {
												DialogUtils.showToast(
														FirstActivity.this,
														R.string.fast_login_fail,
														Toast.LENGTH_SHORT);
											}
											BaseActivity.launch(
													FirstActivity.this,
													LoginActivity.class, 0, false);
										}
									} catch (JSONException e) {
										DialogUtils
												.showToast(
														FirstActivity.this,
														R.string.fast_login_fail,
														Toast.LENGTH_SHORT);
										BaseActivity.launch(
												FirstActivity.this,
												LoginActivity.class, 0, false);
									} finally {
										// Runs after every outcome of the reply, including a parse
										// error, so the authorization page closes once the server
										// has answered.
										SecVerify.finishOAuthPage();
									}

								}

								@Override
								public void onFailure(Throwable t,
										String strMsg) {
									Log.e("client",
											"URLConstants.MOBILE_ONE_KEY_LOGIN onFailure, msg:"
													+ strMsg);
									SecVerify.finishOAuthPage();
									BaseActivity.launch(FirstActivity.this,
											LoginActivity.class, 0, false);
								}
							}, fastParams, false);
				}

			});
		});
	}

	public class SendAuthReceiver extends BroadcastReceiver {

		public final static String ACTION_SEND_AUTH = "com.dornezo.yunyutong.user.ACTION_SEND_AUTH";

		/**
		 * The private constructor means only FirstActivity creates this receiver, in
		 * initBroadcast.
		 */
		private SendAuthReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both checks must pass: a broadcast that arrives while WX_LOGIN_TYPE holds any other
			// value is ignored.
			if (ACTION_SEND_AUTH.equals(action) && LoginActivity.WX_LOGIN_TYPE == 2) {
				String code = intent.getStringExtra("intent_wechat_login_code");
				Toast.makeText(FirstActivity.this, "请重新一键登录", Toast.LENGTH_SHORT).show();
				// Restarts one-key login with the WeChat code, which is then sent with the login
				// parameters.
				showOneKeyMobileView(code);
			}
		}
	}
}
