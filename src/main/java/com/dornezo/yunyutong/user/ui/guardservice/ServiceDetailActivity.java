/*
 * Shows the details of one guard service order passed in through the intent, then fetches fresh
 * details from the server and rebuilds the screen from them. onCreate reads the DetailRecord,
 * initView binds the views and fills the hospital name and device code from it, and
 * requestServiceDetail copies the response fields into that same record before filling a list of
 * label/value rows and showing or hiding the tips, phone, open and renew controls. Click handlers
 * pass the shared record on to LeaseInfoActivity or RenewActivity, and their results return
 * through onActivityResult.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;


import api.ApiUrls;
import app.model.DetailRecord;
import app.model.NamePair;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class ServiceDetailActivity extends BaseActivity {
    private RecyclerView rvServiceData;
    private TextView tvServiceCode;
    private TextView tvHospital;
    private TextView tvDeviceCode;
    private TextView tvOpenNow;
    private TextView tvHospitalTel;
    private TextView tvTipsTitle;
    private TextView tvTips;
    private ImageView ivPhone;
    private TextView tvRenew;
    private ServiceDetailDataAdapter detailDataAdapter;
    private DetailRecord serviceModel;

    /**
     * The record goes into the intent under the same key that onCreate reads back with
     * getParcelableExtra.
     */
    public static void launch(Activity activity, DetailRecord serviceModel, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_service_model", serviceModel);
        launch(activity, intent, ServiceDetailActivity.class, resultCode);
    }

    private void initView() {
        setContentView(R.layout.activity_service_detail);
        // The title bar's left button finishes without setting a result, so the caller gets the
        // default result.
        TitleBar tb = (TitleBar) findViewById(R.id.tv_title);

        tb.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rvServiceData = (RecyclerView) findViewById(R.id.tvServiceData);
        tvServiceCode = (TextView) findViewById(R.id.tvServiceCode);
        tvHospital = (TextView) findViewById(R.id.tvHospital);
        tvTips = (TextView) findViewById(R.id.tvTips);
        tvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
        tvOpenNow = (TextView) findViewById(R.id.tvOpenNow);
        tvHospitalTel = (TextView) findViewById(R.id.tvHospitalTel);
        tvTipsTitle = (TextView) findViewById(R.id.tvTipsTitle);
        ivPhone = (ImageView) findViewById(R.id.ivPhone);
        tvRenew = (TextView) findViewById(R.id.tvRenew);

        // The adapter starts empty; rows are added only when a detail request succeeds.
        detailDataAdapter = new ServiceDetailDataAdapter(this);
        rvServiceData.setAdapter(detailDataAdapter);
        // vertical, non-reversed list layout
        ViewUtils.setupLinearLayoutManager(1, false, rvServiceData);
        // serviceModel must already be set here, so onCreate has to read the intent extra before
        // calling initView.
        tvHospital.setText(serviceModel.hospitalName + getString(R.string.guard_service));
        tvHospital.getPaint().setFakeBoldText(true);
        tvDeviceCode.setText(getString(R.string.bluetooth_code) + serviceModel.url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initView reads serviceModel's fields, and requestServiceDetail needs both
        // the bound views and serviceModel.title.
        serviceModel = getIntent().getParcelableExtra("intent_service_model");
        initView();
        requestServiceDetail();
    }

    private void requestServiceDetail() {
        // The request body is built from serviceModel.title. Failures and JSON errors are
        // dropped silently, so the screen keeps what initView set.
        ApiClient.send(ApiUrls.serviceDetailUrl, new HttpCallback() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(content);
                    // The screen is rebuilt only when "success" is true and "data" is an object;
                    // any other response leaves everything as it was.
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // If the views were never bound, return before touching the adapter or
                            // any view.
                            if (null == tvServiceCode) {
                                return;
                            }
                            // Clearing first keeps a repeat request, such as the one after a
                            // renewal, from appending a second copy of every row.
                            detailDataAdapter.clear();
                            // Fields read with a default of -1 use -1 to mean "absent", and the
                            // row builders below skip them; for example, a response without
                            // deposit_money stores -1 through setWeight, so the deposit row is not
                            // added.
                            serviceModel.setCount(data.optInt("already_use_days", -1));
                            serviceModel.setWeight((float) data.optDouble("deposit_money", -1));
                            serviceModel.setLevel(data.optInt("device_status", -1));
                            // The same switch key is read twice: setRank stores the raw value, and
                            // setActive below is true only when that value is 0.
                            serviceModel.setRank(data.optInt("fetal_monitor_service_tel_switch"));
                            serviceModel.setLabel(data.optString("hospital_contact_tel"));
                            serviceModel.setWidth(data.optInt("interpret_per_day_give_count"));
                            serviceModel.setHeight(data.optInt("interpret_pkg_count"));
                            // Fields defaulting to 0 use 0 to mean "nothing to show", matching the
                            // != 0 checks further down.
                            serviceModel.setDensity((float) data.optDouble("interpret_pkg_money", 0));
                            serviceModel.setFlags(data.optInt("material_count"));
                            serviceModel.setOffsetX(data.optInt("material_money"));
                            serviceModel.setOffsetY((float) data.optDouble("overdue_money", -1));
                            serviceModel.setCaption(data.optString("principal_tel"));
                            serviceModel.setCreatedAt(data.optLong("real_reback_time"));
                            serviceModel.setOpacity((float) data.optDouble("reback_refund_money", -1));
                            serviceModel.setHint(data.optString("remark"));
                            serviceModel.setAlpha((float) data.optDouble("rent_money", -1));
                            serviceModel.setKind(data.optInt("rest_days"));
                            serviceModel.setBadge(data.optString("service_code"));
                            serviceModel.setExpireTime(data.optLong("service_end_time"));
                            serviceModel.setTip(data.optString("tips"));
                            serviceModel.setActive(data.optInt("fetal_monitor_service_tel_switch") == 0);
                            serviceModel.setMarginBottom((float) data.optDouble("bellyband_money", 0));
                            serviceModel.setColorIndex(data.optInt("bellyband_count"));
                            serviceModel.setPosition(data.optInt("hospital_interpret_charge_type"));
                            // Without pkg_info, the selected flag keeps whatever value the record
                            // already carried.
                            JSONObject pkg_info = data.optJSONObject("pkg_info");
                            if (pkg_info != null) {
                                serviceModel.setSelected(pkg_info.optInt("is_full_pregnant", 0) == 1);
                            }
                            tvServiceCode.setText(ServiceDetailActivity.this.getString(R.string.order_code) + serviceModel.getBadge());
                            // The type code and timestamp used here and below are not set from
                            // this response; they come from the record passed in.
                            if (serviceModel.isSelected()) {
                                detailDataAdapter.add(new NamePair(getString(R.string.use_period), getString(R.string.full_pregnant)));
                            } else if (serviceModel.getTypeCode() != -1) {
                                detailDataAdapter.add(new NamePair(getString(R.string.use_period), serviceModel.getTypeCode() + "天"));
                            }
                            if (serviceModel.getTimestamp() != 0 && !serviceModel.isSelected()) {
                                detailDataAdapter.add(new NamePair(getString(R.string.reback_date), DateUtils.formatDateTime(serviceModel.getTimestamp(), "yyyy-MM-dd")));
                            }
                            // The label gains the per-day text only when the interpret count is
                            // non-zero; a rent_money of 99 shows as "￥99.0" because the value is a
                            // float.
                            if (serviceModel.getAlpha() != -1) {
                                String text = "";
                                if (serviceModel.getWidth() != 0) {
                                    text = getString(R.string.interpret_per_day_give_count, serviceModel.getWidth());
                                }
                                detailDataAdapter.add(new NamePair(getString(R.string.rent_money_space) + text, "￥" + serviceModel.getAlpha()));
                            }
                            if (serviceModel.getWeight() != -1) {
                                detailDataAdapter.add(new NamePair(getString(R.string.deposit_money_space), "￥" + serviceModel.getWeight()));
                            }
                            // For example, material_count 2 and material_money 30 give a row whose
                            // label ends in "（2支）" and whose value is "￥30".
                            if (serviceModel.getOffsetX() != 0) {
                                detailDataAdapter.add(new NamePair(getString(R.string.coupling_agent) + "（" + serviceModel.getFlags() + "支）", "￥" + serviceModel.getOffsetX()));
                            }
                            if (serviceModel.getMarginBottom() != 0) {
                                detailDataAdapter.add(new NamePair(getString(R.string.buy_cummerbund) + "（" + serviceModel.getColorIndex() + "包）", "￥" + serviceModel.getMarginBottom()));
                            }
                            // The interpret row needs both a charge type of 0 and a non-zero
                            // package price.
                            if (serviceModel.getPosition() == 0 && serviceModel.getDensity() != 0) {
                                detailDataAdapter.add(new NamePair(getString(R.string.interpret_money) + "（" + serviceModel.getHeight() + "次）", "￥" + serviceModel.getDensity()));
                            }
                            // A negative rest_days is shown as a positive day count, so -3 becomes
                            // "3天"; this row, like the overdue money row, is skipped for
                            // full-pregnancy packages.
                            if (serviceModel.getKind() < 0 && !serviceModel.isSelected()) {
                                detailDataAdapter.add(new NamePair(getString(R.string.time_up_day), -serviceModel.getKind() + "天"));
                            }
                            if (serviceModel.getOffsetY() != -1 && !serviceModel.isSelected()) {
                                detailDataAdapter.add(new NamePair(getString(R.string.time_up_money), "￥" + serviceModel.getOffsetY()));
                            }
                            if (serviceModel.getCreatedAt() != 0) {
                                detailDataAdapter.add(new NamePair(getString(R.string.real_reback_data), DateUtils.formatDateTime(serviceModel.getCreatedAt(), "yyyy-MM-dd")));
                            }
                            if (serviceModel.getOpacity() != -1) {
                                detailDataAdapter.add(new NamePair(getString(R.string.refund_money), "￥" + serviceModel.getOpacity()));
                            }

                            // These four views are hidden first so that a repeat request starts
                            // from a known state; the branches below show only what applies.
                            tvTips.setVisibility(View.GONE);
                            tvHospitalTel.setVisibility(View.GONE);
                            tvTipsTitle.setVisibility(View.GONE);
                            ivPhone.setVisibility(View.GONE);
                            String callPhoneNo = serviceModel.getCaption();
                            // The phone row appears only when the switch value was 0 and the
                            // caption number is not empty.
                            if (serviceModel.isActive() && !AppUtils.isEmptyOrNull(callPhoneNo)) {
                                tvHospitalTel.setVisibility(View.VISIBLE);
                                tvHospitalTel.setText(getString(R.string.hospital_tel) + callPhoneNo);
                                ivPhone.setVisibility(View.VISIBLE);
                                ivPhone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppUtils.callPhone(ServiceDetailActivity.this, serviceModel.principalTel);
                                    }
                                });
                            }

                            // Status 0 shows the open button and an "open process" section; every
                            // other status hides the open button and may show renew and general
                            // tips.
                            if (serviceModel.getStatus() == 0) {
                                String openFollow = data.optString("open_follow");
                                // Besides an empty string, the literal text "null" is also treated
                                // as no content.
                                if (!TextUtils.isEmpty(openFollow) && !openFollow.equals("null")) {
                                    tvTips.setText(Html.fromHtml(openFollow));
                                    tvTipsTitle.setText(R.string.open_process);
                                    tvTips.setVisibility(View.VISIBLE);
                                    tvTipsTitle.setVisibility(View.VISIBLE);
                                }
                                tvOpenNow.setVisibility(View.VISIBLE);
                                tvOpenNow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        LeaseInfoActivity.launch(ServiceDetailActivity.this, serviceModel, REQUEST_CODE_OPEN_SERVICE);
                                    }
                                });
                            } else {
                                tvOpenNow.setVisibility(View.GONE);

                                // Renew is offered only when the sort index is 0, the package is
                                // not full-pregnancy, and the status is neither 3 nor 5; for
                                // example, status 3 hides it.
                                if (serviceModel.getSortIndex() == 0 && !serviceModel.isSelected()) {
                                    if (serviceModel.getStatus() != 5 && serviceModel.getStatus() != 3) {
                                        tvRenew.setVisibility(View.VISIBLE);
                                        tvRenew.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                RenewActivity.launch(ServiceDetailActivity.this, serviceModel, REQUEST_CODE_RENEW);
                                            }
                                        });
                                    } else {
                                        tvRenew.setVisibility(View.GONE);
                                    }


                                } else {
                                    tvRenew.setVisibility(View.GONE);
                                }


                                // The tips are read again from the raw response rather than from
                                // the record, and are rendered as HTML under the tips_ title.
                                String tips = data.optString("tips");
                                if (!TextUtils.isEmpty(tips) && !tips.equals("null")) {
                                    tvTips.setText(Html.fromHtml(tips));
                                    tvTips.setVisibility(View.VISIBLE);
                                    tvTipsTitle.setVisibility(View.VISIBLE);
                                    tvTipsTitle.setText(R.string.tips_);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
            }
        }, new RequestParams(serviceModel.title, true).toString(), true);
    }


    /**
     * These request codes connect the open and renew launches above to their handling in
     * onActivityResult.
     */
    private final int REQUEST_CODE_OPEN_SERVICE = 901;
    private final int REQUEST_CODE_RENEW = 902;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful open passes RESULT_OK back to this screen's caller and closes it; a
        // successful renewal reloads the details in place.
        if (requestCode == REQUEST_CODE_OPEN_SERVICE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == REQUEST_CODE_RENEW) {
            if (resultCode == RESULT_OK) {
                requestServiceDetail();
            }
        }
    }
}
