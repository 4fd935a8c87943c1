/*
 * Changes the account password in one of three modes held in modifyWay: a verification code sent
 * to the stored sessionKey, the old password, or, for a forgotten password, a code sent to a
 * number the user types. switchWay sets which inputs show and clears them, and the change-way
 * label flips between the first two modes. Sending a code disables the send label and runs a
 * 60-second Timer whose ticks reach a main-thread Handler that rewrites the label. Submitting
 * encrypts the passwords with PasswordUtils and posts them to the forget or update URL by mode,
 * closing the page on success.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExtEditText;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import crypto.PasswordUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @introduction: 修改密码
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mode values read from the intent; switchWay gives any other value the forget layout while
     * modify sends it like MODIFY_BY_PASSWORD, so only these three are handled alike in both
     * places.
     */
    public static final int MODIFY_BY_VERIFICATION = 0;
    public static final int MODIFY_BY_PASSWORD = 1;
    public static final int MODIFY_BY_FORGET = 2;

    /**
     * Intent extra key for the mode; launch writes it and onCreate reads it.
     */
    public static final String INTENT_MODIFY_WAY = "intent_modify_way";

    /**
     * Current mode, changed after onCreate only by switchWay, so the visible inputs and the
     * request modify builds stay in step.
     */
    private int modifyWay;

    private EditText etPhoneNum;
    private ConstraintLayout layoutVerification;
    private TextView tvLoginNum;
    private EditText etVerification;
    private EditText etOldPassword;
    private ExtEditText etNewPassword;
    private ExtEditText etConfirmPassword;
    private TextView tvChangeWay;
    private TextView tvSendVerification;
    private TextView tvComplete;

    private final int MSG_COUNT_DOWN = 101;
    private final int MSG_COUNT_DOWN_FINISH = 102;
    /**
     * Seconds left: set to 60 in startTimer, decremented on the Timer thread and read by the
     * handler on the main thread.
     */
    private int countDown;

    /**
     * Created together in startTimer and nulled together in stopTimer; null means no countdown
     * runs.
     */
    private TimerTask timerTask;
    private Timer timer;

    /**
     * Built on the main thread, so this Handler runs there; the Timer task never touches views
     * itself and only sends MSG_COUNT_DOWN or MSG_COUNT_DOWN_FINISH here.
     */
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
        setContentView(R.layout.activity_modify_password);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        etPhoneNum = findViewById(R.id.etPhoneNum);
        layoutVerification = findViewById(R.id.layoutVerification);
        tvLoginNum = findViewById(R.id.tvLoginNum);
        etVerification = findViewById(R.id.etVerification);
        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        tvChangeWay = findViewById(R.id.tvChangeWay);
        tvSendVerification = findViewById(R.id.tvSendVerification);
        tvComplete = findViewById(R.id.tvComplete);

        // A 0 spec is MeasureSpec.UNSPECIFIED, so the label is measured at its natural size for
        // its current text; fixing that width keeps it from resizing when the countdown writes
        // shorter text such as 59S.
        tvSendVerification.measure(0, 0);
        tvSendVerification.getLayoutParams().width = tvSendVerification.getMeasuredWidth();

        // The sessionKey value is shown masked here and is sent as user_phone when a code is
        // requested outside forget mode.
        String phoneNum = UserInfo.getInstance().sessionKey;
        if (!TextUtils.isEmpty(phoneNum)) {
            tvLoginNum.append(AppUtils.maskMiddle(phoneNum));
        }

        tvChangeWay.setOnClickListener(this);
        tvSendVerification.setOnClickListener(this);
        tvComplete.setOnClickListener(this);

        etNewPassword.setOnDrawableClickListener(new ExtEditText.OnDrawableClickListener() {
            @Override
            public void onClick(int position) {
                // 2: the right-hand drawable toggles password visibility
                if (position == 2) {
                    // A HideReturnsTransformationMethod means the text is shown, so this branch
                    // masks it and sets the hide icon, while the else branch unmasks it and sets
                    // the show icon; passing 0 for the other sides leaves only the right drawable.
                    if (etNewPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
                        etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        etNewPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_password_hide, 0);
                    } else {
                        etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        etNewPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_password_show, 0);
                    }
                }
            }
        });

        etConfirmPassword.setOnDrawableClickListener(new ExtEditText.OnDrawableClickListener() {
            @Override
            public void onClick(int position) {
                // Unlike the new-password listener this one ignores position, so a click on any
                // compound drawable of the field toggles masking.
                if (etConfirmPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
                    etConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_password_hide, 0);
                } else {
                    etConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_password_show, 0);
                }
            }
        });

        // Must follow all the findViewById calls above, since switchWay sets visibility on those
        // views; it applies the mode read in onCreate.
        switchWay(modifyWay);
    }

    /**
     * @description: 启动
     * @params: [context, modifyWay]
     * @return: void
     */
    public static void launch(Context context, int modifyWay) {
        // onCreate reads this extra back, falling back to MODIFY_BY_VERIFICATION when a caller
        // starts the activity without it.
        Intent intent = new Intent();
        intent.putExtra(INTENT_MODIFY_WAY, modifyWay);
        BaseActivity.launch(context, intent, ModifyPasswordActivity.class);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tvChangeWay) {
            // Any mode other than verification flips to verification; in forget mode switchWay
            // makes this label INVISIBLE, and an invisible view gets no touch events.
            if (modifyWay == MODIFY_BY_VERIFICATION) {
                switchWay(MODIFY_BY_PASSWORD);
            } else {
                switchWay(MODIFY_BY_VERIFICATION);
            }
        } else if (id == R.id.tvSendVerification) {
            // Forget mode sends the code to the typed number; the other modes use the stored
            // sessionKey.
            if (modifyWay == MODIFY_BY_FORGET) {
                sendVerification(etPhoneNum.getText().toString());
            } else {
                sendVerification(UserInfo.getInstance().sessionKey);
            }
        } else if (id == R.id.tvComplete) {
            modify();
        }
    }

    /**
     * @description: 修改
     * @params: []
     * @return: void
     */
    private void modify() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        String url;
        HttpParam[] httpParams;
        boolean validate;
        // Both code-based modes use the forget URL with validate false; only the old-password mode
        // uses the update URL with validate true.
        if (modifyWay == MODIFY_BY_FORGET || modifyWay == MODIFY_BY_VERIFICATION) {
            validate = false;
            url = ApiUrls.passwordForgetUrl;
            UserInfo userInfo = UserInfo.getInstance();
            String sessionKey = userInfo.sessionKey;
            // A non-empty sessionKey wins over the typed number even in forget mode; the typed
            // number is used only when sessionKey is empty or null.
            String phoneNum = TextUtils.isEmpty(sessionKey) ? etPhoneNum.getText().toString() : sessionKey;
            // Each password is passed through PasswordUtils.encrypt before sending; the code and
            // phone number are sent as typed.
            httpParams = new HttpParam[]{new HttpParam("mobile_code", etVerification.getText().toString()),
                    new HttpParam("new_password", PasswordUtils.encrypt(etNewPassword.getText().toString())),
                    new HttpParam("new_password_confirm", PasswordUtils.encrypt(etConfirmPassword.getText().toString())),
                    new HttpParam("user_phone", phoneNum)};
        } else {
            validate = true;
            url = ApiUrls.passwordUpdateUrl;
            httpParams = new HttpParam[]{new HttpParam("old_password", PasswordUtils.encrypt(etOldPassword.getText().toString())),
                    new HttpParam("new_password", PasswordUtils.encrypt(etNewPassword.getText().toString())),
                    new HttpParam("new_password_confirm", PasswordUtils.encrypt(etConfirmPassword.getText().toString()))};
        }

        ApiClient.send(url, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String msg) {
                DialogUtils.showToast(ModifyPasswordActivity.this, 0, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new LenientJsonObject(response);
                    // On success the page closes without setting a result; a failure with an empty
                    // msg shows no toast, and the finally block closes the dialog on every
                    // onSuccess path.
                    if (result.optBoolean("success")) {
                        DialogUtils.showToast(ModifyPasswordActivity.this, 0, R.string.modify_password_success, Toast.LENGTH_SHORT);
                        finish();
                    } else {
                        if (!TextUtils.isEmpty(result.optString("msg"))) {
                            DialogUtils.showToast(ModifyPasswordActivity.this, "", result.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(ModifyPasswordActivity.this, 0, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(httpParams).toString(), validate);
    }

    /**
     * @description: 发送验证码
     * @params: [phoneNum]
     * @return: void
     */
    private void sendVerification(String phoneNum) {
        // Unlike modify, this request opens no loading dialog, so neither callback closes one; a
        // failed send only shows the send_fail toast.
        ApiClient.send(ApiUrls.validateCodeSendUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String msg) {
                DialogUtils.showToast(ModifyPasswordActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // If the label field is null the response is dropped and no timer starts.
                    if (tvSendVerification == null) {
                        return;
                    }
                    JSONObject result = new LenientJsonObject(response);
                    if (result.optBoolean("success")) {
                        // Blocks further sends until the finish message makes the label clickable
                        // again.
                        tvSendVerification.setClickable(false);
                        startTimer();
                    } else {
                        if (!TextUtils.isEmpty(result.optString("msg"))) {
                            DialogUtils.showToast(ModifyPasswordActivity.this, result.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(ModifyPasswordActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
                }
            }
        }, new RequestParams(new HttpParam("user_phone", phoneNum)).toString(), false);
    }

    /**
     * @description: 开始倒计时
     * @params: []
     * @return: void
     */
    private void startTimer() {
        // Cancels a running countdown first, so a new successful send restarts at 60 rather than
        // adding a second task on the same counter.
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
        // Starts at once and repeats every 1000 ms: the first run shows 59S, run n shows 60-n, and
        // the 60th run, 59 seconds in, brings countDown to 0 and sends the finish message.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * @description: 停止倒计时
     * @params: []
     * @return: void
     */
    private void stopTimer() {
        // stopTimer runs from startTimer, the finish message and onDestroy. Setting the fields to null
        // makes a repeat call do nothing.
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
     * @description: 切换修改密码方式
     * @params: modifyWay
     * @return: void
     */
    private void switchWay(int modifyWay) {
        // Set first so onClick and modify see the new mode.
        this.modifyWay = modifyWay;

        if (modifyWay == MODIFY_BY_VERIFICATION) {
            tvLoginNum.setVisibility(View.VISIBLE);
            etPhoneNum.setVisibility(View.GONE);
            tvChangeWay.setVisibility(View.VISIBLE);
            tvChangeWay.setText(getString(R.string.password_modify_password));
            etOldPassword.setVisibility(View.GONE);
            layoutVerification.setVisibility(View.VISIBLE);
        } else if (modifyWay == MODIFY_BY_PASSWORD) {
            tvLoginNum.setVisibility(View.GONE);
            etPhoneNum.setVisibility(View.GONE);
            tvChangeWay.setVisibility(View.VISIBLE);
            tvChangeWay.setText(getString(R.string.verification_modify_password));
            etOldPassword.setVisibility(View.VISIBLE);
            layoutVerification.setVisibility(View.GONE);
        } else {
            // Covers MODIFY_BY_FORGET and any unknown value: the typed phone field shows, and the
            // change-way label keeps its space but is hidden.
            tvLoginNum.setVisibility(View.GONE);
            etPhoneNum.setVisibility(View.VISIBLE);
            tvChangeWay.setVisibility(View.INVISIBLE);
            etOldPassword.setVisibility(View.GONE);
            layoutVerification.setVisibility(View.VISIBLE);
        }

        // Every switch, the first one from initView included, empties the code and password
        // fields; etPhoneNum keeps its text.
        etVerification.getText().clear();
        etOldPassword.getText().clear();
        etNewPassword.getText().clear();
        etConfirmPassword.getText().clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView, whose closing switchWay call applies it.
        modifyWay = getIntent().getIntExtra(INTENT_MODIFY_WAY, MODIFY_BY_VERIFICATION);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the timer before clearing the queue keeps the task from posting after the
        // clear, so handleMessage does not run against a destroyed page.
        stopTimer();
        handler.removeCallbacksAndMessages(null);
    }
}
