/*
 * Edits one profile text field, either the nickname or the real name, chosen by the action extra.
 * launch packs the action and current value into the intent, and onCreate reads the action before
 * initView sets the title, hint and starting text from it. Tapping save checks the input and posts
 * one named parameter to the user-info update endpoint. Only a response with success true updates
 * the cached UserInfo, sets RESULT_OK and closes the screen.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import app.user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileChangeActivity extends BaseActivity {
    /**
     * Extra keys written by launch and read in initView and onCreate, so both sides must use these
     * same constants.
     */
    public static final String EXTRA_PROFILE_VALUE = "extra_profile_value";
    public static final String EXTRA_PROFILE_ACTION = "extra_profile_action";

    /**
     * Action codes carried in EXTRA_PROFILE_ACTION, so ACTION_TRUE_NAME is 2. Any other value,
     * including the 0 onCreate falls back to, matches no case in initView or save. The screen then
     * shows no title or hint, and save sends nothing.
     */
    public static final int ACTION_NICKNAME = 1;
    public static final int ACTION_TRUE_NAME = ACTION_NICKNAME + 1;

    private EditText etContent;
    private TitleBar titleBar;

    /**
     * Set once in onCreate before initView runs; initView, save and the response handler all
     * switch on it.
     */
    private int mAction;

    /**
     * Binds the views and fills them for the current action. The prefilled text is whatever value
     * was passed to launch, and it may be null.
     */
    private void initView() {
        String value = getIntent().getStringExtra(EXTRA_PROFILE_VALUE);

        etContent = (EditText) findViewById(R.id.et_content);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        switch (mAction) {
            case ACTION_NICKNAME:
                titleBar.setTitleText(getString(R.string.edit_nickname));
                etContent.setText(value);
                etContent.setHint(getString(R.string.edit_nickname_hint));
                etContent.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case ACTION_TRUE_NAME:
                titleBar.setTitleText(getString(R.string.edit_real_name));
                etContent.setText(value);
                etContent.setHint(getString(R.string.edit_real_name_hint));
                etContent.setInputType(InputType.TYPE_CLASS_TEXT);
                break;

            default:
                break;
        }
    }

    /**
     * Starts this screen for a result through BaseActivity.launch, so the caller gets RESULT_OK
     * back after a successful save.
     */
    public static void launch(Activity activity, int action, String value,
                              int requestCode) {
        Intent intent = new Intent(activity, ProfileChangeActivity.class);
        intent.putExtra(EXTRA_PROFILE_ACTION, action);
        intent.putExtra(EXTRA_PROFILE_VALUE, value);
        launch(activity, intent, ProfileChangeActivity.class, requestCode);
    }

    /**
     * Empty input is rejected by toasting the field's hint, which initView set to the prompt for
     * the current action. With no hint, as for an unknown action, it returns silently. Otherwise
     * the text is sent under the server field name for the action.
     */
    private void save() {
        String value = etContent.getText().toString();
        if (TextUtils.isEmpty(value)) {
            if (!TextUtils.isEmpty(etContent.getHint())) {
                DialogUtils.showToast(this, etContent.getHint().toString(),
                        Toast.LENGTH_SHORT);
            }
            return;
        }
        switch (mAction) {
            case ACTION_NICKNAME:
                updateUserInfo(new HttpParam("user_nick", etContent.getText().toString()));
                break;
            case ACTION_TRUE_NAME:
                updateUserInfo(new HttpParam("real_name", etContent.getText().toString()));
                break;

            default:
                break;
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_PROFILE_ACTION, mAction);
        intent.putExtra(EXTRA_PROFILE_VALUE, value);
    }

    /**
     * Shows a blocking loading dialog, then posts the single pair as the request body. The dialog
     * is cancelled on every path: in finally after parsing, or directly in onFailure.
     */
    private void updateUserInfo(final HttpParam pair) {
        DialogUtils.showLoadingDialog(ProfileChangeActivity.this, R.string.waiting);

        ApiClient.send(ApiUrls.userInfoUpdateUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    // Only success true counts. A false or missing flag toasts the server's msg if
                    // there is one, and otherwise leaves the screen open with no message.
                    if (response.optBoolean("success")) {
                        switch (mAction) {
                            case ACTION_NICKNAME:
                                UserInfo.getInstance().email = pair.getValue();
                                break;
                            case ACTION_TRUE_NAME:
                                UserInfo.getInstance().avatar = pair.getValue();
                                break;

                            default:
                                break;
                        }
                        // The caller gets only the result code, with no data intent, so it must
                        // reread UserInfo to see the change.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        if (!TextUtils.isEmpty(response.optString("msg"))) {
                            DialogUtils.showToast(ProfileChangeActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    // A body that cannot be parsed as JSON is reported with the same time-out text
                    // as a network failure.
                    DialogUtils.showToast(ProfileChangeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(ProfileChangeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(pair).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_change);

        // Falls back to 0 when the extra is absent; it must be read before initView, which
        // switches on it.
        mAction = getIntent().getIntExtra(EXTRA_PROFILE_ACTION, 0);
        initView();
    }
}
