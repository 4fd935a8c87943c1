/*
 * Shows a single switch for blood sugar alerts. On creation it loads the current setting from the
 * server, and the switch is enabled only when a reply with success true arrives. On back it sends
 * the toggle request only if the switch now differs from the loaded state, then leaves without
 * waiting for the reply.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiUrls;

// 血糖异常提醒页
public class BloodAlertActivity extends BaseActivity {

    // 开关
    private Switch swRemind;
    /**
     * The server state from the last successful load. It stays false if loading fails; the switch
     * then stays disabled, so nothing differs on back and no request is sent.
     */
    private boolean isOpen;

    private void initView() {
        setContentView(R.layout.activity_blood_alert);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        swRemind = (Switch) findViewById(R.id.swBloodRemind);
        // The switch stays disabled until the current state is known.
        swRemind.setEnabled(false);
        // Changes are not sent here; onBackPressed compares the final switch position once.
        swRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        ApiClient.send(ApiUrls.bloodNoticeStatusUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String message) {
                try {
                    JSONObject json = new LenientJsonObject(message);
                    // If success is false or the JSON fails to parse, the switch stays disabled
                    // and unchecked.
                    if (json.optBoolean("success")) {
                        isOpen = json.optBoolean("data");
                        swRemind.setChecked(isOpen);
                        swRemind.setEnabled(true);
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {

            }
        }, new RequestParams().toString(), true);
    }

    @Override
    public void onBackPressed() {
        // The request carries only empty RequestParams, not the switch value. The reply is parsed
        // but its result is ignored.
        if (isOpen != swRemind.isChecked()) {
            ApiClient.send(ApiUrls.bloodNoticeToggleUrl, new MainLooperHandler() {
                @Override
                public void onSuccess(String message) {
                    try {
                        new LenientJsonObject(message).optBoolean("success");
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                }
            }, new RequestParams().toString(), true);
        }
        // Called right away, so the screen closes before the toggle reply arrives and a failure is
        // not shown.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
}
