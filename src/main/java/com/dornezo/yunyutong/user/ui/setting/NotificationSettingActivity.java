/*
 * Edits the user's notification switches. onCreate first shows the values cached in the UserInfo
 * singleton, then requestSetting asks the server for the current values and overwrites both the
 * singleton and the check boxes. Leaving with back calls requestUpdate, which posts the check box
 * states. Only when the server reports success does it copy those states into UserInfo and save it
 * through UserDao. The singleton's verified, vip and online fields hold the no-disturb, article
 * and interpretation switches.
 */
package com.dornezo.yunyutong.user.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.db.UserDao;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox cbArticleNotification;
    private CheckBox cbInterpretNotification;
    private CheckBox cbNoDisturbMode;
    private CheckBox cbWxMiniNotification;

    private void initView() {
        setContentView(R.layout.activity_notification_setting);
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cbNoDisturbMode = (CheckBox) findViewById(R.id.cbNoDisturbMode);
        cbArticleNotification = (CheckBox) findViewById(R.id.cbArticleNotification);
        cbInterpretNotification = (CheckBox) findViewById(R.id.cbInterpretNotification);
        cbWxMiniNotification = (CheckBox) findViewById(R.id.cbWxMiniNotification);
        
        // The cached values fill the screen at once, before the query returns; requestSetting may
        // replace them.
        UserInfo userInfo = UserInfo.getInstance();
        cbArticleNotification.setChecked(userInfo.vip);
        cbInterpretNotification.setChecked(userInfo.online);
        cbNoDisturbMode.setChecked(userInfo.verified);
    }

    private void requestSetting(){
        ApiClient.send(ApiUrls.appSettingQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String s) {
                try {
                    // The views are only assigned in initView, so a null field means the layout
                    // was never built and there is nothing to update.
                    if (cbArticleNotification == null) return;
                    JSONObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            UserInfo userInfo = UserInfo.getInstance();
                            userInfo.verified = data.optInt("no_disturb_mode_switch") == 1;
                            userInfo.vip = data.optInt("article_new_msg_notify_switch") == 1;
                            // The interpretation switch is inverted: a server value of 0 means
                            // checked, so 0 gives online true and 1 gives false. The other two
                            // switches use 1 for checked.
                            userInfo.online = data.optInt("doctor_interpret_notify_switch") == 0;
                            cbArticleNotification.setChecked(userInfo.vip);
                            cbInterpretNotification.setChecked(userInfo.online);
                            cbNoDisturbMode.setChecked(userInfo.verified);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                // When the query fails, the current check box states, which came from the cached
                // UserInfo, are pushed to the server instead.
                requestUpdate();
            }
        }, new RequestParams().toString(), true);
    }

    private void requestUpdate() {
        // Parameters are read from the check boxes when the request is built. The interpretation
        // switch is sent inverted to match the query (checked sends 0, unchecked sends 1); the
        // others send 1 for checked.
        ApiClient.send(ApiUrls.appSettingUpdateUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String s) {
                try {
                    if (cbNoDisturbMode == null) return;
                    JSONObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        UserInfo userInfo = UserInfo.getInstance();
                        // UserInfo changes only after the server accepts the update. If the
                        // request fails, the singleton keeps its old values while the boxes show
                        // the new ones.
                        userInfo.verified = cbNoDisturbMode.isChecked();
                        userInfo.vip = cbArticleNotification.isChecked();
                        userInfo.online = cbInterpretNotification.isChecked();
                        UserDao.getInstance().saveUser(userInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
            }
        }, new RequestParams(
                new HttpParam("article_new_msg_notify_switch", cbArticleNotification.isChecked() ? 1 : 0),
                new HttpParam("doctor_interpret_notify_switch", cbInterpretNotification.isChecked() ? 0 : 1),
                new HttpParam("no_disturb_mode_switch", cbNoDisturbMode.isChecked() ? 1 : 0)
        ).toString(), true);
    }

    @Override
    public void onBackPressed() {
        // The update request is built before super finishes the activity, so it captures the check
        // box states the user left on screen.
        requestUpdate();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // initView must run first, because requestSetting's callback and requestUpdate read the
        // check box fields it assigns.
        requestSetting();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

}
