/*
 * Confirms account cancellation with a verification code. Tapping the send label posts the stored
 * sessionKey as user_phone; on success the label is disabled and a 60-second Timer counts down,
 * sending each tick to a main-thread Handler that rewrites the label and, at zero, restores it and
 * stops the timer. Tapping confirm posts the typed code as mobile_code to the cancellation URL,
 * and a success answer sets RESULT_OK and closes the page. A loading dialog covers each request
 * and is closed on every callback path.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.annotation.SuppressLint;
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
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function: 确认注销
 */
public class ConfirmUnregisterActivity extends BaseActivity {

    private TextView tvConfirmTips;
    private TextView tvLoginPhone;
    private EditText etVerification;
    private TextView tvSendVerification;

    /**
     * Message codes sent by the timer task and handled by the handler: a tick rewrites the label,
     * finish resets it.
     */
    private final int MSG_COUNT_DOWN = 101;
    private final int MSG_COUNT_DOWN_FINISH = 102;
    /**
     * Seconds left: set to 60 by startTimer, decremented on the Timer thread, read on the main
     * thread when a tick message is handled.
     */
    private int countDown;

    /**
     * The timer and its task are created together in startTimer and both nulled by stopTimer, so
     * null means no countdown is running.
     */
    private TimerTask timerTask;
    private Timer timer;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COUNT_DOWN:
                    tvSendVerification.setText(countDown + "S");
                    break;
                case MSG_COUNT_DOWN_FINISH:
                    tvSendVerification.setText(getString(R.string.send_verification_code));
                    tvSendVerification.setClickable(true);
                    // Without this the task keeps running past zero and sends a finish message
                    // every second.
                    stopTimer();
                    break;
                default:
                    break;
            }
        }
    };

    private void initView() {
        setContentView(R.layout.activity_confirm_unregister);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUnregister();
            }
        });

        tvConfirmTips = findViewById(R.id.tvConfirmTips);
        tvLoginPhone = findViewById(R.id.tvLoginPhone);
        String loginPhone = UserInfo.getInstance().sessionKey;
        if (!TextUtils.isEmpty(loginPhone)) {
            // Appends after any text the layout already gives the label; an empty or null
            // sessionKey leaves it unchanged.
            tvLoginPhone.append(AppUtils.maskMiddle(loginPhone));
        }

        etVerification = findViewById(R.id.etVerification);
        tvSendVerification = findViewById(R.id.tvSendVerification);

        tvSendVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVerification();
            }
        });
    }

    /**
     * @description: 申请注销
     * @params: []
     * @return: void
     */
    private void requestUnregister() {
        // The dialog stays up until a callback closes it: onFailure does so directly, onSuccess in
        // its finally block.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        String url = ApiUrls.accountCancellationUrl;
        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String msg) {
                DialogUtils.showToast(ConfirmUnregisterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new LenientJsonObject(response);
                    // Only the success flag and msg are read; a missing success counts as false,
                    // and a missing or empty msg falls back to the time_out text.
                    if (result.optBoolean("success")) {
                        DialogUtils.showToast(ConfirmUnregisterActivity.this, R.string.unregister_success, Toast.LENGTH_SHORT);
                        // RESULT_OK tells a caller that started this page for a result that the
                        // account was cancelled.
                        setResult(RESULT_OK);
                        finish();
                    } else if (!TextUtils.isEmpty(result.optString("msg"))) {
                        DialogUtils.showToast(ConfirmUnregisterActivity.this, result.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(ConfirmUnregisterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(ConfirmUnregisterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("mobile_code", etVerification.getText().toString())).toString(), true);
    }

    /**
     * @description: 发送验证码
     * @params: []
     * @return: void
     */
    private void sendVerification() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.validateCodeSendUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String msg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(ConfirmUnregisterActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // When this return is taken, the finally block below still closes the loading
                    // dialog.
                    if (tvSendVerification == null) {
                        return;
                    }
                    JSONObject result = new LenientJsonObject(response);
                    if (result.optBoolean("success")) {
                        // Disabling clicks blocks repeat sends until the finish message makes the
                        // label clickable again.
                        tvSendVerification.setClickable(false);
                        startTimer();
                    } else {
                        if (!TextUtils.isEmpty(result.optString("msg"))) {
                            DialogUtils.showToast(ConfirmUnregisterActivity.this, result.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(ConfirmUnregisterActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam("user_phone", UserInfo.getInstance().sessionKey)).toString(), true);
    }

    /**
     * @description: 开始倒计时
     * @params: []
     * @return: void
     */
    private void startTimer() {
        // Cancels any running countdown first, so a second successful send restarts at 60 instead
        // of two tasks decrementing the same counter.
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
        // No initial delay and a 1000 ms period: the first run shows 59S at once, run n shows
        // 60-n, and the 60th run, 59 seconds in, reaches 0 and sends the finish message.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * @description: 停止倒计时
     * @params: []
     * @return: void
     */
    private void stopTimer() {
        // Each field is nulled after cancel, so a later call, as the finish message and onDestroy
        // may both make, does nothing.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void onDestroy() {
        // Cancel the timer before draining the queue; the other order would let the task post
        // messages after removeCallbacksAndMessages, reaching views of a destroyed page.
        stopTimer();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
