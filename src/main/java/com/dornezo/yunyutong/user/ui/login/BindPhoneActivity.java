/*
 * Lets the user bind a phone number by asking the server to text a verification code and then
 * submitting that code with the phone and a union id passed in by the launcher. A successful send
 * disables the send button and starts a 60-second countdown: a Timer thread lowers countDown once
 * a second and posts message codes to a main-thread Handler, which updates the label and
 * re-enables the button at the end. A successful bind hands the response to
 * LoginActivity.parseJson, broadcasts ACTION_BIND_PHONE, returns RESULT_OK and finishes.
 */
package com.dornezo.yunyutong.user.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.net.HttpParam;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiUrls;

public class BindPhoneActivity extends BaseActivity {
    /**
     * Message codes the timer task posts and handleMessage tells apart by msg.what: one per tick,
     * one when the count reaches zero.
     */
    private final int MSG_COUNT_DOWN = 101;
    private final int MSG_COUNT_DOWN_FINISH = 102;
    /**
     * Action of the broadcast sent after a successful bind, before this screen finishes.
     */
    public static String ACTION_BIND_PHONE = "com.dornezo.yunyutong.user.ACTION.BIND.PHONE";
    /**
     * Extra key under which launch stores the union id; requestBind reads it back from getIntent()
     * when building its parameters.
     */
    public static String INTENT_UNION_ID = "intent_union_id";

    private EditText etPhone;
    private EditText etVerification;
    private TextView tvBindPhone;
    private TextView tvSendVerification;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds left in the resend countdown; startTimer sets it to 60, the timer task lowers it and
     * handleMessage shows it.
     */
    private int countDown;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_COUNT_DOWN) {
                tvSendVerification.setText(countDown + "S");
            } else if (msg.what == MSG_COUNT_DOWN_FINISH) {
                tvSendVerification.setText(getString(R.string.send_verification_code));
                // Re-enables the button that sendVerification disabled on success, then ends the
                // timer so no more ticks arrive.
                tvSendVerification.setClickable(true);
                stopTimer();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_bind_phone);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        etPhone = findViewById(R.id.etPhone);
        etVerification = findViewById(R.id.etVerification);
        tvBindPhone = findViewById(R.id.tvBindPhone);
        tvSendVerification = findViewById(R.id.tvSendVerification);
        tvSendVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerification();
            }
        });
        tvBindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBind();
            }
        });
    }

    /**
     * Opens this screen for a result through the BaseActivity helper; the caller gets RESULT_OK
     * after a successful bind.
     */
    public static void launch(Activity activity, String unionId, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_UNION_ID, unionId);
        launch(activity, intent, BindPhoneActivity.class, requestCode);
    }

    private void requestBind() {
        // The loading dialog stays up until one of the two callbacks cancels it.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.loginCompleteMobileUrl, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                try {
                    LenientJsonObject object = new LenientJsonObject(t);
                    // A false or missing success flag shows the server's msg, or the generic
                    // time-out text when msg is empty.
                    if (object.optBoolean("success")) {
                        LoginActivity.parseJson(object);
                        Intent intent = new Intent();
                        intent.setAction(ACTION_BIND_PHONE);
                        sendBroadcast(intent);
                        BindPhoneActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(BindPhoneActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BindPhoneActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BindPhoneActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // In finally so the dialog closes on every path, including a parse failure.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BindPhoneActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("code", etVerification.getText().toString()),
                new HttpParam("user_phone", etPhone.getText().toString()),
                new HttpParam("union_id", getIntent().getStringExtra(INTENT_UNION_ID))).toString(), false);
    }

    /**
     * Only the phone number is sent; its format is not checked here, so the server's msg reports
     * any rejection.
     */
    private void sendVerification() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.validateCodeSendUrl, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                try {
                    if (tvSendVerification != null) {
                        JSONObject object = new LenientJsonObject(t);
                        if (object.optBoolean("success")) {
                            // Blocks another send until MSG_COUNT_DOWN_FINISH makes the button
                            // clickable again.
                            tvSendVerification.setClickable(false);
                            startTimer();
                        } else {
                            if (!TextUtils.isEmpty(object.optString("msg"))) {
                                DialogUtils.showToast(BindPhoneActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                            } else {
                                DialogUtils.showToast(BindPhoneActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BindPhoneActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BindPhoneActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("user_phone", etPhone.getText().toString())).toString(), false);
    }

    private void startTimer() {
        // Stops any earlier countdown first so two timers never tick countDown at once.
        stopTimer();
        countDown = 60;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // With no initial delay the first tick runs at once: 60 becomes 59 and shows
                // "59S"; the sixtieth tick, 59 seconds later, brings it to 0 and posts the finish
                // message.
                countDown -= 1;
                if (countDown > 0) {
                    handler.sendEmptyMessage(MSG_COUNT_DOWN);
                } else {
                    handler.sendEmptyMessage(MSG_COUNT_DOWN_FINISH);
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    private void stopTimer() {
        // Timer.cancel ends the timer thread; nulling both fields lets stopTimer run again with no
        // effect, as it does from handleMessage, startTimer and onDestroy.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
        // Drops ticks already queued so no message updates views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
