/*
 * Shows one doctor's disease-management page and sells that doctor's blood-sugar service packages.
 * onCreate reads the DoctorModel from the intent and fills the header from it. It then sends two
 * requests: one for the follow state and one for the doctor detail. The detail response updates
 * mModel, rebuilds listPkg, copies global texts into DialogUtils fields and records any existing
 * order in isBuy, expireTime, pkgDesc and isHideService; refreshView then switches between the buy
 * bar and the after-purchase panel. The buy button opens one of two bottom purchase dialogs,
 * chosen by pkgShowType; each validates delivery fields and the agreement, builds a SettingsRecord
 * inside an InquiryCart and starts PayActivity, and a paid result reloads the detail.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.MaxHeightLayout;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import api.ApiUrls;

import app.model.Config;
import app.model.DoctorModel;
import app.model.InquiryCart;
import app.model.Measurement2;
import app.model.NameValue;
import app.model.SettingsRecord;

import app.user.UserInfo;

import util.DateUtils;
import util.SpanUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiseaseManageActivity extends BaseActivity {

    /**
     * Key of a boolean extra. When it is true, the blood-management button sets RESULT_OK and
     * closes this page instead of starting BloodSugarActivity.
     */
    private static final String INTENT_FROM_BLOOD = "intent_from_blood";

    /**
     * Request code for PayActivity. onActivityResult matches it to close the purchase dialog and
     * reload the doctor detail.
     */
    private final int REQUEST_CODE_PAY = 2101;

    /**
     * Request code for BloodManageActivity. An OK result marks the service as bought and redraws
     * the page without a network call.
     */
    private final int REQUEST_CODE_BLOOD_MANAGE = 2102;

    private final int PERMISSION_CODE_PHONE = 2111;

    /**
     * Doctor read from the "intent_doctor_model" parcelable extra; onCreate dereferences it at
     * once, so callers must supply it. The detail and follow responses update it in place, and
     * onBackPressed hands it back to the caller.
     */
    private DoctorModel mModel;

    private SimpleDraweeView ivAvatar;
    private TextView tvName;
    private TextView tvDept;
    private TextView tvDoctorLabel;
    private TextView tvHospital;
    private TextView tvSkills;
    private TextView tvFollow;

    private TextView tvInquiryNum;
    private TextView tvFansNum;
    private TextView tvServiceScoreNum;

    private SimpleDraweeView ivServiceIcon;
    private TextView tvServiceTitle;
    private TextView tvServiceDesc;

    private TextView tvPrice;

    private LinearLayout layoutBuy;
    private TextView tvConsultNow;

    private ConstraintLayout layoutAfterBuy;
    private TextView tvAfterBuyTips;
    private TextView tvBloodManage;
    private TextView tvServiceExpire;
    private TextView tvBuy1;

    private TextView tvDiseaseInst;
    private ConstraintLayout layoutDisease;

    /**
     * Packages parsed from "blood_sugar_pkg_list". The list is cleared and refilled only when a
     * response contains that array, so a response without it keeps the old entries. In
     * showBuyDialog, adapter positions are indexes into this list; showBuyDialog2 may filter it,
     * so its positions index its own adapter instead.
     */
    private List<Config> listPkg = new ArrayList<>();
    /**
     * Price of the selected package plus its meter and test-paper prices. The item-click code
     * writes it, check-box changes adjust it, and the Pay handler copies it into both the record
     * and the cart. Example: 99 + 120 + 30 = 249.
     */
    private float totalPrice;

    /**
     * Whether the meter and test paper are part of the order. refreshDiseaseDetail and its
     * check-box listener set them, and only showBuyDialog's Pay handler reads them; showBuyDialog2
     * derives its own values from the titles.
     */
    private boolean buyMeter;
    private boolean buyTestPaper;

    /**
     * The purchase dialog currently built. A successful payment cancels it and sets it back to
     * null.
     */
    private CustomDialog buyDialog;

    /**
     * Starts from mModel.bought. It becomes true when the detail response carries an order or when
     * BloodManageActivity returns OK; nothing in this class sets it back to false.
     */
    private boolean isBuy = false;
    /**
     * Value of the order's "expire_time". refreshView formats it as yyyy/MM/dd; it stays 0 when no
     * order value was read.
     */
    private long expireTime = 0;
    /**
     * Text appended after the tips label in the after-purchase panel. It comes from the order's
     * pkgInfo description, or from the chosen package's description when Pay is pressed.
     */
    private String pkgDesc;

    /**
     * 订单未过期时隐藏设有服务天数的方案
     */
    private boolean isHideService = false;

    /**
     * Same as the four-argument launch with the from-blood flag set to false.
     */
    public static void launch(Activity activity, DoctorModel model, int requestCode) {
        launch(activity, model, false, requestCode);
    }

    /**
     * DoctorModel goes in as a parcelable extra, because onCreate reads it back with
     * getParcelableExtra. The flag is read later by the blood-management button in refreshView.
     */
    public static void launch(Activity activity, DoctorModel model, boolean isFromBlood, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_doctor_model", model);
        intent.putExtra(INTENT_FROM_BLOOD, isFromBlood);
        BaseActivity.launch(activity, intent, DiseaseManageActivity.class, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = getIntent().getParcelableExtra("intent_doctor_model");
        // isBuy is seeded before initView so that the buy button routes correctly before the
        // detail arrives. The follow request and the detail request both start here and may finish
        // in either order; only the first one touches the follow button.
        isBuy = mModel.bought;
        initView();
        isSubscribe();
        requestDoctorDetail(true);
    }

    /**
     * Binds the views, bolds the headings and fills the header from the model passed in, so the
     * page shows content before the detail response arrives. It also attaches the buy, follow and
     * disease-panel click handlers.
     */
    private void initView() {
        setContentView(R.layout.activity_disease_manage);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivAvatar = (SimpleDraweeView) findViewById(R.id.ivAvatar);
        tvName = (TextView) findViewById(R.id.tvName);
        tvDept = (TextView) findViewById(R.id.tvDept);
        tvDoctorLabel = (TextView) findViewById(R.id.tvDoctorLabel);
        tvHospital = (TextView) findViewById(R.id.tvHospital);
        tvSkills = (TextView) findViewById(R.id.tvSkills);
        tvFollow = (TextView) findViewById(R.id.tvFollow);

        tvInquiryNum = (TextView) findViewById(R.id.tvInquiryNum);
        tvFansNum = (TextView) findViewById(R.id.tvFansNum);
        tvServiceScoreNum = (TextView) findViewById(R.id.tvServiceScoreNum);

        ivServiceIcon = (SimpleDraweeView) findViewById(R.id.ivServiceIcon);
        tvServiceTitle = (TextView) findViewById(R.id.tvServiceTitle);
        tvServiceDesc = (TextView) findViewById(R.id.tvServiceDesc);

        tvPrice = (TextView) findViewById(R.id.tvPrice);

        layoutBuy = (LinearLayout) findViewById(R.id.layoutBuy);
        tvConsultNow = (TextView) findViewById(R.id.tvConsultNow);

        layoutAfterBuy = (ConstraintLayout) findViewById(R.id.layoutAfterBuy);
        tvAfterBuyTips = (TextView) findViewById(R.id.tvAfterBuyTips);
        tvBloodManage = (TextView) findViewById(R.id.tvBloodManage);
        tvServiceExpire = (TextView) findViewById(R.id.tvServiceExpire);
        tvBuy1 = (TextView) findViewById(R.id.tvBuy1);

        tvDiseaseInst = (TextView) findViewById(R.id.tvDiseaseInst);
        layoutDisease = (ConstraintLayout) findViewById(R.id.layoutDisease);

        TextView tvService = (TextView) findViewById(R.id.tvService);
        TextView tvDiseaseInstTitle = (TextView) findViewById(R.id.tvDiseaseInstTitle);
        tvService.getPaint().setFakeBoldText(true);
        tvDiseaseInstTitle.getPaint().setFakeBoldText(true);
        tvName.getPaint().setFakeBoldText(true);
        tvInquiryNum.getPaint().setFakeBoldText(true);
        tvFansNum.getPaint().setFakeBoldText(true);
        tvServiceScoreNum.getPaint().setFakeBoldText(true);
        tvServiceTitle.getPaint().setFakeBoldText(true);

        // Each header field is set only when the model value is non-empty, so empty values keep
        // the layout's default text.
        if (!AppUtils.isEmptyOrNull(mModel.userIcon)) {
            ivAvatar.setImageURI(mModel.userIcon);
        }
        if (!AppUtils.isEmptyOrNull(mModel.userName)) {
            tvName.setText(mModel.userName);
        }
        if (!AppUtils.isEmptyOrNull(mModel.deptName)) {
            tvDept.setText(mModel.deptName);
        }
        if (!AppUtils.isEmptyOrNull(mModel.labelNames)) {
            tvDoctorLabel.setText(mModel.labelNames);
        }
        if (!AppUtils.isEmptyOrNull(mModel.hospitalName)) {
            tvHospital.setText(mModel.hospitalName);
        }
        // The skills label is reset to its prefix first, so appending the skills never duplicates
        // the prefix.
        tvSkills.setText(getString(R.string.skill_));
        if (!AppUtils.isEmptyOrNull(mModel.skills)) {
            tvSkills.append(mModel.skills);
        }

        // If the service is already bought, this button opens the consultation. Otherwise
        // pkgShowType 0 opens the grid dialog and any other value opens the filtered dialog.
        // pkgShowType holds the passed-in value until the detail response overwrites it.
        findViewById(R.id.tvBuy1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBuy) {
                    ConsultActivity.launch(DiseaseManageActivity.this, mModel);
                } else {
                    if (mModel.pkgShowType == 0) {
                        showBuyDialog();
                    } else {
                        showBuyDialog2();
                    }
                }
            }
        });
        tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server for the opposite of the current state. mModel.subscribed only
                // flips after the server reports success.
                requestSubscribe(!mModel.subscribed);
            }
        });

        layoutDisease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result returns through onActivityResult under REQUEST_CODE_BLOOD_MANAGE.
                BloodManageActivity.launch(DiseaseManageActivity.this, mModel, REQUEST_CODE_BLOOD_MANAGE);
            }
        });

    }

    /**
     * Sends the doctor id. When the response has "success" true, it takes the boolean "data" as
     * the follow state and redraws the button. On failure or unparsable JSON nothing happens, and
     * the button keeps its layout look.
     */
    private void isSubscribe() {
        ApiClient.send(ApiUrls.doctorSubscribeStatusUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        mModel.subscribed = json.optBoolean("data");
                        refreshFollow();
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {

            }
        }, new RequestParams(mModel.id, true).toString(), true);
    }

    /**
     * Two looks: a grey "followed" label on a plain rounded background, or a pink "+ follow" label
     * on a pink outline.
     */
    private void refreshFollow() {
        if (mModel.subscribed) {
            tvFollow.setText(getString(R.string.followed));
            tvFollow.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
        } else {
            tvFollow.setText("+ " + getString(R.string.follow));
            tvFollow.setTextColor(getResources().getColor(R.color.pink));
            tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
        }
    }

    /**
     * Bought: hides the buy bar (INVISIBLE keeps its space), shows the consult button, and fills
     * the after-purchase panel with the tips, the package description and the expiry date. Not
     * bought: only the after-purchase panel is hidden; the buy bar and the consult button keep
     * their layout visibility.
     */
    private void refreshView() {
        if (isBuy) {
            layoutBuy.setVisibility(View.INVISIBLE);
            tvConsultNow.setVisibility(View.VISIBLE);
            tvConsultNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsultActivity.launch(DiseaseManageActivity.this, mModel);
                }
            });

            layoutAfterBuy.setVisibility(View.VISIBLE);
            tvAfterBuyTips.setText(R.string.tips_);
            // A null pkgDesc becomes an empty string, so only the tips label is shown before any
            // package text is known.
            SpannableString ss = new SpannableString(pkgDesc != null ? pkgDesc : "");
            SpanUtils.setForegroundColor(ss, getResources().getColor(R.color.colorSecondTitle));
            tvAfterBuyTips.append(ss);

            tvServiceExpire.setText(getString(R.string.service_expire_time, DateUtils.formatDateTime(expireTime, "yyyy/MM/dd")));
            tvBloodManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When this page was opened from the blood-sugar screen, it closes through
                    // onBackPressed instead of starting BloodSugarActivity again.
                    if (getIntent().getBooleanExtra(INTENT_FROM_BLOOD, false)) {
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        BaseActivity.launch(DiseaseManageActivity.this, BloodSugarActivity.class);
                    }
                }
            });

        } else {
            layoutAfterBuy.setVisibility(View.GONE);
        }
    }

    /**
     * 请求医生详情
     */
    private void requestDoctorDetail(boolean isInit) {
        // The loading dialog opened here is closed in the finally block of onSuccess, or in
        // onFailure unless the activity is finishing. The response refreshes the model, the
        // header, the statistics, the package list, the global texts and the order state, and then
        // calls refreshView.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.specialDiseaseDoctorDetailUrl,
                new MainLooperHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            // This return is inside the try block, so the finally block still
                            // cancels the loading dialog.
                            if (tvServiceTitle == null) {
                                return;
                            }
                            JSONObject json = new LenientJsonObject(content);
                            if (json.optBoolean("success")) {
                                JSONObject data = json.optJSONObject("data");
                                if (data != null) {
                                    tvDiseaseInst.setText(data.optString("special_disease_introduce"));
                                    mModel.inquiryCount = data.optInt("inquiry_count");
                                    mModel.subscribeCount = data.optInt("subscribe_count");
                                    // A missing score defaults to 0, which later shows the "no
                                    // score" text.
                                    mModel.commentScore = (float) data.optDouble("comment_score", 0);
                                    mModel.userIcon = data.optString("user_icon");
                                    mModel.deptName = data.optString("dept_name");
                                    mModel.labelNames = data.optString("label_names");
                                    mModel.hospitalName = data.optString("hospital_name");
                                    mModel.skills = data.optString("skills");
                                    // Decides which purchase dialog the buy button opens.
                                    mModel.pkgShowType = data.optInt("pkg_show_type");

                                    // Delivery codes: 0 means pickup in hospital and 1 means home
                                    // delivery; other codes are ignored. The flags are only ever
                                    // set to true, so repeated loads add to them. Example: [0,1]
                                    // sets both, and the dialog then shows both choices with
                                    // hospital pickup checked.
                                    JSONArray acquiredTypes = data.optJSONArray("receive_types");
                                    if (acquiredTypes != null) {
                                        for (int i = 0; i < acquiredTypes.length(); i++) {
                                            if (acquiredTypes.optInt(i) == 0) {
                                                // 院内自提
                                                mModel.hospitalPick = true;
                                            } else if (acquiredTypes.optInt(i) == 1) {
                                                // 送货上门
                                                mModel.homeDelivery = true;
                                            }
                                        }
                                    }

                                    // Unlike initView, these fields are set without an emptiness
                                    // check, and optString returns "" for a missing key, so a
                                    // missing value clears the label.
                                    ivAvatar.setImageURI(mModel.userIcon);
                                    tvDept.setText(mModel.deptName);
                                    tvDoctorLabel.setText(mModel.labelNames);
                                    tvHospital.setText(mModel.hospitalName);
                                    if (!AppUtils.isEmptyOrNull(mModel.skills)) {
                                        // Skills are rewritten only when non-empty; otherwise the
                                        // earlier text stays.
                                        tvSkills.setText(getString(R.string.skill_) + mModel.skills);
                                    }

                                    tvInquiryNum.setText(mModel.inquiryCount + "");
                                    tvFansNum.setText(mModel.subscribeCount + "");
                                    // The score is rounded through AppUtils.roundFloat to one
                                    // decimal and compared as text. When the text is exactly "0.0"
                                    // (which includes a missing score), the row shows "no score"
                                    // without its drawable, in the title colour, at 12dp. Any
                                    // other value is shown as the number.
                                    String str = String.valueOf(AppUtils.roundFloat(mModel.commentScore, 1));
                                    if (str.equals("0.0")) {
                                        tvServiceScoreNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                        tvServiceScoreNum.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                                        tvServiceScoreNum.setText(getString(R.string.no_score));
                                        tvServiceScoreNum.getPaint().setTextSize(AppUtils.dpToPx(DiseaseManageActivity.this, 12));
                                    } else {
                                        tvServiceScoreNum.setText(str);
                                    }

                                    JSONArray array = data.optJSONArray("blood_sugar_pkg_list");
                                    if (array != null) {
                                        // Cleared only inside this branch, so a response without
                                        // the array leaves the previous packages in place.
                                        listPkg.clear();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject pkg = array.optJSONObject(i);
                                            if (pkg != null) {
                                                Config config = new Config();
                                                config.id = pkg.optInt("id");
                                                config.title = pkg.optString("title");
                                                config.description = pkg.optString("description");
                                                config.imageUrl = pkg.optString("image_url");
                                                pkg.optDouble("original_price");
                                                config.currentPrice = (float) pkg.optDouble("current_price");
                                                config.simpleTitle = pkg.optString("simple_title");
                                                config.bloodSugarMeterTitle = pkg.optString("blood_sugar_meter_title");
                                                // Meter and test-paper prices default to 0, so a
                                                // package without accessories adds nothing to the
                                                // totals.
                                                config.bloodSugarMeterPrice = (float) pkg.optDouble("blood_sugar_meter_price", 0);
                                                config.bloodSugarMeterImage = pkg.optString("blood_sugar_meter_image");
                                                // The accessory can be removed only when the flag is
                                                // exactly 1; any other value or a missing value
                                                // means it stays in the order.
                                                config.canCancelBloodSugarMeter = pkg.optInt("can_cancel_blood_sugar_meter") == 1;
                                                config.bloodSugarTestPaperTitle = pkg.optString("blood_sugar_test_paper_title");
                                                config.bloodSugarTestPaperPrice = (float) pkg.optDouble("blood_sugar_test_paper_price", 0);
                                                config.bloodSugarTestPaperImage = pkg.optString("blood_sugar_test_paper_image");
                                                config.canCancelBloodSugarTestPaper = pkg.optInt("can_cancel_blood_sugar_test_paper") == 1;

                                                config.imageTextDescription = pkg.optString("image_text_description");
                                                // Service days are stored in retries. showBuyDialog2
                                                // treats retries <= 0 as a package without service
                                                // days.
                                                config.retries = pkg.optInt("days");
                                                listPkg.add(config);
                                            }
                                        }
                                    }
                                    // The price label shows the first package's current price per
                                    // month, built from a currency sign and the float text; for
                                    // example 99 gives "99.0/月" after the sign. With no packages
                                    // the label is hidden.
                                    if (listPkg.size() > 0) {
                                        tvPrice.setText("\uffe5" + listPkg.get(0).currentPrice + "/月");
                                    } else {
                                        tvPrice.setVisibility(View.GONE);
                                    }

                                    // 全局配置
                                    JSONObject config = data.optJSONObject("global_config");
                                    // Service title, description and icon fill the service card.
                                    // The customer-service phone and text and the expiry tips go
                                    // into static DialogUtils fields, which each successful load
                                    // overwrites.
                                    if (config != null) {
                                        tvServiceTitle.setText(config.optString("blood_sugar_service_title"));
                                        tvServiceDesc.setText(config.optString("blood_sugar_service_description"));
                                        ivServiceIcon.setImageURI(config.optString("blood_sugar_service_image"));

                                        DialogUtils.contactMobile = config.optString("blood_sugar_service_cs_mobile");
                                        DialogUtils.contactDesc = config.optString("blood_sugar_service_cs_description");
                                        DialogUtils.bloodServiceExpiredTips = config.optString("blood_sugar_expired_tips");
                                    }

                                    // 是否已购买
                                    JSONObject orderData = data.optJSONObject("blood_sugar_order");
                                    // An order object marks the service as bought. When it is
                                    // absent, isBuy keeps its earlier value.
                                    if (orderData != null) {
                                        isBuy = true;
                                        mModel.orderId = orderData.optString("id");
                                        mModel.dietitianId = orderData.optString("dietitian_id");

                                        // 过期时间
                                        expireTime = orderData.optLong("expire_time");
                                        JSONObject pkgObj = orderData.optJSONObject("pkgInfo");
                                        // When pkgInfo is missing, pkgDesc keeps its earlier
                                        // value, for example the description saved when Pay was
                                        // pressed.
                                        pkgDesc = pkgObj == null ? pkgDesc : pkgObj.optString("description");
                                        // 订单未过期
                                        isHideService = !orderData.optBoolean("expired");
                                    }
                                }
                                // Runs on every successful response, even when "data" is null, so
                                // the page always reflects the current isBuy.
                                refreshView();
                            } else {
                                // Shows the server's message when there is one; otherwise the
                                // generic time-out text.
                                if (!TextUtils.isEmpty(json.optString("msg"))) {
                                    DialogUtils.showToast(DiseaseManageActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(DiseaseManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(DiseaseManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // When the activity is finishing, no toast is shown and the loading dialog
                        // is not cancelled here.
                        if (DiseaseManageActivity.this.isFinishing()) {
                            return;
                        }
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(DiseaseManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                },
                new RequestParams(mModel.id, true).toString(), true);
    }

    /**
     * 请求关注、取消关注
     */
    private void requestSubscribe(final boolean subscribe) {
        // Sends doctorId and the wanted state. On success the model takes the requested value and
        // the button is redrawn; otherwise the page shows the server message or the time-out text.
        // Either way the loading dialog is closed.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.doctorSubscribeUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        mModel.subscribed = subscribe;
                        refreshFollow();
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(DiseaseManageActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(DiseaseManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(DiseaseManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(DiseaseManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("doctorId", mModel.id),
                new HttpParam("subscribe", subscribe)}).toString(), true);
    }

    /**
     * 购买弹窗
     */
    private void showBuyDialog2() {
        // Package dialog in the second style. It lists the packages, shows the tapped package's
        // HTML detail in a WebView and has a tab for delivery details. The total is always the
        // package price plus the meter and test-paper prices, with nothing to deselect.
        DiseasePkgAdapter2 pkgAdapter2 = new DiseasePkgAdapter2(this);

        // While an order has not expired, only packages without service days are offered. Example:
        // listPkg days [30, 0] leaves only the second package.
        if (isHideService) {
            // 仅显示未设置服务天数的方案
            List<Config> loopList = new ArrayList<>();
            for (Config item : listPkg) {
                if (item.retries <= 0) {
                    loopList.add(item);
                }
            }
            pkgAdapter2.addAll(loopList);
        } else {
            // 显示全部
            pkgAdapter2.addAll(listPkg);
        }

        // No dialog is built when nothing is left to offer; the user gets a toast instead.
        if (pkgAdapter2.getItemCount() == 0) {
            // 无可用服务方案
            DialogUtils.showToast(this, R.string.no_pkg_yet, Toast.LENGTH_SHORT);
            return;
        }

        // Caps the dialog at 85% of the screen height; for example 2000 px gives 1700.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_buy_pkg2, null, false);
        ((MaxHeightLayout) view).setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.85f));

        final LinearLayout layoutDeliveryInfo = (LinearLayout) view.findViewById(R.id.layoutDeliveryInfo);
        RecyclerView rvPkg = (RecyclerView) view.findViewById(R.id.rvPkg);
        TextView tvPkgTitle = (TextView) view.findViewById(R.id.tvPkgTitle);
        tvPkgTitle.getPaint().setFakeBoldText(true);
        ConstraintLayout layoutDeliveryDetail = (ConstraintLayout) view.findViewById(R.id.layoutDeliveryDetail);
        final EditText etAddressee = (EditText) view.findViewById(R.id.etAddressee);
        final EditText etContact = (EditText) view.findViewById(R.id.etContact);
        final EditText etAddress = (EditText) view.findViewById(R.id.etAddress);
        RadioGroup rgMenu = (RadioGroup) view.findViewById(R.id.rgMenu);
        final WebView wvImage = (WebView) view.findViewById(R.id.wvImage);
        final TextView tvPkgContent = (TextView) view.findViewById(R.id.tvPkgContent);
        final TextView tvPkgDesc = (TextView) view.findViewById(R.id.tvPkgDesc);
        final TextView tvTotalMoney = (TextView) view.findViewById(R.id.tvTotalMoney);


        etAddressee.setText(UserInfo.getInstance().avatar);
        etContact.setText(UserInfo.getInstance().sessionKey);

        // The tabs switch between the package-detail WebView and the delivery fields.
        rgMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbPkgDetail) {
                    layoutDeliveryInfo.setVisibility(View.GONE);
                    wvImage.setVisibility(View.VISIBLE);
                } else {
                    layoutDeliveryInfo.setVisibility(View.VISIBLE);
                    wvImage.setVisibility(View.GONE);
                }
            }
        });
        // The listener is attached first, so this call runs it and the detail tab starts visible.
        rgMenu.check(R.id.rbPkgDetail);

        if (!AppUtils.isEmptyOrNull(UserInfo.getInstance().province)) {
            etAddress.setText(UserInfo.getInstance().province);
        }

        rvPkg.setAdapter(pkgAdapter2);

        RecyclerView.LayoutManager layoutManager2 = new AutoLineLayoutManager();
        layoutManager2.setAutoMeasureEnabled(true);
        rvPkg.setLayoutManager(layoutManager2);
        // Each package chip gets a 10dp gap to its right and below it.
        rvPkg.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView rv, RecyclerView.State state) {
                super.getItemOffsets(rect, view, rv, state);
                rect.bottom = AppUtils.dpToPx(DiseaseManageActivity.this, 10);
                rect.right = AppUtils.dpToPx(DiseaseManageActivity.this, 10);
            }
        });

        // The position refers to the adapter, so the filtered list resolves correctly. The
        // package's HTML is Base64-encoded without padding and loaded as base64 data. The total
        // uses "0.##": for example 99 + 120 + 30.5 gives "249.5", and 100 + 0 + 0 gives "100".
        pkgAdapter2.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                Config config = (Config) pkgAdapter2.getItem(position);
                String content = Base64.encodeToString(config.imageTextDescription.getBytes(), Base64.NO_PADDING);
                wvImage.loadData(content, "text/html; charset=UTF-8", "base64");
                tvPkgContent.setText(config.title);
                tvPkgDesc.setText(config.description);
                totalPrice = config.currentPrice + config.bloodSugarMeterPrice + config.bloodSugarTestPaperPrice;
                DecimalFormat df = new DecimalFormat("0.##");
                String totalMoneyStr = df.format(totalPrice);
                tvTotalMoney.setText("\uffe5" + totalMoneyStr);
            }
        });


        // If hospital pickup is supported, it is preselected, and home delivery is hidden when
        // unsupported. If pickup is unsupported, home delivery is forced and the address block is
        // shown. The delivery listener is attached later, so these check calls do not run it.
        final RadioGroup rgDeliveryWay = (RadioGroup) view.findViewById(R.id.rgDeliveryWay);
        if (mModel.hospitalPick) {
            // 院内自提
            rgDeliveryWay.check(R.id.rbHospitalPick);
            if (!mModel.homeDelivery) {
                // 不支持送货上门
                view.findViewById(R.id.rbHomeDelivery).setVisibility(View.GONE);
                layoutDeliveryDetail.setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.rbHospitalPick).setVisibility(View.GONE);
            // 送货上门
            rgDeliveryWay.check(R.id.rbHomeDelivery);
            layoutDeliveryDetail.setVisibility(View.VISIBLE);
        }


        view.findViewById(R.id.tvPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, phone and address are required only for home delivery; each empty field
                // shows its own hint as the toast.
                int deliveryId = rgDeliveryWay.getCheckedRadioButtonId();
                if (deliveryId != R.id.rbHospitalPick) {
                    if (TextUtils.isEmpty(etAddressee.getText().toString())) {
                        DialogUtils.showToast(DiseaseManageActivity.this, etAddressee.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (TextUtils.isEmpty(etContact.getText().toString())) {
                        DialogUtils.showToast(DiseaseManageActivity.this, etContact.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (TextUtils.isEmpty(etAddress.getText().toString())) {
                        DialogUtils.showToast(DiseaseManageActivity.this, etAddress.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // The user-agreement box must be checked before any payment starts.
                CheckBox cbAgreement = (CheckBox) view.findViewById(R.id.cbAgreement);
                if (!cbAgreement.isChecked()) {
                    DialogUtils.showToast(DiseaseManageActivity.this, R.string.please_agree_user_protocol_first, Toast.LENGTH_SHORT);
                    return;
                }

                SettingsRecord record = new SettingsRecord();
                // Takes the adapter's current item. totalPrice is the value computed by the most
                // recent item click.
                Config config = (Config) pkgAdapter2.getItem(pkgAdapter2.getCurIndex());
                record.receiveAddress = etAddress.getText().toString();
                // The accessory flags come from whether the package has meter or test-paper
                // titles, because this dialog has no check boxes.
                record.buyMeter = !AppUtils.isEmptyOrNull(config.bloodSugarMeterTitle);
                record.buyTestPaper = !AppUtils.isEmptyOrNull(config.bloodSugarTestPaperTitle);
                record.doctorId = mModel.id;
                record.receiveMobile = etContact.getText().toString();
                record.pkgId = config.id;
                record.receiveName = etAddressee.getText().toString();
                // Uses the same codes as receive_types: 0 for hospital pickup, 1 for home
                // delivery.
                record.receiveType = rgDeliveryWay.getCheckedRadioButtonId() == R.id.rbHospitalPick ? 0 : 1;
                record.pkgTitle = config.title;
                record.totalPrice = totalPrice;
                // Saved before payment, so the after-purchase tips still have text if the reloaded
                // order has no pkgInfo.
                pkgDesc = config.description;

                // The cart carries the record as its provider, the same total, and one name/value
                // row holding the package title.
                InquiryCart inquiryCart = new InquiryCart(2);
                inquiryCart.provider = record;
                inquiryCart.price = totalPrice;
                ArrayList<NameValue> nameValueList = new ArrayList<>();
                nameValueList.add(new NameValue(getString(R.string.order_data), config.title));
                inquiryCart.items = nameValueList;

                // The payment result returns through onActivityResult under REQUEST_CODE_PAY.
                PayActivity.launch(DiseaseManageActivity.this, inquiryCart, REQUEST_CODE_PAY);
            }
        });
        // Opens an info dialog with bold headings and a close icon. Its 440dp height is applied
        // after show(), once the dialog holds the view.
        view.findViewById(R.id.tvViewDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = LayoutInflater.from(DiseaseManageActivity.this)
                        .inflate(R.layout.dialog_online_consultation, null, false);
                TextView tvFirst = (TextView) dialogView.findViewById(R.id.tvFirst);
                tvFirst.getPaint().setFakeBoldText(true);
                TextView tvSecond = (TextView) dialogView.findViewById(R.id.tvSecond);
                tvSecond.getPaint().setFakeBoldText(true);
                TextView tvThird = (TextView) dialogView.findViewById(R.id.tvThird);
                tvThird.getPaint().setFakeBoldText(true);
                final CustomDialog dialog = new CustomDialog(DiseaseManageActivity.this, dialogView);
                dialog.show();
                dialogView.getLayoutParams().height = AppUtils.dpToPx(DiseaseManageActivity.this, 440);
                dialogView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        });

        // Switching delivery method shows or hides the address fields.
        rgDeliveryWay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbHospitalPick) {
                    layoutDeliveryDetail.setVisibility(View.GONE);
                } else {
                    layoutDeliveryDetail.setVisibility(View.VISIBLE);
                }
            }
        });

        // The dialog is anchored to the bottom, and its view is stretched to the full screen width
        // after it is shown.
        buyDialog = new CustomDialog(this, view);
        buyDialog.getWindow().setGravity(Gravity.BOTTOM);
        buyDialog.show();

        // Preselects the first package after the dialog is shown.
        pkgAdapter2.setCurIndex(0);
        view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 购买弹窗
     */
    private void showBuyDialog() {
        // With no packages this returns silently; unlike showBuyDialog2 it shows no toast.
        if (listPkg.size() == 0) {
            return;
        }
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_buy_pkg, null, false);
        ((MaxHeightLayout) view).setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.85f));

        RecyclerView rvPkg = (RecyclerView) view.findViewById(R.id.rvPkg);
        TextView tvPkgTitle = (TextView) view.findViewById(R.id.tvPkgTitle);
        tvPkgTitle.getPaint().setFakeBoldText(true);
        TextView tvPkgDetail = (TextView) view.findViewById(R.id.pkgDetail);
        tvPkgDetail.getPaint().setFakeBoldText(true);
        RecyclerView rvPkgDetail = (RecyclerView) view.findViewById(R.id.rvPkgDetail);
        ConstraintLayout layoutDeliveryDetail = (ConstraintLayout) view.findViewById(R.id.layoutDeliveryDetail);
        final EditText etAddressee = (EditText) view.findViewById(R.id.etAddressee);
        final EditText etContact = (EditText) view.findViewById(R.id.etContact);
        final EditText etAddress = (EditText) view.findViewById(R.id.etAddress);

        etAddressee.setText(UserInfo.getInstance().avatar);
        etContact.setText(UserInfo.getInstance().sessionKey);
        if (!AppUtils.isEmptyOrNull(UserInfo.getInstance().province)) {
            etAddress.setText(UserInfo.getInstance().province);
        }

        final DiseasePkgAdapter pkgAdapter = new DiseasePkgAdapter(this);
        rvPkg.setAdapter(pkgAdapter);
        // Three-column grid. The decoration adds a 10dp top gap to every row after the first, with
        // row = position / 3; for example position 4 is row 1 and gets the gap, while position 2
        // is row 0 and gets none.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        rvPkg.setLayoutManager(layoutManager);
        rvPkg.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView rv, RecyclerView.State state) {
                super.getItemOffsets(rect, view, rv, state);
                int line = rv.getChildAdapterPosition(view) / 3;
                if (line > 0) {
                    rect.top = AppUtils.dpToPx(DiseaseManageActivity.this, 10);
                }
            }
        });
        // All packages are added unfiltered, so adapter positions equal listPkg indexes;
        // refreshDiseaseDetail and the Pay handler rely on that.
        pkgAdapter.addAll(listPkg);

        final DiseasePkgDetailAdapter pkgDetailAdapter = new DiseasePkgDetailAdapter(this);
        rvPkgDetail.setAdapter(pkgDetailAdapter);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvPkgDetail.setLayoutManager(layoutManager);

        pkgAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Rebuilds the detail rows and the total for the tapped package.
                refreshDiseaseDetail(view, position, pkgDetailAdapter);
            }
        });

        final RadioGroup rgDeliveryWay = (RadioGroup) view.findViewById(R.id.rgDeliveryWay);
        if (mModel.hospitalPick) {
            // 院内自提
            rgDeliveryWay.check(R.id.rbHospitalPick);
            if (!mModel.homeDelivery) {
                // 不支持送货上门
                view.findViewById(R.id.rbHomeDelivery).setVisibility(View.GONE);
                layoutDeliveryDetail.setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.rbHospitalPick).setVisibility(View.GONE);
            // 送货上门
            rgDeliveryWay.check(R.id.rbHomeDelivery);
            layoutDeliveryDetail.setVisibility(View.VISIBLE);
        }

        // Sets the index that the Pay handler later reads through getCurIndex.
        pkgAdapter.setCurIndex(0);
        view.findViewById(R.id.tvPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int deliveryId = rgDeliveryWay.getCheckedRadioButtonId();
                if (deliveryId != R.id.rbHospitalPick) {
                    if (TextUtils.isEmpty(etAddressee.getText().toString())) {
                        DialogUtils.showToast(DiseaseManageActivity.this, etAddressee.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (TextUtils.isEmpty(etContact.getText().toString())) {
                        DialogUtils.showToast(DiseaseManageActivity.this, etContact.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (TextUtils.isEmpty(etAddress.getText().toString())) {
                        DialogUtils.showToast(DiseaseManageActivity.this, etAddress.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                CheckBox cbAgreement = (CheckBox) view.findViewById(R.id.cbAgreement);
                if (!cbAgreement.isChecked()) {
                    DialogUtils.showToast(DiseaseManageActivity.this, R.string.please_agree_user_protocol_first, Toast.LENGTH_SHORT);
                    return;
                }

                // Valid because the adapter holds listPkg in the same order.
                Config config = listPkg.get(pkgAdapter.getCurIndex());
                SettingsRecord record = new SettingsRecord();
                record.receiveAddress = etAddress.getText().toString();
                // Unlike showBuyDialog2, these reflect the check boxes toggled in the detail list.
                record.buyMeter = buyMeter;
                record.buyTestPaper = buyTestPaper;
                record.doctorId = mModel.id;
                record.receiveMobile = etContact.getText().toString();
                record.pkgId = config.id;
                record.receiveName = etAddressee.getText().toString();
                record.receiveType = rgDeliveryWay.getCheckedRadioButtonId() == R.id.rbHospitalPick ? 0 : 1;
                record.pkgTitle = config.title;
                record.totalPrice = totalPrice;
                pkgDesc = config.description;

                InquiryCart inquiryCart = new InquiryCart(2);
                inquiryCart.provider = record;
                inquiryCart.price = totalPrice;
                ArrayList<NameValue> nameValueList = new ArrayList<>();
                nameValueList.add(new NameValue(getString(R.string.order_data), record.pkgTitle));
                inquiryCart.items = nameValueList;

                PayActivity.launch(DiseaseManageActivity.this, inquiryCart, REQUEST_CODE_PAY);
            }
        });
        view.findViewById(R.id.tvViewDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = LayoutInflater.from(DiseaseManageActivity.this)
                        .inflate(R.layout.dialog_online_consultation, null, false);
                TextView tvFirst = (TextView) dialogView.findViewById(R.id.tvFirst);
                tvFirst.getPaint().setFakeBoldText(true);
                TextView tvSecond = (TextView) dialogView.findViewById(R.id.tvSecond);
                tvSecond.getPaint().setFakeBoldText(true);
                TextView tvThird = (TextView) dialogView.findViewById(R.id.tvThird);
                tvThird.getPaint().setFakeBoldText(true);
                final CustomDialog dialog = new CustomDialog(DiseaseManageActivity.this, dialogView);
                dialog.show();
                dialogView.getLayoutParams().height = AppUtils.dpToPx(DiseaseManageActivity.this, 440);
                dialogView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        });

        rgDeliveryWay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbHospitalPick) {
                    layoutDeliveryDetail.setVisibility(View.GONE);
                } else {
                    layoutDeliveryDetail.setVisibility(View.VISIBLE);
                }
            }
        });

        buyDialog = new CustomDialog(this, view);
        buyDialog.getWindow().setGravity(Gravity.BOTTOM);
        buyDialog.show();

        view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 刷新方案详情
     */
    private void refreshDiseaseDetail(View dialogView, int position, DiseasePkgDetailAdapter pkgDetailAdapter) {
        // Builds the detail rows: the package itself, which cannot be removed, then the meter and
        // the test paper when their titles exist. It resets the two buy flags, shows check boxes
        // when either accessory can be removed, and starts the total with all three prices.
        Config config = listPkg.get(position);
        TextView tvPkgDesc = (TextView) dialogView.findViewById(R.id.tvPkgDesc);
        TextView tvTotalMoney = (TextView) dialogView.findViewById(R.id.tvTotalMoney);

        tvPkgDesc.setText(config.description);

        List<Measurement2> measurement2List = new ArrayList<>();

        Measurement2 m = new Measurement2();
        m.name = config.title;
        m.price = config.currentPrice;
        m.imageUrl = config.imageUrl;
        m.canCancel = false;
        measurement2List.add(m);

        buyMeter = false;
        buyTestPaper = false;
        // An accessory counts as bought whenever its title is non-empty, until its check box is
        // cleared.
        if (!AppUtils.isEmptyOrNull(config.bloodSugarMeterTitle)) {
            buyMeter = true;
            m = new Measurement2();
            m.name = config.bloodSugarMeterTitle;
            m.price = config.bloodSugarMeterPrice;
            m.imageUrl = config.bloodSugarMeterImage;
            m.canCancel = config.canCancelBloodSugarMeter;
            measurement2List.add(m);
        }
        if (!AppUtils.isEmptyOrNull(config.bloodSugarTestPaperTitle)) {
            buyTestPaper = true;
            m = new Measurement2();
            m.name = config.bloodSugarTestPaperTitle;
            m.price = config.bloodSugarTestPaperPrice;
            m.imageUrl = config.bloodSugarTestPaperImage;
            m.canCancel = config.canCancelBloodSugarTestPaper;
            measurement2List.add(m);
        }
        pkgDetailAdapter.showCheckBox(config.canCancelBloodSugarMeter || config.canCancelBloodSugarTestPaper);
        // Example: package 99, meter 120, test paper 30 gives 249. Clearing the meter's box
        // subtracts 120, and the label then shows "129".
        totalPrice = config.currentPrice + config.bloodSugarMeterPrice + config.bloodSugarTestPaperPrice;
        pkgDetailAdapter.setTotalPrice(totalPrice);
        DecimalFormat df = new DecimalFormat("0.##");
        String totalMoneyStr = df.format(totalPrice);
        tvTotalMoney.setText("\uffe5" + totalMoneyStr);

        pkgDetailAdapter.setOnCheckBoxChangeListener(new DiseasePkgDetailAdapter.OnCheckBoxChangedListener() {
            @Override
            public void onChanged(String title, boolean checked) {
                // Rows are matched by title; if the meter and test-paper titles are equal, only
                // the meter branch runs. A title that matches neither leaves the total unchanged.
                if (title.equals(config.bloodSugarMeterTitle)) {
                    buyMeter = checked;
                    if (checked) {
                        totalPrice += config.bloodSugarMeterPrice;
                    } else {
                        totalPrice -= config.bloodSugarMeterPrice;
                    }
                } else if (title.equals(config.bloodSugarTestPaperTitle)) {
                    buyTestPaper = checked;
                    if (checked) {
                        totalPrice += config.bloodSugarTestPaperPrice;
                    } else {
                        totalPrice -= config.bloodSugarTestPaperPrice;
                    }
                }
                DecimalFormat df = new DecimalFormat("0.##");
                String str = df.format(totalPrice);
                tvTotalMoney.setText("\uffe5" + str);
            }
        });

        // The adapter gets the new rows after the listener and total are set.
        pkgDetailAdapter.reset(measurement2List);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful payment, the purchase dialog is closed and a success dialog shows the
        // tip text returned by PayActivity. The detail is then reloaded to pick up the new order;
        // other result codes do nothing.
        if (requestCode == REQUEST_CODE_PAY) {
            if (resultCode == RESULT_OK) {
                buyDialog.cancel();
                buyDialog = null;
                DialogUtils.showBaseDialog(this,
                        getString(R.string.pay_success),
                        data.getStringExtra("intent_buy_success_tips"),
                        getString(R.string.confirm));

                requestDoctorDetail(false);
            }
        } else if (requestCode == REQUEST_CODE_BLOOD_MANAGE) {
            // BloodManageActivity reported OK, so the page switches to its bought state without a
            // reload.
            if (resultCode == RESULT_OK) {
                isBuy = true;
                refreshView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The caller always receives the updated model. The result is RESULT_OK only when an order
        // id was read from the detail response; otherwise it is RESULT_CANCELED.
        Intent intent = new Intent();
        intent.putExtra("intent_doctor_model", mModel);
        if (!TextUtils.isEmpty(mModel.orderId)) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        super.onBackPressed();
    }
}
