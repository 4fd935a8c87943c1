/*
 * Shows a renewal screen for one service order and submits the chosen renewal to the server.
 * onCreate takes a DetailRecord from the intent, builds the two fragments, binds the views, then
 * either fetches fresh service details into that record or draws it as given. A second request
 * decides which renewal tabs are shown and which starts checked. The radio group's listener sets
 * renewType and swaps the visible panel, and the buy action reads renewType to build the request.
 * A zero-price answer ends the screen with RESULT_OK; any other price opens PayActivity, and its
 * RESULT_OK ends this screen the same way.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.fragment.RenewCountFragment;
import com.dornezo.yunyutong.user.ui.guardservice.fragment.RenewServiceFragment;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NumPicker;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.DetailRecord;
import app.model.InquiryCart;
import app.model.NameValue;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import fragments.FragmentSwitcher;
import util.SpanUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * serviceModel and renewType are the state shared across methods: the server responses write into
 * serviceModel, refreshLayout and the requests read it, the radio listener writes renewType and
 * requestRenew and the pay response read it.
 */
public class RenewActivity extends BaseActivity {
    /**
     * Intent extra keys written by launch and read in onCreate; the service record itself travels
     * under the inline key "intent_service_model".
     */
    private static final String INTENT_NEED_REQUEST = "intent_need_request";
    private static final String INTENT_DEFAULT_CHECKED = "intent_default_checked";
    /**
     * Comes from the intent, then requestServiceInfo overwrites its fields one by one from the
     * server's data object, including title, which later serves as the service id in both
     * requests.
     */
    private DetailRecord serviceModel;//服务订单
    private TextView tvTitle, tvInterpretRest, tvInterpretMoney;
    private NumPicker pickInterpret;
    private RadioButton rbUpGradleRenew, rbUpGradleRenewCount;
    private RadioGroup rgRenewContent;
    private ConstraintLayout layoutInterpret, layoutMaterial, layoutCummerbund;
    private LinearLayout layoutService;
    private TextView tvMaterialData, tvMaterialMoney;
    private NumPicker pickMaterial;
    private TextView tvMaterialTitle, tvCummerbundTitle;
    private TextView tvCummerbundData, tvCummerbundMoney;
    private NumPicker pickCummerbund;
    /**
     * Fragment now shown in layoutService, or null before the first switch; it is handed to
     * FragmentSwitcher as the fragment being replaced.
     */
    private Fragment mCurrent;
    private RenewServiceFragment mRenewServiceFragment;
    private RenewCountFragment mRenewCountFragment;
    /**
     * Read only in initToolBarVisible's default branch: -1 checks the upgrade tab, 1 the
     * count-renewal tab, and 0 or any other value the interpretation tab.
     */
    private int defaultTabIndex = 0;
    private final int REQUEST_CODE_PAY = 1001;
    /**
     * These codes go to the server as the renew_type string, so their numbers matter and do not
     * follow tab order: interpretation 0, count renewal 1, supplies 2, the Cummerbund tab 3,
     * upgrade 4.
     */
    private final int RENEW_TYPE_INTERPRET = 0;
    /**
     * Starts at 0, which equals RENEW_TYPE_INTERPRET, until the radio listener first assigns it.
     */
    private int renewType;
    private final int RENEW_TYPE_UPGRADLE_SERVICE = 4; //升级套餐
    private final int RENEW_TYPE_UPGRADLE_COUNT_SERVICE = 1; //续费套餐
    private final int RENEW_TYPE_MATERIAL = 2; //配置耗材
    private final int RENEW_TYPE_CUMMERBUND = 3;//腹带


