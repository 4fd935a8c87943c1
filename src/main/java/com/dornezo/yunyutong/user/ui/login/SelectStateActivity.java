/*
 * Lets the user pick one of three states after login, and blocks back navigation until a choice
 * completes. Each choice first writes sortOrder (0, 1 or 2) into the shared UserInfo and saves it.
 * The first choice completes through a server call. The other two open CompleteInfoActivity and
 * complete only when it returns RESULT_OK. Completion broadcasts ACTION_SELECT_STATE, which
 * FastLoginAdapter's receiver uses to close the login page, then finishes with RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;

import api.ApiUrls;
import app.db.UserDao;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectStateActivity extends BaseActivity {

    private RadioGroup rgState;
    /**
     * onActivityResult matches this code to recognise the result from CompleteInfoActivity.
     */
    private final int REQUEST_CODE_COMPLETE_INFO = 601;
    /**
     * Action sent by onBack; FastLoginAdapter's receiver registers for it.
     */
    public static String ACTION_SELECT_STATE = "com.dornezo.yunyutong.user.ACTION_SELECT_STATE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_select_state);
        rgState = (RadioGroup) findViewById(R.id.rgGestationState);
        findViewById(R.id.rbStatePrepare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The choice is saved locally before the request, so it stays stored even if the
                // request fails.
                UserInfo.getInstance().sortOrder = 0;
                UserDao.getInstance().saveUser(UserInfo.getInstance());
                ApiClient.send(ApiUrls.completePrepareUrl, new MainLooperHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject jResult = new LenientJsonObject(content);
                            boolean success = jResult.optBoolean("success");
                            // Only success true completes the screen. Otherwise the server msg is
                            // shown and the user stays here to choose again.
                            if (success) {
                                onBack();
                            } else {
                                if (!TextUtils.isEmpty(jResult.optString("msg"))) {
                                    DialogUtils.showToast(SelectStateActivity.this, jResult.optString("msg"), Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(SelectStateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                        DialogUtils.showToast(SelectStateActivity.this, 0, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }, new RequestParams().toString(), true);
            }
        });

        findViewById(R.id.rbStatePregnancy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pregnancy and birth open CompleteInfoActivity for a result instead of calling
                // the server.
                UserInfo.getInstance().sortOrder = 1;
                UserDao.getInstance().saveUser(UserInfo.getInstance());
                BaseActivity.launch(SelectStateActivity.this, CompleteInfoActivity.class, REQUEST_CODE_COMPLETE_INFO);
            }
        });

        findViewById(R.id.rbStateBirth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo.getInstance().sortOrder = 2;
                UserDao.getInstance().saveUser(UserInfo.getInstance());
                BaseActivity.launch(SelectStateActivity.this, CompleteInfoActivity.class, REQUEST_CODE_COMPLETE_INFO);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK return completes the screen. Any other result leaves the user here to
        // choose again.
        if (requestCode == REQUEST_CODE_COMPLETE_INFO && resultCode == RESULT_OK) {
            onBack();
        }
    }

    /**
     * Back is ignored, so the screen can only be left through onBack.
     */
    @Override
    public void onBackPressed() {
        // 禁止返回事件
    }

    /**
     * The broadcast is sent before finishing, so the login page's receiver closes that page.
     * RESULT_OK is set for any caller that started this screen for a result.
     */
    private void onBack() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SELECT_STATE);
        sendBroadcast(intent);
        setResult(RESULT_OK);
        finish();
    }
}
