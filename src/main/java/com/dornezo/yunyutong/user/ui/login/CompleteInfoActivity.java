/*
 * Shows a form in one of three modes and saves it. When INTENT_IS_ADD_BABY is set the baby form is
 * checked locally and the BabyInfo is returned as the activity result with no network call.
 * Otherwise UserInfo.sortOrder picks the mode: 1 sends due date, real name and user birthday to
 * the pregnancy endpoint; any other value sends baby birthday, name and gender to the born-baby
 * endpoint. Date pickers store chosen times in the temp fields that onSave reads, and a server
 * success runs onSaveSuccess, which copies set values into the shared UserInfo and finishes with
 * RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.net.HttpParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.user.BabyInfo;
import app.user.UserInfo;

import api.ApiUrls;

import util.DateUtils;

public class CompleteInfoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layoutBabyInfo;
    private LinearLayout layoutUserInfo;
    private TextView tvBabyBirth;
    private TextView tvUserBirth;
    private TextView tvDueDate;
    private EditText etBabyNickName;
    private EditText etRealName;
    private RadioButton rbGenderBoy;
    private RadioButton rbGenderGirl;

    /**
     * Picked dates in milliseconds; 0 means none was picked, which onSave uses to leave a
     * parameter out or to reject the baby form.
     */
    private long tempBabyBirth;
    private long tempUserBirth;
    private long tempDueDate;
    /**
     * Shared UserInfo instance; its sortOrder picks the mode here and in onSave, and onSaveSuccess
     * writes into it.
     */
    private UserInfo userInfo;
    /**
     * Comes from the intent when editing a baby, otherwise null until onSave creates one.
     */
    private BabyInfo babyInfo;

    public static final String INTENT_IS_ADD_BABY = "intent_is_add_baby";
    public static final String INTENT_BABY_INFO = "intent_baby_info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = UserInfo.getInstance();
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_complete_info);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layoutBabyInfo = findViewById(R.id.layoutBabyInfo);
        layoutUserInfo = findViewById(R.id.layoutUserInfo);
        etBabyNickName = findViewById(R.id.etBabyNickname);
        etRealName = findViewById(R.id.etRealName);
        tvBabyBirth = findViewById(R.id.tvBabyBirth);
        tvDueDate = findViewById(R.id.tvDueDate);
        tvUserBirth = findViewById(R.id.tvUserBirth);
        rbGenderBoy = findViewById(R.id.rbGenderBoy);
        rbGenderGirl = findViewById(R.id.rbGenderGirl);

        tvBabyBirth.setOnClickListener(this);
        tvDueDate.setOnClickListener(this);
        tvUserBirth.setOnClickListener(this);
        findViewById(R.id.tvSave).setOnClickListener(this);
        UserInfo userInfo = UserInfo.getInstance();
        // The branch order matches onSave, so the layout shown always matches the request onSave
        // makes.
        if (getIntent().getBooleanExtra(INTENT_IS_ADD_BABY, false)) {
            findViewById(R.id.tvTips).setVisibility(View.GONE);
            // Checks "boy" as the default; RadioButton.toggle only checks a button, so it never
            // clears a selection.
            rbGenderBoy.toggle();
            titleBar.setTitleText(getString(R.string.edit_title));
            layoutUserInfo.setVisibility(View.GONE);
            layoutBabyInfo.setVisibility(View.VISIBLE);
            babyInfo = getIntent().getParcelableExtra(INTENT_BABY_INFO);
            if (babyInfo != null) {
                etBabyNickName.setText(babyInfo.name);
                // Gender 0 means boy and any other value girl, the same encoding onSave writes
                // back.
                if (babyInfo.gender == 0) {
                    rbGenderBoy.toggle();
                } else {
                    rbGenderGirl.toggle();
                }
                // Seeding tempBabyBirth lets an edited baby pass onSave's zero check without
                // picking the date again.
                tempBabyBirth = babyInfo.birthday;
                tvBabyBirth.setText(DateUtils.formatDateTime(tempBabyBirth, "yyyy-MM-dd"));
            }
        } else if (userInfo.sortOrder == 1) {
            titleBar.setTitleText(getString(R.string.complete_user_info));
            layoutUserInfo.setVisibility(View.VISIBLE);
            layoutBabyInfo.setVisibility(View.GONE);
        } else {
            rbGenderBoy.toggle();
            titleBar.setTitleText(getString(R.string.complete_baby_info));
            layoutUserInfo.setVisibility(View.GONE);
            layoutBabyInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true opens an empty baby form; false lets UserInfo.sortOrder choose between the two
     * server-backed forms.
     */
    public static void launch(Activity activity, boolean isAddBaby, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_IS_ADD_BABY, isAddBaby);
        launch(activity, intent, CompleteInfoActivity.class, requestCode);
    }

    /**
     * Editing an existing baby always uses add-baby mode, with the form filled from info.
     */
    public static void launch(Activity activity, BabyInfo info, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_BABY_INFO, info);
        intent.putExtra(INTENT_IS_ADD_BABY, true);
        launch(activity, intent, CompleteInfoActivity.class, requestCode);
    }

    private void onSave() {
        // Name is checked before birthday, and the first missing one shows its toast and stops the
        // save.
        if (getIntent().getBooleanExtra(INTENT_IS_ADD_BABY, false)) {
            if (babyInfo == null) {
                babyInfo = new BabyInfo();
            }
            if (TextUtils.isEmpty(etBabyNickName.getText().toString())) {
                DialogUtils.showToast(this, R.string.baby_nickname_hint, Toast.LENGTH_SHORT);
                return;
            }
            if (tempBabyBirth == 0) {
                DialogUtils.showToast(this, R.string.select_baby_birth, Toast.LENGTH_SHORT);
                return;
            }
            babyInfo.name = etBabyNickName.getText().toString();
            babyInfo.birthday = tempBabyBirth;
            babyInfo.gender = rbGenderBoy.isChecked() ? 0 : 1;
            Intent intent = new Intent();
            intent.putExtra(INTENT_BABY_INFO, babyInfo);
            // The caller receives the filled BabyInfo under INTENT_BABY_INFO; nothing is sent to
            // the server in this mode.
            setResult(RESULT_OK, intent);
            finish();
        } else if (userInfo.sortOrder == 1) {
            // Only the fields the user set are sent, as decimal strings of milliseconds for dates;
            // if only a due date was picked the list holds just expected_date.
            ArrayList<HttpParam> list = new ArrayList<>();
            if (tempDueDate != 0) {
                list.add(new HttpParam("expected_date", "" + tempDueDate));
            }
            if (!TextUtils.isEmpty(etRealName.getText().toString())) {
                list.add(new HttpParam("real_name", etRealName.getText().toString()));
            }
            if (tempUserBirth != 0) {
                list.add(new HttpParam("birthday", "" + tempUserBirth));
            }
            ApiClient.send(ApiUrls.completePregnantingUrl, new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    try {
                        JSONObject object = new LenientJsonObject(t);
                        // On failure the server's msg is shown only when it is not empty;
                        // otherwise nothing is shown and the form stays open.
                        if (object.optBoolean("success")) {
                            onSaveSuccess();
                        } else {
                            if (!TextUtils.isEmpty(object.optString("msg"))) {
                                DialogUtils.showToast(CompleteInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (JSONException e) {
                        DialogUtils.showToast(CompleteInfoActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {
                    DialogUtils.showToast(CompleteInfoActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }, new RequestParams(list).toString(), true);
        } else {
            ArrayList<HttpParam> list = new ArrayList<>();
            if (tempBabyBirth != 0) {
                list.add(new HttpParam("baby_birthday", "" + tempBabyBirth));
            }
            if (!TextUtils.isEmpty(etBabyNickName.getText().toString())) {
                list.add(new HttpParam("baby_name", etBabyNickName.getText().toString()));
            }
            // Gender is always sent, because initView checks "boy" by default in this mode.
            list.add(new HttpParam("gender", rbGenderBoy.isChecked() ? "0" : "1"));
            ApiClient.send(ApiUrls.completeBabyBirthedUrl, new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    try {
                        JSONObject object = new LenientJsonObject(t);
                        if (object.optBoolean("success")) {
                            onSaveSuccess();
                        } else {
                            if (!TextUtils.isEmpty(object.optString("msg"))) {
                                DialogUtils.showToast(CompleteInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (JSONException e) {
                        DialogUtils.showToast(CompleteInfoActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {
                    DialogUtils.showToast(CompleteInfoActivity.this, 0, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }, new RequestParams(list).toString(), true);
        }
    }

    /**
     * Leaves at once if the views are not bound; otherwise copies each value into the shared
     * UserInfo only when it was set, so fields left blank keep their old values.
     */
    private void onSaveSuccess() {
        if (rbGenderBoy == null) {
            return;
        }
        ArrayList<BabyInfo> list = new ArrayList<>();
        if (tempDueDate != 0) {
            userInfo.updateTime = tempDueDate;
        }
        int babyBirth = tempBabyBirth < 0 ? -1 : tempBabyBirth == 0 ? 0 : 1;
        if (tempUserBirth != 0) {
            userInfo.createTime = tempUserBirth;
        }
        if (!TextUtils.isEmpty(etBabyNickName.getText().toString())) {
            etBabyNickName.getText().toString();
        }
        if (!TextUtils.isEmpty(etRealName.getText().toString())) {
            userInfo.avatar = etRealName.getText().toString();
        }
        rbGenderBoy.isChecked();
        // Unlike the add-baby path, this result carries no data; the caller reads the updated
        // values from UserInfo.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; each date picker writes only its own temp field and
        // label.
        int i = v.getId();
        if (i == R.id.tvBabyBirth) {
            // The picker opens at tempBabyBirth; while editing, the pick also goes straight into
            // babyInfo.birthday.
            new DatePickerDialog(this, new DatePickerDialog.OnSelectListener() {
                @Override
                public void onSelect(long timeMilliSecond) {
                    tempBabyBirth = timeMilliSecond;
                    if (babyInfo != null) {
                        babyInfo.birthday = timeMilliSecond;
                    }
                    tvBabyBirth.setText(DateUtils.formatDateTime(timeMilliSecond, "yyyy-MM-dd"));
                }
            }, getString(R.string.select_birth_date), tempBabyBirth).show();

        } else if (i == R.id.tvDueDate) {
            // The picker starts at the chosen due date, or at now if none was chosen yet.
            // tempDueDate changes only when a date is chosen.
            long initialDueDate = tempDueDate != 0 ? tempDueDate : System.currentTimeMillis();
            new DatePickerDialog(this, new DatePickerDialog.OnSelectListener() {
                @Override
                public void onSelect(long timeMilliSecond) {
                    tempDueDate = timeMilliSecond;
                    tvDueDate.setText(DateUtils.formatDateTime(timeMilliSecond, "yyyy-MM-dd"));
                }
            }, getString(R.string.select_due_date), initialDueDate, true).show();

        } else if (i == R.id.tvUserBirth) {
            // The picker opens at tempUserBirth, which stays 0 until the user picks a date.
            new DatePickerDialog(this, new DatePickerDialog.OnSelectListener() {
                @Override
                public void onSelect(long timeMilliSecond) {
                    tempUserBirth = timeMilliSecond;
                    tvUserBirth.setText(DateUtils.formatDateTime(timeMilliSecond, "yyyy-MM-dd"));
                }
            }, getString(R.string.select_birth_date), tempUserBirth).show();

        } else if (i == R.id.tvSave) {
            onSave();
        }
    }
}