    /**
     * On recreation the fragment manager may already hold fragments under these tags, so those are
     * reused and a new instance is made only when a lookup returns null. Either way the fragments
     * get serviceModel as it stood in the intent, because this runs before requestServiceInfo is
     * sent.
     */
    private void initFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mRenewServiceFragment = (RenewServiceFragment) getSupportFragmentManager().findFragmentByTag("upgradleRenew");
            mRenewCountFragment = (RenewCountFragment) getSupportFragmentManager().findFragmentByTag("upgradleRenewCount");
            if (mRenewServiceFragment == null) {
                mRenewServiceFragment = RenewServiceFragment.newInstance(serviceModel);
            }
            if (mRenewCountFragment == null) {
                mRenewCountFragment = RenewCountFragment.newInstance(serviceModel);
            }
        } else {
            mRenewServiceFragment = RenewServiceFragment.newInstance(serviceModel);
            mRenewCountFragment = RenewCountFragment.newInstance(serviceModel);
        }


    }

    /**
     * Asks the server which renewal type applies to this service and shows the tabs to match.
     * Checking a button fires the radio listener, which swaps the panel. With data "RENT", the
     * count-renewal tab is checked and the upgrade tab hidden. With any other value and
     * defaultTabIndex 1, the count-renewal tab is checked and both tabs stay visible.
     */
    private void initToolBarVisible() {
        final MainLooperHandler handler = new MainLooperHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    // optBoolean gives false when the key is missing, so a reply without "success"
                    // takes the error branch.
                    Boolean isSuccess = jsonObject.optBoolean("success");
                    if (isSuccess) {
                        // optString gives an empty string for a missing key, so dataSource is
                        // never null here and an absent value reaches the default branch.
                        String dataSource = jsonObject.optString("data");
                        if (dataSource.equals("UPGRADE_PACKAGE")) {//升级套餐
                            rgRenewContent.check(R.id.rbUpGradleRenew);
                            rbUpGradleRenew.setVisibility(View.VISIBLE);
                            rbUpGradleRenewCount.setVisibility(View.GONE);
                        } else if (dataSource.equals("RENT")) {
                            rgRenewContent.check(R.id.rbUpGradleRenewCount);
                            rbUpGradleRenew.setVisibility(View.GONE);
                            rbUpGradleRenewCount.setVisibility(View.VISIBLE);
                        } else {
                            //默认的情况
                            if (defaultTabIndex == -1) {
                                rgRenewContent.check(R.id.rbUpGradleRenew);
                                rbUpGradleRenew.setVisibility(View.VISIBLE);
                                rbUpGradleRenewCount.setVisibility(View.VISIBLE);
                            } else {
                                if (defaultTabIndex == 0) {
                                    rgRenewContent.check(R.id.rbInterpretTimes);
                                } else if (defaultTabIndex == 1) {
                                    rgRenewContent.check(R.id.rbUpGradleRenewCount);
                                } else {
                                    rgRenewContent.check(R.id.rbInterpretTimes);
                                }
                                rbUpGradleRenew.setVisibility(View.VISIBLE);
                                rbUpGradleRenewCount.setVisibility(View.VISIBLE);
                            }

                        }
                    } else {
                        // Shows the server's message when one is present, else the generic timeout
                        // text.
                        String msg = jsonObject.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            DialogUtils.showToast(RenewActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(RenewActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The id is read here in onCreate, before any info response arrives, so it is the service
        // id from the intent record.
        RequestParams params = new RequestParams(serviceModel.title, true);
        ApiClient.send(ApiUrls.serviceRenewRentTypeUrl, handler, params.toString(),
                true);
    }

    /**
     * Must run before refreshLayout draws anything, since refreshLayout returns early while
     * tvTitle is still null. It also needs initFragment done first, because the listener switches
     * to those fragment fields.
     */
    private void initView() {
        setContentView(R.layout.activity_renew);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new RenewClickListener(this, 0));
        tvTitle = findViewById(R.id.tvTitle);
        tvInterpretRest = findViewById(R.id.tvInterpretRest);
        tvInterpretMoney = findViewById(R.id.tvInterpretMoney);
        pickInterpret = findViewById(R.id.pickInterpret);
        rbUpGradleRenew = findViewById(R.id.rbUpGradleRenew);
        rbUpGradleRenewCount = findViewById(R.id.rbUpGradleRenewCount);
        rgRenewContent = findViewById(R.id.rgRenewContent);
        layoutInterpret = findViewById(R.id.layoutInterpret);
        layoutService = findViewById(R.id.layoutService);
        layoutMaterial = findViewById(R.id.layoutMaterial);
        layoutCummerbund = findViewById(R.id.layoutCummerbund);
        tvMaterialData = findViewById(R.id.tvMaterialData);
        tvMaterialMoney = findViewById(R.id.tvMaterialMoney);
        pickMaterial = findViewById(R.id.pickMaterial);
        tvMaterialTitle = findViewById(R.id.tvMaterialTitle);
        pickCummerbund = findViewById(R.id.pickCummerbund);
        tvCummerbundTitle = findViewById(R.id.tvCummerbundTitle);
        tvCummerbundData = findViewById(R.id.tvCummerbundData);
        tvCummerbundMoney = findViewById(R.id.tvCummerbundMoney);
        // Each branch stores its renewType and leaves exactly one of the four panels visible. Only
        // the two service tabs switch fragments inside layoutService, and mCurrent is updated
        // after each switch so the next switch replaces the right one.
        rgRenewContent.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.rbInterpretTimes) {
                renewType = RENEW_TYPE_INTERPRET;
                layoutInterpret.setVisibility(View.VISIBLE);
                layoutService.setVisibility(View.GONE);
                layoutMaterial.setVisibility(View.GONE);
                layoutCummerbund.setVisibility(View.GONE);
                // INVISIBLE rather than GONE, so the remaining-count line keeps its space in the
                // layout on this tab.
                tvInterpretRest.setVisibility(View.INVISIBLE);

            } else if (i == R.id.rbUpGradleRenew) {
                //升级套餐
                renewType = RENEW_TYPE_UPGRADLE_SERVICE;
                layoutInterpret.setVisibility(View.GONE);
                layoutService.setVisibility(View.VISIBLE);
                layoutMaterial.setVisibility(View.GONE);
                layoutCummerbund.setVisibility(View.GONE);
                tvInterpretRest.setVisibility(View.VISIBLE);
                FragmentSwitcher.switchFragment(mCurrent, mRenewServiceFragment, getSupportFragmentManager());
                mCurrent = mRenewServiceFragment;
            } else if (i == R.id.rbUpGradleRenewCount) {
                //续费加量
                renewType = RENEW_TYPE_UPGRADLE_COUNT_SERVICE;
                layoutInterpret.setVisibility(View.GONE);
                layoutService.setVisibility(View.VISIBLE);
                layoutMaterial.setVisibility(View.GONE);
                layoutCummerbund.setVisibility(View.GONE);
                tvInterpretRest.setVisibility(View.VISIBLE);
                FragmentSwitcher.switchFragment(mCurrent, mRenewCountFragment, getSupportFragmentManager());
                mCurrent = mRenewCountFragment;
            } else if (i == R.id.rbBuySupplies) {
                //配置耗材
                renewType = RENEW_TYPE_MATERIAL;
                layoutInterpret.setVisibility(View.GONE);
                layoutService.setVisibility(View.GONE);
                layoutMaterial.setVisibility(View.VISIBLE);
                layoutCummerbund.setVisibility(View.GONE);
                tvInterpretRest.setVisibility(View.VISIBLE);
            } else if (i == R.id.rbBuyCummerbund) {
                renewType = RENEW_TYPE_CUMMERBUND;
                layoutInterpret.setVisibility(View.GONE);
                layoutService.setVisibility(View.GONE);
                layoutMaterial.setVisibility(View.GONE);
                layoutCummerbund.setVisibility(View.VISIBLE);
                tvInterpretRest.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.tvBuyNow).setOnClickListener(new RenewClickListener(this, 1));
    }

    /**
     * Short overloads: isNeedRequest defaults to true here and defaultChecked to 0 in the next
     * one.
     */
    public static void launch(final Activity activity, final DetailRecord serviceModel, int requestCode) {
        launch(activity, serviceModel, true, requestCode);
    }

    public static void launch(final Activity activity, final DetailRecord serviceModel, boolean isNeedRequest, int requestCode) {
        launch(activity, serviceModel, isNeedRequest, 0, requestCode);
    }

    /**
     * Packs the arguments under the keys onCreate reads; the record is put as a Parcelable,
     * matching getParcelableExtra on the receiving side.
     */
    public static void launch(final Activity activity, final DetailRecord serviceModel,
                              boolean isNeedRequest, int defaultChecked, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_NEED_REQUEST, isNeedRequest);
        intent.putExtra("intent_service_model", serviceModel);
        intent.putExtra(INTENT_DEFAULT_CHECKED, defaultChecked);
        BaseActivity.launch(activity, intent, RenewActivity.class, requestCode);
    }

    /**
     * Draws serviceModel's values into the bound views and does nothing if initView has not run
     * yet.
     */
    private void refreshLayout() {
        if(tvTitle==null){
            return;
        }
        tvTitle.getPaint().setFakeBoldText(true);
        tvTitle.setText(String.format("%s%s", serviceModel.hospitalName, getString(R.string.guard_service)));
        tvMaterialTitle.getPaint().setFakeBoldText(true);
        tvCummerbundTitle.getPaint().setFakeBoldText(true);
        // The text is rebuilt from empty each time, so repeat calls do not pile up appended parts.
        tvInterpretRest.setText("");
        tvInterpretRest.append(getString(R.string.interpret_rest));
        // The count is turned into a pink span. With iconIndex 3 the line reads the interpret_rest
        // text, a pink "3", then "次".
        SpannableString pinkTitle = new SpannableString("" + serviceModel.iconIndex);
        SpanUtils.setForegroundColor(pinkTitle, getResources().getColor(R.color.pink));
        tvInterpretRest.append(pinkTitle);
        tvInterpretRest.append("次");

        tvMaterialData.setText("");
        tvMaterialData.append(getString(R.string.service_rest_days_));
        tvCummerbundData.setText("");
        tvCummerbundData.append(getString(R.string.service_rest_days_));


        SpannableString dayTitle;
        // A negative kind is shown as "0"; otherwise its value goes into both the supplies line
        // and the Cummerbund line.
        if (serviceModel.kind < 0) {
            dayTitle = new SpannableString("0");
        } else {
            dayTitle = new SpannableString("" + serviceModel.kind);
        }
        SpanUtils.setForegroundColor(dayTitle, getResources().getColor(R.color.pink));
        tvCummerbundData.append(dayTitle);
        tvCummerbundData.append("天");
        tvMaterialData.append(dayTitle);
        // Only the supplies line gets the extra ideographic space after its unit.
        tvMaterialData.append("天\u3000");
        // %s on a float uses Java's float text, so a padX of 25 shows as "25.0元/次".
        tvInterpretMoney.setText(String.format("%s元/次", serviceModel.padX));
        tvMaterialMoney.setText(String.format("%s元/支", serviceModel.marginX));
        tvCummerbundMoney.setText(String.format("%s元/包", serviceModel.marginTop));
        // -1 means no radio button is checked yet, for example when no tab response has arrived.
        // Toggling the group's first child, which the cast requires to be a RadioButton, fires the
        // listener and so also shows a panel.
        if (rgRenewContent.getCheckedRadioButtonId() == -1) {
            tvInterpretRest.setVisibility(View.INVISIBLE);
            ((RadioButton) rgRenewContent.getChildAt(0)).toggle();
        }
    }

    /**
     * Builds the renewal request from the active tab. Each branch checks its count or choice and
     * returns with a toast before any loading dialog or network call. On the interpretation tab
     * with the picker at 3, the body carries remark "", service_id, renew_count 3 and renew_type
     * "0".
     */
    private void requestRenew() {
        final ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("remark", ""));
        params.add(new HttpParam("service_id", serviceModel.title));
        // Stays 0 on the upgrade tab, where the chosen package goes in rent_pkg_id and renew_count
        // is sent as 0.
        Integer renewCount = 0;
        if (renewType == RENEW_TYPE_INTERPRET) {
            //按次计费
            if (pickInterpret.getNum() <= 0) {
                DialogUtils.showToast(this, R.string.buy_interpret_count_tips, Toast.LENGTH_SHORT);
                return;
            }
            params.add(new HttpParam("renew_count", pickInterpret.getNum()));
            params.add(new HttpParam("renew_type", renewType + ""));
        } else if (renewType == RENEW_TYPE_UPGRADLE_COUNT_SERVICE) {
            renewCount = mRenewCountFragment.getPickServiceDays();
            if (renewCount <= 0) {
                //无效的数量
                DialogUtils.showToast(this, R.string.buy_service_count_tips, Toast.LENGTH_SHORT);
                return;
            }
            params.add(new HttpParam("renew_type", renewType + ""));
            params.add(new HttpParam("renew_count", renewCount));
        } else if (renewType == RENEW_TYPE_UPGRADLE_SERVICE) {
            Integer curComboId = mRenewServiceFragment.getCurComboId();
            // -1 from the fragment means no package has been chosen yet.
            if (curComboId == -1) {
                DialogUtils.showToast(this, R.string.buy_combo_choose, Toast.LENGTH_SHORT);
                return;
            }
            params.add(new HttpParam("rent_pkg_id", curComboId));
            params.add(new HttpParam("renew_type", renewType + ""));
            params.add(new HttpParam("renew_count", renewCount));
        } else if (renewType == RENEW_TYPE_MATERIAL) {
            if (pickMaterial.getNum() <= 0) {
                DialogUtils.showToast(this, R.string.buy_material_count_tips, Toast.LENGTH_SHORT);
                return;
            }
            params.add(new HttpParam("renew_count", pickMaterial.getNum()));
            params.add(new HttpParam("renew_type", renewType + ""));
        } else if (renewType == RENEW_TYPE_CUMMERBUND) {
            if (pickCummerbund.getNum() <= 0) {
                //无效的数量
                DialogUtils.showToast(this, R.string.buy_count_tips, Toast.LENGTH_SHORT);
                return;
            }

            params.add(new HttpParam("renew_count", pickCummerbund.getNum()));
            params.add(new HttpParam("renew_type", renewType + ""));
        }
        // Shown only after validation passes; both the failure path and the finally block below
        // dismiss it.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        final MainLooperHandler handler = new MainLooperHandler() {

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(RenewActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    Boolean isSuccess = jsonObject.optBoolean("success");
                    if (isSuccess) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // The price passes through AppUtils.roundFloat with 2 before being
                            // compared to zero.
                            float price = AppUtils.roundFloat((float) data.optDouble("renew_money"), 2);
                            // Zero means nothing is left to pay, so the screen ends with RESULT_OK
                            // just as after a completed payment.
                            if (price == 0) {
                                //支付完成
                                DialogUtils.showToast(RenewActivity.this, R.string.buy_success, Toast.LENGTH_SHORT);
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                InquiryCart cart = new InquiryCart(1);
                                cart.price = price;
                                // The server's order id goes in the cart's remark field for the
                                // payment screen.
                                cart.remark = data.optString("order_id");
                                ArrayList<NameValue> items = new ArrayList<>();
                                String string = getString(R.string.renew_service);
                                // The order line reads a fixed upgrade label on the upgrade tab
                                // and the renew_service text on every other tab.
                                if (renewType == RENEW_TYPE_UPGRADLE_SERVICE) {
                                    string = "升级套餐";
                                }
                                items.add(new NameValue(getString(R.string.order_data), string));
                                cart.items = items;
                                // The outcome comes back in onActivityResult under
                                // REQUEST_CODE_PAY.
                                PayActivity.launch(RenewActivity.this, cart, REQUEST_CODE_PAY);
                            }
                        }
                    } else {
                        // Unlike the other handlers, a failure with an empty message shows nothing
                        // here.
                        String msg = jsonObject.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            DialogUtils.showToast(RenewActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(RenewActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Runs on every onSuccess path, including the one that finishes the activity.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        };
        RequestParams request = new RequestParams(params);
        ApiClient.send(ApiUrls.serviceApplyRenewUrl, handler, request.toString(), true);
    }

    /**
     * Loads the current service details, sending an empty parameter set. It copies the data
     * object's fields into serviceModel and redraws through refreshLayout. Nothing is redrawn when
     * success is true but data is missing.
     */
    private void requestServiceInfo() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        final MainLooperHandler handler = new MainLooperHandler() {

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(RenewActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    Boolean isSuccess = jsonObject.optBoolean("success");
                    if (isSuccess) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // optDouble gives NaN for a missing key, and that NaN is stored and
                            // then shown in the price texts.
                            serviceModel.padX = (float) data.optDouble("interpret_price");
                            serviceModel.padY = (float) data.optDouble("per_day_rent_price");
                            serviceModel.marginX = (float) data.optDouble("material_price");
                            serviceModel.marginTop = (float) data.optDouble("bellyband_price");
                            serviceModel.iconIndex = data.optInt("surplus_count");
                            serviceModel.kind = data.optInt("rest_days");
                            serviceModel.hospitalName = data.optString("hospital_name");
                            serviceModel.title = data.optString("service_id");
                            serviceModel.expireTime = data.optLong("service_end_time");
                            serviceModel.visible = data.optBoolean("can_renew");
                            serviceModel.rotation = data.optInt("max_renew_days");
                            serviceModel.position = data.optInt("hospital_interpret_charge_type");

                            JSONObject pkgInfo = data.optJSONObject("pkg_info");
                            if (pkgInfo != null) {
                                // selected becomes true only when is_full_pregnant equals 1;
                                // without pkg_info it keeps its earlier value.
                                serviceModel.selected = pkgInfo.optInt("is_full_pregnant", 0) == 1;
                            }

                            refreshLayout();
                        }
                    } else {
                        String msg = jsonObject.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            DialogUtils.showToast(RenewActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(RenewActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(RenewActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        };
        RequestParams request = new RequestParams();
        ApiClient.send(ApiUrls.serviceUserOpenInfoUrl, handler, request.toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A payment that returns RESULT_OK ends this screen with RESULT_OK, so the caller sees the
        // same outcome as a zero-price renewal.
        if (requestCode == REQUEST_CODE_PAY && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        // defaultTabIndex is read only when initToolBarVisible's response reaches the default
        // branch.
        if (requestCode == 102 && data != null) {
            // Falls back to 0, the interpretation tab, when the extra is absent.
            defaultTabIndex = data.getIntExtra(INTENT_DEFAULT_CHECKED, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceModel = getIntent().getParcelableExtra("intent_service_model");
        defaultTabIndex = getIntent().getIntExtra(INTENT_DEFAULT_CHECKED, 0);
        initFragment(savedInstanceState);
        initView();
        // This extra defaults to false here, while the shorter launch overloads always put true.
        if (getIntent().getBooleanExtra(INTENT_NEED_REQUEST, false)) {
            requestServiceInfo();
        } else {
            refreshLayout();
        }
        // Sent whichever branch ran above, so the tab choice does not wait for the info response.
        initToolBarVisible();
    }

    /**
     * No setResult call here, so unless one was made earlier the caller gets the default
     * RESULT_CANCELED.
     */
    void onBackClick(View view) {
        finish();
    }

    /**
     * All checks happen inside requestRenew, which may return with a toast and no request.
     */
    void onBuyClick(View view) {
        requestRenew();
    }
}
