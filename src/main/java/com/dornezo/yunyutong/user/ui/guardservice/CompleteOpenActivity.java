/*
 * Shows the result of opening a service by rendering the DetailRecord passed in the launch intent,
 * then enriching it from the service-detail endpoint. onCreate reads the record, builds the views
 * from it and fires the detail request. The response fills the list of usage rows and may replace
 * the tips, device code and phone line. The record is shared state: the response writes values
 * back into it, and both requests send its title as the request parameter. The confirm button
 * posts an offline confirmation and closes the screen with RESULT_OK on success.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;


import api.ApiUrls;
import app.model.DetailRecord;
import app.model.NamePair;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * 服务开通完成界面
 */
public class CompleteOpenActivity extends BaseActivity {
    private RecyclerView rvServiceData;
    private ServiceDetailDataAdapter detailDataAdapter;
    private TextView tvHospital;
    private TextView tvTips;
    private TextView tvDeviceCode;
    private TextView tvHospitalTel;
    private TextView tvTipsTitle;
    private TextView tvConfirm;
    /**
     * Supplied through the launch intent, and initView and both requests dereference it, so
     * launching without the extra fails in onCreate; fields read from the detail response are
     * written back here.
     */
    private DetailRecord serviceModel;

    /**
     * Starts this screen for a result; the caller gets RESULT_OK only after the confirm request
     * reports success.
     */
    public static void launch(Activity activity, DetailRecord serviceModel, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_service_model", serviceModel);
        BaseActivity.launch(activity, intent, CompleteOpenActivity.class, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initView, which reads the record to fill the header, device code, phone
        // line and tips.
        serviceModel=getIntent().getParcelableExtra("intent_service_model");
        initView();
        requestServiceDetail();
    }

    private void initView() {
        setContentView(R.layout.activity_complete_open);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rvServiceData = findViewById(R.id.tvServiceData);
        tvHospital = findViewById(R.id.tvHospital);
        tvTips = findViewById(R.id.tvTips);
        tvDeviceCode = findViewById(R.id.tvDeviceCode);
        tvHospitalTel = findViewById(R.id.tvHospitalTel);
        tvTipsTitle = findViewById(R.id.tvTipsTitle);
        tvConfirm = findViewById(R.id.tvConfirm);
        detailDataAdapter = new ServiceDetailDataAdapter(this);
        rvServiceData.setAdapter(detailDataAdapter);
        ViewUtils.setupLinearLayoutManager(
                1,
                false,
                rvServiceData);
        tvHospital.setText(serviceModel.hospitalName + getString(R.string.guard_service));
        tvHospital.getPaint().setFakeBoldText(true);

        // The record's url is shown as the device code, and a bluetooth_code in the detail
        // response later overwrites this text.
        if (!AppUtils.isEmptyOrNull(serviceModel.url)) {
            tvDeviceCode.setText(getString(R.string.bluetooth_code) + serviceModel.url);
        }
        // Optional sections start hidden and are revealed only when their data is present, either
        // here or when the detail response arrives.
        tvTips.setVisibility(View.GONE);
        tvHospitalTel.setVisibility(View.GONE);
        tvTipsTitle.setVisibility(View.GONE);
        String hospitalTel = serviceModel.principalTel;
        // The phone line needs both the active flag and a non-empty number.
        if (serviceModel.active && !AppUtils.isEmptyOrNull(hospitalTel)) {
            tvHospitalTel.setVisibility(View.VISIBLE);
            tvHospitalTel.setText(getString(R.string.hospital_tel) + hospitalTel);
        }
        String tips = serviceModel.tip;
        // Tips may contain HTML markup, rendered through Html.fromHtml, and the title line is
        // shown together with the text.
        if (!AppUtils.isEmptyOrNull(tips)) {
            tvTips.setText(Html.fromHtml(tips));
            tvTips.setVisibility(View.VISIBLE);
            tvTipsTitle.setVisibility(View.VISIBLE);
            tvTipsTitle.setText(R.string.tips_);
        }
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is dismissed on network failure and, through the finally
                // block, after every success response whether or not it parses.
                DialogUtils.showLoadingDialog(CompleteOpenActivity.this, R.string.waiting);
                ApiClient.send(ApiUrls.serviceOfflineConfirmUrl, new MainLooperHandler() {
                    @Override
                    public void onFailure(Throwable error, String content) {
                        DialogUtils.showToast(CompleteOpenActivity.this, 0, R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject oldJson = new LenientJsonObject(data);
                            boolean success = oldJson.optBoolean("success");
                            // Only an explicit true success flag closes the screen; a missing flag
                            // reads as false and keeps the user here, with the server's msg shown
                            // if there is one.
                            if (success) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                if (!TextUtils.isEmpty(oldJson.optString("msg"))) {//提示服务端返回的异常内容
                                    DialogUtils.showToast(CompleteOpenActivity.this, oldJson.optString("msg"), Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            // A body that cannot be parsed as JSON is reported with the same
                            // timeout message as a network failure.
                            DialogUtils.showToast(CompleteOpenActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, new RequestParams(serviceModel.title, true).toString(), true);
            }
        });
    }

    /**
     * Network failures and unparsable bodies are ignored without any message, leaving the values
     * from the launch record on screen.
     */
    private void requestServiceDetail() {
        ApiClient.send(ApiUrls.serviceDetailUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject oldJson = new LenientJsonObject(data);
                    boolean success = oldJson.optBoolean("success");
                    if (success) {
                        // Returns early if the views were never bound, so nothing below touches
                        // them.
                        if (null == tvTips) {
                            return;
                        }
                        JSONObject jsonObject = oldJson.optJSONObject("data");
                        if (null != jsonObject) {
                            // Clearing first keeps repeated responses from duplicating rows.
                            detailDataAdapter.clear();
                            // Tips from the launch record take precedence, and the response's tips
                            // are used only when the record had none.
                            if (AppUtils.isEmptyOrNull(serviceModel.tip)) {//未带提示时使用接口返回的提示
                                String tips = jsonObject.optString("tips");
                                if (!AppUtils.isEmptyOrNull(tips)) {
                                    tvTips.setText(Html.fromHtml(tips));
                                    tvTips.setVisibility(View.VISIBLE);
                                    tvTipsTitle.setVisibility(View.VISIBLE);
                                    tvTipsTitle.setText(R.string.tips_);
                                }
                            }

                            if (!AppUtils.isEmptyOrNull(jsonObject.optString("bluetooth_code"))) {//蓝牙码
                                tvDeviceCode.setText(getString(R.string.bluetooth_code) + jsonObject.optString("bluetooth_code"));
                            }
                            // Absent keys fall back to -1, or to 0 for the end time, which the
                            // checks below treat as no value, so no row is added; the record's
                            // height field holds the interpret package count and typeCode holds
                            // the rent days.
                            serviceModel.height = jsonObject.optInt("interpret_pkg_count", -1);
                            serviceModel.typeCode = jsonObject.optInt("rent_days", -1);
                            serviceModel.expireTime = jsonObject.optLong("service_end_time");
                            // A missing switch key reads as 0 and therefore counts as active,
                            // which enables the phone line.
                            serviceModel.active = jsonObject.optInt("fetal_monitor_service_tel_switch") == 0;//0-开启 1-关闭

                            if (serviceModel.active && !AppUtils.isEmptyOrNull(jsonObject.optString("principal_tel"))) {//主任电话
                                tvHospitalTel.setVisibility(View.VISIBLE);
                                tvHospitalTel.setText(getString(R.string.hospital_tel) + jsonObject.optString("principal_tel"));
                            }

                            // For example, rent_days 30 adds a row reading 30天, and even 0 days is
                            // listed because only -1 is skipped.
                            if (serviceModel.typeCode != -1) {
                                detailDataAdapter.add(new NamePair(getString(R.string.use_time), serviceModel.typeCode + "天"));
                            }
                            // The end time is formatted as a yyyy-MM-dd date, and a value of 0 is
                            // skipped.
                            if (serviceModel.expireTime != 0) {
                                detailDataAdapter.add(new NamePair(getString(R.string.reback_date), DateUtils.formatDateTime(serviceModel.expireTime, "yyyy-MM-dd")));
                            }
                            // Only a positive count is listed, so a count of zero adds no row,
                            // unlike zero rent days.
                            if (serviceModel.height > 0) {
                                detailDataAdapter.add(new NamePair(getString(R.string.interpret_time), serviceModel.height + "次"));
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }, new RequestParams(serviceModel.title, true).toString(), true);
    }
}
