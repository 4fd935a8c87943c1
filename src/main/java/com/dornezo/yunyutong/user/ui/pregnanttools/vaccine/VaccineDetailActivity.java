/*
 * Shows one vaccine's full information and lets the user mark it done or undone. onCreate reads
 * the VaccineModel passed by launch, remembers its starting done state, and builds the views from
 * that state. It then requests the full details by id to fill the text fields. The complete button
 * toggles the done state through the server and restyles itself. On back, RESULT_OK is set only if
 * the done state ended different from where it started; the list uses that result to flip its
 * matching item.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.vaccine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class VaccineDetailActivity extends BaseActivity {

    /**
     * Model taken from the intent. Its id keys both requests, and its done flag drives the
     * complete button.
     */
    private VaccineModel mModel;

    private TitleBar titleBar;
    private TextView tvTitle;
    private TextView tvDose;
    private TextView tvInst;
    private TextView tvOwnExpense;
    private TextView tvMust;
    private TextView tvVaccinatorTitle;
    private TextView tvVaccinator;
    private TextView tvDescTitle;
    private TextView tvDesc;
    private TextView tvImmunizationTitle;
    private TextView tvImmunization;
    private TextView tvAttentionTitle;
    private TextView tvAttention;

    /**
     * Complete button: 0.3 alpha with the completed text when the vaccine is done, full alpha with
     * the complete text otherwise.
     */
    private TextView tvComplete;

    /**
     * Done state when the screen opened, compared on back to decide whether to report a change.
     */
    private boolean isDefaultVaccine;

    private void initView() {
        setContentView(R.layout.activity_vaccine_detail);

        titleBar = findViewById(R.id.title_bar);
        tvTitle = findViewById(R.id.tvTitle);
        tvDose = findViewById(R.id.tvDose);
        tvInst = findViewById(R.id.tvInst);
        tvOwnExpense = findViewById(R.id.tvOwnExpense);
        tvMust = findViewById(R.id.tvMust);
        tvVaccinatorTitle = findViewById(R.id.tvVaccinatorTitle);
        tvVaccinator = findViewById(R.id.tvVaccinator);
        tvDescTitle = findViewById(R.id.tvDescTitle);
        tvDesc = findViewById(R.id.tvDesc);
        tvImmunizationTitle = findViewById(R.id.tvImmunizationTitle);
        tvImmunization = findViewById(R.id.tvImmunization);
        tvAttentionTitle = findViewById(R.id.tvAttentionTitle);
        tvAttention = findViewById(R.id.tvAttention);
        tvComplete = findViewById(R.id.tvComplete);

        tvTitle.getPaint().setFakeBoldText(true);
        tvDescTitle.getPaint().setFakeBoldText(true);
        tvVaccinatorTitle.getPaint().setFakeBoldText(true);
        tvImmunizationTitle.getPaint().setFakeBoldText(true);
        tvAttentionTitle.getPaint().setFakeBoldText(true);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The button's first style comes from the passed model. The detail response never touches
        // tvComplete, so only a mark request changes it afterwards.
        if (mModel.isVaccine()) {
            tvComplete.setAlpha(0.3f);
            tvComplete.setText(getString(R.string.completed));
        } else {
            tvComplete.setAlpha(1.0f);
            tvComplete.setText(getString(R.string.complete));
        }

        // Each tap sends a mark request even when the vaccine is already done. On success the
        // state flips back to not done, so the button works as a toggle.
        tvComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestMark();
            }
        });
    }

    /**
     * Puts the model under the model intent key and starts this screen for a result with
     * request_code. The caller's onActivityResult must check that same code.
     */
    public static void launch(Activity activity, VaccineModel model, int request_code) {
        Intent intent = new Intent();
        intent.putExtra(VaccineModel.INTENT_VACCINE_MODEL, model);
        launch(activity, intent, VaccineDetailActivity.class, request_code);
    }


    /**
     * Fetches the full record for the model's id and fills the title bar and text fields. The must
     * tag shows only when is_must is 1, and the own-expense tag only when is_free is not 1.
     */
    private void requestDetail() {
        ApiClient.send(ApiUrls.vaccineUserDetailUrl, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Stops before touching any view once the activity is finishing.
                if (isFinishing()) return;

                try {
                    JSONObject json = new LenientJsonObject(result);

                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");

                        if (data != null) {
                            titleBar.setTitleText(data.optString("title"));
                            tvTitle.setText(data.optString("title"));
                            tvDose.setText(data.optString("dose_desc"));
                            tvInst.setText(data.optString("introduction"));
                            tvMust.setVisibility(data.optInt("is_must") == 1 ? View.VISIBLE : View.GONE);
                            tvOwnExpense.setVisibility(data.optInt("is_free") == 1 ? View.GONE : View.VISIBLE);
                            tvVaccinator.setText(data.optString("inoculation_target_time"));
                            tvDesc.setText(data.optString("description"));
                            tvImmunization.setText(data.optString("immune_program"));
                            tvAttention.setText(data.optString("note"));
                        }
                    } else {
                        // The server's error text is preferred; an empty or missing msg falls back
                        // to the timeout string.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(VaccineDetailActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(VaccineDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(VaccineDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                if (isFinishing()) return;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(VaccineDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(mModel.getId(), true).toString(), true);
    }

    /**
     * Same toggle as the list's mark request. On success mModel's flag inverts and the button
     * restyles to match, so onBackPressed can compare it against isDefaultVaccine.
     */
    private void requestMark() {
        DialogUtils.showLoadingDialog(VaccineDetailActivity.this, R.string.waiting);

        ApiClient.send(ApiUrls.vaccineMarkDoneUrl, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new LenientJsonObject(result);

                    if (json.optBoolean("success")) {
                        mModel.setVaccine(!mModel.isVaccine());
                        if (mModel.isVaccine()) {
                            tvComplete.setAlpha(0.3f);
                            tvComplete.setText(getString(R.string.completed));
                        } else {
                            tvComplete.setAlpha(1.0f);
                            tvComplete.setText(getString(R.string.complete));
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(VaccineDetailActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(VaccineDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(VaccineDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(VaccineDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(mModel.getId(), true).toString(), true);
    }

    @Override
    public void onBackPressed() {
        // tell the list to refresh this item only if its state changed here
        if (isDefaultVaccine != mModel.isVaccine()) {
            setResult(RESULT_OK);
        }
        // The result has to be set before super.onBackPressed finishes the activity, or the list
        // would not receive it.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry the model, because initView and both requests read mModel
        // directly.
        mModel = (VaccineModel) getIntent().getParcelableExtra(VaccineModel.INTENT_VACCINE_MODEL);
        // Captured before any toggle so onBackPressed can detect a net change.
        isDefaultVaccine = mModel.isVaccine();
        // initView needs mModel to be set, and requestDetail's callback fills the views that
        // initView finds.
        initView();
        requestDetail();
    }
}
