/*
 * Shows the current detect settings passed in as intent extras and sends the chosen ones to the
 * server when the user saves. The check boxes are set directly, while addOptions builds the radio
 * options and checks the value that was passed in. saveSetting reads the choices back with
 * checkedValue, falling back to the incoming extra, and posts them. The activity finishes with
 * RESULT_OK and the same extra keys only when the server reports success; otherwise a toast is
 * shown and the screen stays open.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detect settings of the monitor screen: alarm sound, contraction curve, contraction reset value
 * and detect time. They are saved as the user's monitor setting (the fields MonitorActivity reads
 * from monitorUserSettingUrl) and returned with RESULT_OK under the extras MonitorActivity passed.
 */
public class DetectSettingActivity extends BaseActivity {
    // The reset values MonitorActivity can send to the device
    private static final int[] CONT_RESET_VALUES = {0, 10, 15, 20};
    /**
     * Detect times in minutes, shown through R.string.minute_value.
     */
    private static final int[] DETECT_TIMES = {20, 30, 40, 60};

    private CheckBox cbAlert;
    private CheckBox cbContCurve;
    private RadioGroup rgContReset;
    private RadioGroup rgDetectTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_setting);
        TitleBar titleBar = findViewById(R.id.title_bar);
        // Leaving by the title bar sets no result, so the caller gets RESULT_CANCELED.
        titleBar.setLeftClickListener(view -> finish());
        cbAlert = findViewById(R.id.cbAlert);
        cbContCurve = findViewById(R.id.cbContCurve);
        rgContReset = findViewById(R.id.rgContReset);
        rgDetectTime = findViewById(R.id.rgDetectTime);
        Intent intent = getIntent();
        // Missing extras default to alert and curve on, reset value 0 and 20 minutes.
        cbAlert.setChecked(intent.getBooleanExtra("intent_is_alert", true));
        cbContCurve.setChecked(intent.getBooleanExtra("intent_cont_curve", true));
        addOptions(rgContReset, CONT_RESET_VALUES, intent.getIntExtra("intent_cont_reset_value", 0), false);
        addOptions(rgDetectTime, DETECT_TIMES, intent.getIntExtra("intent_detect_time", 20), true);
        findViewById(R.id.tvSave).setOnClickListener(view -> saveSetting());
    }

    /**
     * One radio button per value, tagged with it; the current value starts checked.
     */
    private void addOptions(RadioGroup group, int[] values, int current, boolean minutes) {
        for (int value : values) {
            RadioButton button = new RadioButton(this);
            // RadioGroup.check needs an ID, and views created in code have none until one is
            // generated.
            button.setId(View.generateViewId());
            // The tag carries the value that checkedValue reads back.
            button.setTag(value);
            button.setText(minutes ? getString(R.string.minute_value, value) : String.valueOf(value));
            group.addView(button);
            // A value outside the list, such as a detect time of 25, leaves every option
            // unchecked.
            if (value == current) {
                group.check(button.getId());
            }
        }
    }

    /**
     * A current value that is none of the options stays as it is while nothing is checked.
     */
    private int checkedValue(RadioGroup group, int current) {
        // With nothing checked the ID is View.NO_ID, for which findViewById returns null, so the
        // incoming value is kept: 25 stays 25.
        View button = group.findViewById(group.getCheckedRadioButtonId());
        return button == null ? current : (int) button.getTag();
    }

    private void saveSetting() {
        // The fallback re-reads the extra with the same default as onCreate.
        final int contResetValue = checkedValue(rgContReset, getIntent().getIntExtra("intent_cont_reset_value", 0));
        final int detectTime = checkedValue(rgDetectTime, getIntent().getIntExtra("intent_detect_time", 20));
        final boolean isAlert = cbAlert.isChecked();
        final boolean isContCurve = cbContCurve.isChecked();
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        // The switches are sent inverted, 0 when checked and 1 when not, so alert on gives
        // alarm_switch 0; the durations and reset value go as they are.
        ApiClient.send(ApiUrls.monitorSettingSaveUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    // The result uses the same extra keys as the input, so the caller reads the
                    // new values with its own keys.
                    if (json.optBoolean("success")) {
                        Intent data = new Intent();
                        data.putExtra("intent_cont_reset_value", contResetValue);
                        data.putExtra("intent_detect_time", detectTime);
                        data.putExtra("intent_is_alert", isAlert);
                        data.putExtra("intent_cont_curve", isContCurve);
                        setResult(RESULT_OK, data);
                        finish();
                    } else if (!TextUtils.isEmpty(json.optString("msg"))) {
                        DialogUtils.showToast(DetectSettingActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(DetectSettingActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(DetectSettingActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // The dialog is cancelled on every path of onSuccess, including after
                    // finish().
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(DetectSettingActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(
                new HttpParam("alarm_switch", isAlert ? 0 : 1),
                new HttpParam("contraction_curve_switch", isContCurve ? 0 : 1),
                new HttpParam("monitor_duration", detectTime),
                new HttpParam("contraction_reset_value", contResetValue)).toString(), true);
    }
}
