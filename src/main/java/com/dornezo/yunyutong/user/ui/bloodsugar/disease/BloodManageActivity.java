/*
 * Shows a doctor's blood-sugar management service, lets the user follow the doctor, and sells
 * service packages through one of two bottom-sheet purchase dialogs. onCreate fills the header
 * from the DoctorModel in the intent, then asks the server for the follow status and for the full
 * detail. The detail response overwrites model fields, rebuilds listPkg, fills the service section
 * and, when an order is present, switches the screen into its bought state through refreshView.
 * Both dialogs read listPkg and share totalPrice, pkgDesc and buyDialog; paying goes through
 * PayActivity, and a successful result closes the dialog and reloads the detail. On back, the
 * updated model is returned to the caller, with RESULT_OK only when an order id is known.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.BuyTestPaperActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.MaxHeightLayout;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.HttpParam;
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

import util.TextBuilder;
import util.ViewUtils;

import util.DateUtils;
import util.SpanUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodManageActivity extends BaseActivity {

    /**
     * Request code for PayActivity; onActivityResult reacts only to this code combined with
     * RESULT_OK.
     */
    private final int REQUEST_CODE_PAY = 2101;
    private final int PERMISSION_CODE_PHONE = 2111;

    /**
     * Intent extra key set by launch; when true, the blood-manage button returns to the caller
     * instead of opening BloodSugarActivity.
     */
    private static final String INTENT_FROM_BLOOD = "intent_from_blood";

    private SimpleDraweeView ivAvatar;
    private TextView tvName;
    private TextView tvDept;
    private TextView tvDoctorLabel;
    private TextView tvHospital;
    private TextView tvSkills;
    private TextView tvFollow;
    private TextView tvFansNum;
    private TextView tvInquiryNum;
    private TextView tvServiceScoreNum;
    private SimpleDraweeView ivServiceIcon;
    private TextView tvServiceTitle;
    private TextView tvServiceDesc;
    private SimpleDraweeView ivServiceProcess;
    private CustomWebView wvServiceInst;
    private TextView tvPrice;
    private ImageView ivContactService;
    private TextView tvBuy;
    private LinearLayout layoutBuy;
    private TextView tvConsultNow;
    private ConstraintLayout layoutAfterBuy;

    private TextView tvAfterBuyTips;
    private TextView tvBloodManage;
    private TextView tvServiceExpire;
    private TextView tvBuyTestPaper;

    /**
     * The purchase dialog currently on screen, from either showBuyDialog or showBuyDialog2;
     * onActivityResult cancels it after a successful payment and clears the reference.
     */
    private CustomDialog buyDialog;
    /**
     * Packages parsed from the last detail response, in server order; cleared and refilled on
     * every successful parse, read by both dialogs and by refreshDiseaseDetail by index.
     */
    private List<Config> listPkg = new ArrayList<>();
    private DoctorModel mModel;

    /**
     * Starts from the model's bought flag and becomes true once a detail response contains an
     * order; it decides the main button's action and the layout chosen in refreshView.
     */
    private boolean isBuy = false;
    /**
     * Meter and test-paper choices for the first dialog only: refreshDiseaseDetail sets them from
     * the chosen package and the checkbox listener updates them; the pay handler copies them into
     * the record.
     */
    private boolean buyMeter;
    private boolean buyTestPaper;
    /**
     * Price of the current selection, written by both dialogs when a package is picked and
     * adjusted by the checkboxes; it is sent as the record total and the cart price.
     */
    private float totalPrice;
    /**
     * Expiry of the current order, taken from the detail response and printed as yyyy/MM/dd in
     * refreshView; it stays 0 when no order was returned.
     */
    private long expireTime = 0;
    /**
     * True when the returned order is not expired; showBuyDialog2 then lists only packages whose
     * retries value is zero or less.
     */
    private boolean isHideService = false;
    /**
     * Description shown after the tips prefix in the bought layout; set from the order's pkgInfo,
     * or at pay time from the selected package so it is available if the reloaded order carries no
     * pkgInfo.
     */
    private String pkgDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must be read before initView, which reads it at once; it has to be put in the
        // intent under this key, as both launch methods do.
        mModel = getIntent().getParcelableExtra("intent_doctor_model");
        isBuy = mModel.bought;
        initView();

        // The follow status and detail requests run in parallel and each updates only its own
        // views, so they may finish in either order.
        isSubscribe();

        requestDoctorDetail(true);
    }

    /**
     * Binds the views, makes headings bold, fills the header from the model passed in (detail
     * values replace it later), and wires the buttons whose behaviour depends on isBuy and
     * pkgShowType at click time.
     */
    private void initView() {
        setContentView(R.layout.activity_blood_manage);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivAvatar = findViewById(R.id.ivAvatar);
        tvName = findViewById(R.id.tvName);
        tvDept = findViewById(R.id.tvDept);
        tvDoctorLabel = findViewById(R.id.tvDoctorLabel);
        tvHospital = findViewById(R.id.tvHospital);
        tvSkills = findViewById(R.id.tvSkills);
        tvFollow = findViewById(R.id.tvFollow);
        tvInquiryNum = findViewById(R.id.tvInquiryNum);
        tvFansNum = findViewById(R.id.tvFansNum);
        tvServiceScoreNum = findViewById(R.id.tvServiceScoreNum);
        ivServiceIcon = findViewById(R.id.ivServiceIcon);
        tvServiceTitle = findViewById(R.id.tvServiceTitle);
        tvServiceDesc = findViewById(R.id.tvServiceDesc);
        ivServiceProcess = findViewById(R.id.ivServiceProcess);
        wvServiceInst = findViewById(R.id.wvServiceInst);
        tvPrice = findViewById(R.id.tvPrice);
        ivContactService = findViewById(R.id.ivContactService);
        tvBuy = findViewById(R.id.tvBuy);
        layoutBuy = findViewById(R.id.layoutBuy);
        tvConsultNow = findViewById(R.id.tvConsultNow);
        layoutAfterBuy = findViewById(R.id.layoutAfterBuy);

        tvAfterBuyTips = findViewById(R.id.tvAfterBuyTips);
        tvBloodManage = findViewById(R.id.tvBloodManage);
        tvServiceExpire = findViewById(R.id.tvServiceExpire);
        tvBuyTestPaper = findViewById(R.id.tvBuyTestPaper);

        // Text in the service-instruction web view is drawn at 95% of the default size.
        wvServiceInst.getSettings().setTextZoom(95);

        TextView tvService = findViewById(R.id.tvService);
        TextView tvServiceProcess = findViewById(R.id.tvServiceProcess);
        TextView tvServiceInst = findViewById(R.id.tvServiceInst);
        tvServiceInst.getPaint().setFakeBoldText(true);
        tvServiceProcess.getPaint().setFakeBoldText(true);
        tvService.getPaint().setFakeBoldText(true);
        tvName.getPaint().setFakeBoldText(true);
        tvInquiryNum.getPaint().setFakeBoldText(true);
        tvFansNum.getPaint().setFakeBoldText(true);
        tvServiceScoreNum.getPaint().setFakeBoldText(true);
        tvServiceTitle.getPaint().setFakeBoldText(true);

        // Each header field is set only when the passed-in model has a value, so the layout's own
        // text stays for missing ones until the detail response arrives.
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
        // The skills line always starts with the label string; the model's skills are appended
        // only when present.
        tvSkills.setText(getString(R.string.skill_));
        if (!AppUtils.isEmptyOrNull(mModel.skills)) {
            tvSkills.append(mModel.skills);
        }
        // This button is visible only in the bought state; pkgShowType 0 opens the separate
        // test-paper purchase screen, any other value reuses the second package dialog.
        tvBuyTestPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mModel.pkgShowType == 0) {
                    BaseActivity.launch(BloodManageActivity.this, BuyTestPaperActivity.class);
                } else {
                    showBuyDialog2();
                }
            }
        });
        // Choice made on each click: a bought user goes to consultation, otherwise pkgShowType 0
        // opens the grid dialog and any other value the list dialog.
        tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isBuy) {
                    ConsultActivity.launch(BloodManageActivity.this, mModel);
                } else if (mModel.pkgShowType == 0) {
                    showBuyDialog();
                } else {
                    showBuyDialog2();
                }
            }
        });

        // This second buy button always opens the first dialog, whatever pkgShowType is.
        findViewById(R.id.tvBuy1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuyDialog();
            }
        });

        ivContactService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showContactServiceDialog(BloodManageActivity.this);
            }
        });

        // Requests the opposite of the current state; the model and the button change only after
        // the server confirms.
        tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSubscribe(!mModel.subscribed);
            }
        });
    }

    /**
     * Asks the server whether the user follows this doctor and, on a success flag, stores the
     * answer in the model and restyles the follow button.
     */
    private void isSubscribe() {

        ApiClient.send(ApiUrls.doctorSubscribeStatusUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        mModel.subscribed = object.optBoolean("data");
                        refreshFollow();
                    }
                } catch (JSONException ignored) {
                }
            }

            // Failures and parse errors are ignored, so the follow button keeps its layout
            // appearance until a later request succeeds.
            @Override
            public void onFailure(Throwable error, String content) {

            }
        }, new RequestParams(mModel.id, true).toString(), true);
    }

    /**
     * Sends doctorId and the wanted subscribe value behind a loading dialog; isFollow is final
     * because the response handler uses it to update the model.
     */
    private void requestSubscribe(final boolean isFollow) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);

        ApiClient.send(ApiUrls.doctorSubscribeUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        mModel.subscribed = isFollow;
                        refreshFollow();
                    } else {
                        // A server message is preferred for the toast; an empty one falls back to
                        // the time_out string, as a parse error or network failure also does.
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(BloodManageActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BloodManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BloodManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Running in finally makes sure the loading dialog is dismissed on success,
                    // server refusal and parse errors alike.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(BloodManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("doctorId", mModel.id)
                , new HttpParam("subscribe", isFollow)
        ).toString(), true);
    }

    /**
     * Followed shows the followed label in the secondary title colour on a filled shape; not
     * followed shows "+ " before the follow label in pink with a pink outline.
     */
    private void refreshFollow() {
        if (mModel.subscribed) {
            tvFollow.setText(getString(R.string.followed));
            tvFollow.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
        } else {
            tvFollow.setText(TextBuilder.newStringBuilder("+ ").append(getString(R.string.follow)).toString());
            tvFollow.setTextColor(getResources().getColor(R.color.pink));
            tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
        }
    }

    /**
     * Switches between the bought layout and the purchase layout from isBuy; it reads pkgDesc,
     * expireTime and pkgShowType, so it must run after the detail response has set them.
     */
    private void refreshView() {
        if (isBuy) {
            if (mModel.pkgShowType == 0) {
                tvBuyTestPaper.setText(R.string.buy_test_paper);
            } else {
                tvBuyTestPaper.setText(R.string.buy_blood_pkg);
            }
            tvBuy.setText(R.string.nutrition_clinic_consult);
            layoutAfterBuy.setVisibility(View.VISIBLE);
            tvAfterBuyTips.setText(R.string.tips_);
            // A null pkgDesc becomes an empty span, so the tips line then shows only its prefix.
            SpannableString spannableString = new SpannableString(pkgDesc == null ? "" : pkgDesc);
            SpanUtils.setForegroundColor(spannableString, getResources().getColor(R.color.colorSecondTitle));
            tvAfterBuyTips.append(spannableString);
            tvServiceExpire.setText(getString(R.string.service_expire_time,
                    DateUtils.formatDateTime(expireTime, "yyyy/MM/dd")));
            tvBloodManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When opened from the blood-sugar screen the activity closes with RESULT_OK;
                    // onBackPressed below attaches the model and chooses the final result code
                    // from orderId.
                    if (getIntent().getBooleanExtra(INTENT_FROM_BLOOD, false)){
                        setResult(RESULT_OK);
                        onBackPressed();
                    }else{
                        BaseActivity.launch(BloodManageActivity.this, BloodSugarActivity.class);
                    }
                }
            });
            tvBuyTestPaper.setVisibility(View.VISIBLE);
            // The main button is narrowed to 210dp beside the test-paper button when bought and
            // widened to 300dp when it stands alone.
            tvBuy.getLayoutParams().width = AppUtils.dpToPx(this, 210);
        } else {
            tvBuy.getLayoutParams().width = AppUtils.dpToPx(this, 300);
            tvBuy.setText(R.string.buy_nutrition_clinic);
            tvBuyTestPaper.setVisibility(View.GONE);
            layoutAfterBuy.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the doctor's service detail behind a loading dialog, copies it into the model, listPkg
     * and the service views, picks up any existing order, and ends with refreshView; it runs at
     * start and again after a successful payment.
     */
    private void requestDoctorDetail(boolean requestDetail) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);

        ApiClient.send(ApiUrls.specialDiseaseDoctorDetailUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Returning inside the try still runs the finally block, so the loading dialog
                    // is cancelled on this path too.
                    if (tvServiceTitle == null) {
                        return;
                    }
                    JSONObject object = new LenientJsonObject(response);
                    if (object.optBoolean("success")) {
                        JSONObject obj_ = object.optJSONObject("data");
                        if (obj_ != null) {
                            // Missing numbers become 0 through optInt/optDouble, and missing
                            // strings become empty through optString, so these assignments replace
                            // earlier model values even when the server omits them.
                            mModel.inquiryCount = obj_.optInt("inquiry_count");
                            mModel.subscribeCount = obj_.optInt("subscribe_count");
                            mModel.commentScore = (float) obj_.optDouble("comment_score", 0);
                            mModel.userIcon = obj_.optString("user_icon");
                            mModel.deptName = obj_.optString("dept_name");
                            mModel.labelNames = obj_.optString("label_names");
                            mModel.hospitalName = obj_.optString("hospital_name");
                            mModel.skills = obj_.optString("skills");
                            mModel.pkgShowType = obj_.optInt("pkg_show_type");


                            // Code 0 in receive_types enables hospital pickup and code 1 home
                            // delivery; other codes are ignored, and the flags are only ever set
                            // to true here, never cleared.
                            JSONArray jsonArray = obj_.optJSONArray("receive_types");
                            if (jsonArray != null) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    if (jsonArray.optInt(j) == 0) {
                                        mModel.hospitalPick = true;
                                    } else if (jsonArray.optInt(j) == 1) {
                                        mModel.homeDelivery = true;
                                    }
                                }
                            }

                            ivAvatar.setImageURI(mModel.userIcon);
                            tvDept.setText(mModel.deptName);
                            tvDoctorLabel.setText(mModel.labelNames);
                            tvHospital.setText(mModel.hospitalName);
                            if (!AppUtils.isEmptyOrNull(mModel.skills)) {
                                // Rebuilds the whole skills line, so a reload does not append the
                                // skills a second time.
                                tvSkills.setText(getString(R.string.skill_) + mModel.skills);
                            }

                            tvInquiryNum.setText(mModel.inquiryCount + "");
                            tvFansNum.setText(mModel.subscribeCount + "");

                            // When the rounded score prints as "0.0", which includes a missing
                            // comment_score, the star drawable is removed and the no-score text is
                            // shown in the first title colour at 12dp; otherwise the rounded
                            // value, such as 4.7, is shown.
                            String score = String.valueOf(AppUtils.roundFloat(mModel.commentScore, 1));
                            if (score.equals("0.0")) {
                                tvServiceScoreNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                tvServiceScoreNum.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                                tvServiceScoreNum.setText(getString(R.string.no_score));
                                tvServiceScoreNum.getPaint().setTextSize(AppUtils.dpToPx(BloodManageActivity.this, 12f));
                            } else {
                                tvServiceScoreNum.setText(score);
                            }

                            // Unlike the opt calls, getJSONArray throws when blood_sugar_pkg_list
                            // is missing; the catch below then shows the time_out toast and
                            // refreshView is not reached for this response.
                            JSONArray pkgArray = obj_.getJSONArray("blood_sugar_pkg_list");
                            if (pkgArray != null) {
                                // Clearing first keeps a reload after payment from appending the
                                // same packages twice.
                                listPkg.clear();
                                for (int i = 0; i < pkgArray.length(); i++) {
                                    JSONObject jsonObject = pkgArray.optJSONObject(i);
                                    if (jsonObject != null) {
                                        // Mapping reused by both dialogs and refreshDiseaseDetail.
                                        // canCancelBloodSugarMeter and canCancelBloodSugarTestPaper
                                        // are true only when the matching can_cancel flag is 1,
                                        // and retries holds days.
                                        Config detail = new Config();
                                        detail.id = jsonObject.optInt("id");
                                        detail.title = jsonObject.optString("title");
                                        detail.description = jsonObject.optString("description");
                                        detail.imageUrl = jsonObject.optString("image_url");
                                        jsonObject.optDouble("original_price");
                                        detail.currentPrice = (float) jsonObject.optDouble("current_price");
                                        detail.simpleTitle = jsonObject.optString("simple_title");
                                        detail.bloodSugarMeterTitle = jsonObject.optString("blood_sugar_meter_title");
                                        detail.bloodSugarMeterPrice = (float) jsonObject.optDouble("blood_sugar_meter_price", 0.0);
                                        detail.bloodSugarMeterImage = jsonObject.optString("blood_sugar_meter_image");
                                        int can_cancel_blood_sugar_meter = jsonObject.optInt("can_cancel_blood_sugar_meter");
                                        detail.canCancelBloodSugarMeter = can_cancel_blood_sugar_meter == 1;
                                        detail.bloodSugarTestPaperTitle = jsonObject.optString("blood_sugar_test_paper_title");
                                        detail.bloodSugarTestPaperPrice = (float) jsonObject.optDouble("blood_sugar_test_paper_price", 0);
                                        detail.bloodSugarTestPaperImage = jsonObject.optString("blood_sugar_test_paper_image");
                                        int can_cancel_blood_sugar_test_paper = jsonObject.optInt("can_cancel_blood_sugar_test_paper");
                                        detail.canCancelBloodSugarTestPaper = can_cancel_blood_sugar_test_paper == 1;
                                        detail.imageTextDescription = jsonObject.optString("image_text_description");
                                        detail.retries = jsonObject.optInt("days");
                                        listPkg.add(detail);
                                    }
                                }
                            }
                            if (listPkg.size() > 0) {
                                // The listed price is the first package's current price per month.
                                // A currentPrice of 99 prints as "￥99.0/月" because the float is
                                // concatenated directly.
                                tvPrice.setText("￥" + listPkg.get(0).currentPrice + "/月");
                            } else {
                                // With no packages the price label is hidden; nothing here makes
                                // it visible again when a later response has packages.
                                tvPrice.setVisibility(View.GONE);
                            }

                            // The service title, description, icon, flow chart and HTML detail
                            // come from global_config; without it these views keep their previous
                            // content.
                            JSONObject jsonObject = obj_.optJSONObject("global_config");
                            if (jsonObject != null) {
                                tvServiceTitle.setText(jsonObject.optString("blood_sugar_service_title"));
                                tvServiceDesc.setText(jsonObject.optString("blood_sugar_service_description"));
                                ivServiceIcon.setImageURI(jsonObject.optString("blood_sugar_service_image"));
                                // These go into static fields of DialogUtils, so they outlive this
                                // screen; the contact icon appears only when a contact mobile was
                                // sent.
                                DialogUtils.contactMobile = jsonObject.optString("blood_sugar_service_cs_mobile");
                                DialogUtils.contactDesc = jsonObject.optString("blood_sugar_service_cs_description");
                                DialogUtils.bloodServiceExpiredTips = jsonObject.optString("blood_sugar_expired_tips");

                                if (!AppUtils.isEmptyOrNull(DialogUtils.contactMobile)) {
                                    ivContactService.setVisibility(View.VISIBLE);
                                } else {
                                    ivContactService.setVisibility(View.GONE);
                                }

                                // The old controller is passed on so Fresco can reuse it when the
                                // image is replaced on a reload.
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                                builder.setOldController(ivServiceProcess.getController());
                                builder.setControllerListener(new ControllerListener<ImageInfo>() {
                                    @Override
                                    public void onSubmit(String id, Object callerContext) {

                                    }

                                    @Override
                                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                        // Scales the flow chart to the screen width minus 16dp
                                        // margins on each side, keeping its aspect ratio;
                                        // multiplying before dividing keeps integer precision,
                                        // e.g. a 750×1500 image in 1000px of width gets height
                                        // 1500*1000/750 = 2000.
                                        ViewGroup.LayoutParams layoutParams = ivServiceProcess.getLayoutParams();
                                        int screenWidth = getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(BloodManageActivity.this, 16 * 2);
                                        layoutParams.height = imageInfo.getHeight() * screenWidth / imageInfo.getWidth();
                                        ivServiceProcess.setLayoutParams(layoutParams);
                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {

                                    }

                                    @Override
                                    public void onRelease(String id) {

                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                                    }

                                    @Override
                                    public void onIntermediateImageFailed(String id, Throwable throwable) {

                                    }
                                });
                                AbstractDraweeController controller = builder.setUri(Uri.parse(jsonObject.optString("blood_sugar_service_flow_chart"))).build();
                                ivServiceProcess.setController(controller);
                                wvServiceInst.loadHtmlData(jsonObject.optString("blood_sugar_service_detail"));
                            }

                            //根据订单判断是否购买过订单
                            JSONObject orderjsonObject = obj_.optJSONObject("blood_sugar_order");
                            // isBuy is set only here and never reset, so a later response without
                            // an order leaves the bought state in place.
                            if (orderjsonObject != null) {
                                isBuy = true;
                                mModel.orderId = orderjsonObject.optString("id");
                                mModel.dietitianId = orderjsonObject.optString("dietitian_id");
                                expireTime = orderjsonObject.optLong("expire_time");
                                JSONObject pkgObj = orderjsonObject.optJSONObject("pkgInfo");
                                pkgDesc = pkgObj == null ? pkgDesc : pkgObj.optString("description");
                                // True only when expired is false or missing; an expired order
                                // leaves every package available in showBuyDialog2.
                                isHideService = orderjsonObject.optBoolean("expired") ? false : true;
                            }
                        }
                        // Runs for any success response, including one whose data is null; then it
                        // redraws from the current isBuy alone.
                        refreshView();
                    } else {
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(BloodManageActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BloodManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BloodManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            // Network failure only dismisses the loading dialog and shows the time_out toast;
            // model and views keep their earlier values.
            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BloodManageActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(mModel.id, true).toString(), true);
    }

    /**
     * First purchase dialog: packages in a three-column grid, a detail list with optional meter
     * and test-paper rows, delivery choice and payment; with no packages it returns without any
     * message.
     */
    private void showBuyDialog() {
        if (listPkg.size() == 0) {
            return;
        }

        // The inflated root is capped at 85% of the screen height, e.g. 1700px on a 2000px-high
        // screen.
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_buy_pkg, null, false);
        ((MaxHeightLayout) layout).setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.85f));

        RecyclerView rvPkg = layout.findViewById(R.id.rvPkg);
        TextView tvPkgDetail = layout.findViewById(R.id.tvPkgTitle);
        TextView tv_pkgdetail = (TextView) ViewUtils.boldAndFindView(tvPkgDetail, true, layout, R.id.pkgDetail);
        final ConstraintLayout deliveryDetail = (ConstraintLayout) ViewUtils.boldAndFindView(tv_pkgdetail, true, layout, R.id.layoutDeliveryDetail);
        final EditText etAddressee = layout.findViewById(R.id.etAddressee);
        final EditText etContact = layout.findViewById(R.id.etContact);
        final EditText etAddress = layout.findViewById(R.id.etAddress);

        etAddressee.setText(UserInfo.getInstance().avatar);
        etContact.setText(UserInfo.getInstance().sessionKey);
        // The stored province is put in the address field only when non-empty, so the field's hint
        // stays otherwise.
        if (!AppUtils.isEmptyOrNull(UserInfo.getInstance().province)) {
            etAddress.setText(UserInfo.getInstance().province);
        }

        final DiseasePkgAdapter diseasePkgAdapter = new DiseasePkgAdapter(this);
        rvPkg.setAdapter(diseasePkgAdapter);
        rvPkg.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
        // Adds 10dp above every item from the second grid row on: position 4 gives 4/3 = 1 and
        // gets the gap, while positions 0 to 2 give 0 and do not.
        rvPkg.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) / 3 > 0) {
                    outRect.top = AppUtils.dpToPx(BloodManageActivity.this, 10);
                }
            }
        });

        diseasePkgAdapter.addAll(listPkg);

        RecyclerView rvPkgDetail = layout.findViewById(R.id.rvPkgDetail);
        final DiseasePkgDetailAdapter diseasePkgDetailAdapter = new DiseasePkgDetailAdapter(this);
        rvPkgDetail.setAdapter(diseasePkgDetailAdapter);
        rvPkgDetail.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Picking a package rebuilds its detail rows, resets the meter and test-paper flags and
        // recomputes totalPrice through refreshDiseaseDetail.
        diseasePkgAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                refreshDiseaseDetail(layout, position, diseasePkgDetailAdapter);
            }
        });

        // The first check is made before the change listener is attached, so the address form's
        // visibility for the starting option is set directly: pickup only hides the home option
        // and the form, delivery only hides pickup and shows the form.
        final RadioGroup rgDeliveryWay = layout.findViewById(R.id.rgDeliveryWay);
        if (mModel.hospitalPick) {
            rgDeliveryWay.check(R.id.rbHospitalPick);

            if (!mModel.homeDelivery) {
                layout.findViewById(R.id.rbHomeDelivery).setVisibility(View.GONE);
                deliveryDetail.setVisibility(View.GONE);
            }
        } else {
            layout.findViewById(R.id.rbHospitalPick).setVisibility(View.GONE);
            rgDeliveryWay.check(R.id.rbHomeDelivery);
            deliveryDetail.setVisibility(View.VISIBLE);
        }
        // The first package is selected after the item listener above is registered.
        diseasePkgAdapter.setCurIndex(0);

        layout.findViewById(R.id.tvPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Addressee, contact and address are required only for home delivery; the first
                // empty one shows its hint as a toast and stops the payment.
                if (rgDeliveryWay.getCheckedRadioButtonId() != R.id.rbHospitalPick) {
                    if (ViewUtils.isEmpty(etAddressee)) {
                        DialogUtils.showToast(BloodManageActivity.this, etAddressee.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }

                    if (ViewUtils.isEmpty(etContact)) {
                        DialogUtils.showToast(BloodManageActivity.this, etContact.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }

                    if (ViewUtils.isEmpty(etAddress)) {
                        DialogUtils.showToast(BloodManageActivity.this, etAddress.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // The agreement checkbox must be ticked for either delivery way.
                if (!((CheckBox) layout.findViewById(R.id.cbAgreement)).isChecked()) {
                    DialogUtils.showToast(BloodManageActivity.this, R.string.please_agree_user_protocol_first, Toast.LENGTH_SHORT);
                    return;
                }

                // Builds the order record from the form and the shared selection state;
                // receiveType is 0 for hospital pickup and 1 for home delivery.
                SettingsRecord settingsRecord = new SettingsRecord();
                settingsRecord.receiveAddress = etAddress.getText().toString();
                settingsRecord.buyMeter = buyMeter;
                settingsRecord.buyTestPaper = buyTestPaper;
                settingsRecord.doctorId = mModel.id;
                settingsRecord.receiveMobile = etContact.getText().toString();
                // The package is looked up in listPkg by the adapter's current index, so this
                // relies on the grid holding listPkg in the same order.
                settingsRecord.pkgId = listPkg.get(diseasePkgAdapter.getCurIndex()).id;
                settingsRecord.receiveName = etAddressee.getText().toString();
                settingsRecord.receiveType = rgDeliveryWay.getCheckedRadioButtonId() == R.id.rbHospitalPick ? 0 : 1;
                settingsRecord.pkgTitle = listPkg.get(diseasePkgAdapter.getCurIndex()).title;
                settingsRecord.totalPrice = totalPrice;

                // Stored before paying so refreshView can show this description if the reloaded
                // order has no pkgInfo.
                pkgDesc = listPkg.get(diseasePkgAdapter.getCurIndex()).description;

                InquiryCart cart = new InquiryCart(2);
                cart.provider = settingsRecord;
                cart.price = totalPrice;

                ArrayList<NameValue> list = new ArrayList<NameValue>();
                list.add(new NameValue(getString(R.string.order_data), settingsRecord.pkgTitle));
                cart.items = list;

                // The payment outcome comes back through onActivityResult with REQUEST_CODE_PAY;
                // the dialog stays open until then.
                PayActivity.launch(BloodManageActivity.this, cart, REQUEST_CODE_PAY);
            }
        });

        // Opens a separate consultation tips dialog with two bold headings and a close button; it
        // does not change any purchase state.
        layout.findViewById(R.id.tvViewDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View layoutTips = LayoutInflater.from(BloodManageActivity.this).inflate(R.layout.dialog_online_consultation, null, false);
                TextView tvFirst = (TextView) ViewUtils.boldAndFindView((TextView) layoutTips.findViewById(R.id.tvFirst), true, layoutTips, R.id.tvSecond);
                TextView tvSecond = (TextView) ViewUtils.boldAndFindView(tvFirst, true, layoutTips, R.id.tvThird);
                tvSecond.getPaint().setFakeBoldText(true);
                final CustomDialog dialog = new CustomDialog(BloodManageActivity.this, layoutTips);
                dialog.show();
                // The height is set after show because a view inflated with a null parent has no
                // layout params until the dialog attaches it.
                layoutTips.getLayoutParams().height = AppUtils.dpToPx(BloodManageActivity.this, 440);
                layoutTips.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        });

        // Switching later between pickup and delivery hides or shows the address form.
        rgDeliveryWay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbHospitalPick) {
                    deliveryDetail.setVisibility(View.GONE);
                } else {
                    deliveryDetail.setVisibility(View.VISIBLE);
                }
            }
        });

        buyDialog = new CustomDialog(this, layout);
        // The sheet is placed at the bottom of the window; the width is set only after show, when
        // the dialog has given the root layout params.
        buyDialog.getWindow().setGravity(Gravity.BOTTOM);
        buyDialog.show();
        layout.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Second purchase dialog: packages in an auto-wrapping list with a detail tab showing HTML and
     * a delivery tab; the total is the package price plus meter and test-paper prices, with no
     * optional rows.
     */
    private void showBuyDialog2() {

        final DiseasePkgAdapter2 diseasePkgAdapter = new DiseasePkgAdapter2(this);
        // With an unexpired order only packages whose retries value is zero or less are offered,
        // e.g. a package with retries 30 is hidden while one with 0 stays.
        if (isHideService) {
            List<Config> showList = new ArrayList<>();
            for (Config pkg : listPkg) {
                if (pkg.retries <= 0) {
                    showList.add(pkg);
                }
            }
            diseasePkgAdapter.addAll(showList);
        } else {
            diseasePkgAdapter.addAll(listPkg);
        }
        // When filtering leaves nothing, a no-package toast is shown and no dialog opens.
        if (diseasePkgAdapter.getItemCount() == 0) {
            DialogUtils.showToast(this, R.string.no_pkg_yet, Toast.LENGTH_SHORT);
            return;
        }

        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_buy_pkg2, null, false);
        ((MaxHeightLayout) layout).setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.85f));

        final LinearLayout layoutDeliveryInfo = layout.findViewById(R.id.layoutDeliveryInfo);
        RecyclerView rvPkg = layout.findViewById(R.id.rvPkg);
        TextView tvPkgDetail = layout.findViewById(R.id.tvPkgTitle);
        final ConstraintLayout deliveryDetail = (ConstraintLayout) ViewUtils.boldAndFindView(tvPkgDetail, true, layout, R.id.layoutDeliveryDetail);
        final EditText etAddressee = layout.findViewById(R.id.etAddressee);
        final EditText etContact = layout.findViewById(R.id.etContact);
        final EditText etAddress = layout.findViewById(R.id.etAddress);
        final RadioGroup rgMenu = layout.findViewById(R.id.rgMenu);
        final WebView wvImage = layout.findViewById(R.id.wvImage);
        final TextView tvPkgContent = layout.findViewById(R.id.tvPkgContent);
        final TextView tvPkgDesc = layout.findViewById(R.id.tvPkgDesc);
        final TextView tvTotalMoney = layout.findViewById(R.id.tvTotalMoney);

        etAddressee.setText(UserInfo.getInstance().avatar);
        etContact.setText(UserInfo.getInstance().sessionKey);

        // The detail tab shows the web view and hides the delivery form; the other tab does the
        // reverse.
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
        // Checking after the listener is attached makes it run once, so the dialog opens on the
        // detail tab.
        rgMenu.check(R.id.rbPkgDetail);

        if (!AppUtils.isEmptyOrNull(UserInfo.getInstance().province)) {
            etAddress.setText(UserInfo.getInstance().province);
        }

        rvPkg.setAdapter(diseasePkgAdapter);
        RecyclerView.LayoutManager layoutManager = new AutoLineLayoutManager();
        layoutManager.setAutoMeasureEnabled(true);
        rvPkg.setLayoutManager(layoutManager);
        // Every package chip gets 10dp to its right and below, spacing wrapped rows as well as
        // neighbours.
        rvPkg.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = AppUtils.dpToPx(BloodManageActivity.this, 10);
                outRect.right = AppUtils.dpToPx(BloodManageActivity.this, 10);
            }
        });

        // Picking a package fills the HTML detail, title, description and totalPrice shown in the
        // dialog.
        diseasePkgAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                Config pkg = (Config) diseasePkgAdapter.getItem(position);
                // The HTML is base64-encoded before loading so characters such as '#' or '%' in it
                // are not read as URL syntax by WebView.loadData.
                String content = Base64.encodeToString(pkg.imageTextDescription.getBytes(), Base64.NO_PADDING);
                wvImage.loadData(content, "text/html; charset=UTF-8", "base64");

                tvPkgContent.setText(pkg.title);
                tvPkgDesc.setText(pkg.description);
                // Sum of the three prices, e.g. 99 + 150 + 30 = 279; "0.##" drops empty decimals,
                // so 279.0 shows as "￥279" and 99.5 as "￥99.5".
                totalPrice = pkg.currentPrice + pkg.bloodSugarMeterPrice + pkg.bloodSugarTestPaperPrice;
                String money = new DecimalFormat("0.##").format(totalPrice);
                tvTotalMoney.setText("￥" + money);
            }
        });

        // Same initial delivery setup as the first dialog: the option is checked before the
        // listener is attached, so the form visibility is set directly.
        final RadioGroup rgDeliveryWay = layout.findViewById(R.id.rgDeliveryWay);
        if (mModel.hospitalPick) {
            rgDeliveryWay.check(R.id.rbHospitalPick);

            if (!mModel.homeDelivery) {
                layout.findViewById(R.id.rbHomeDelivery).setVisibility(View.GONE);
                deliveryDetail.setVisibility(View.GONE);
            }
        } else {
            layout.findViewById(R.id.rbHospitalPick).setVisibility(View.GONE);
            rgDeliveryWay.check(R.id.rbHomeDelivery);
            deliveryDetail.setVisibility(View.VISIBLE);
        }
        // Same validation and record as the first dialog, but the package comes from this adapter,
        // which may hold the filtered list.
        layout.findViewById(R.id.tvPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rgDeliveryWay.getCheckedRadioButtonId() != R.id.rbHospitalPick) {
                    if (ViewUtils.isEmpty(etAddressee)) {
                        DialogUtils.showToast(BloodManageActivity.this, etAddressee.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }

                    if (ViewUtils.isEmpty(etContact)) {
                        DialogUtils.showToast(BloodManageActivity.this, etContact.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }

                    if (ViewUtils.isEmpty(etAddress)) {
                        DialogUtils.showToast(BloodManageActivity.this, etAddress.getHint().toString(), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                if (!((CheckBox) layout.findViewById(R.id.cbAgreement)).isChecked()) {
                    DialogUtils.showToast(BloodManageActivity.this, R.string.please_agree_user_protocol_first, Toast.LENGTH_SHORT);
                    return;
                }

                SettingsRecord settingsRecord = new SettingsRecord();
                Config pkg = (Config) diseasePkgAdapter.getItem(diseasePkgAdapter.getCurIndex());
                settingsRecord.receiveAddress = etAddress.getText().toString();
                // With no checkboxes here, meter and test paper count as bought whenever the
                // package names them.
                settingsRecord.buyMeter = !AppUtils.isEmptyOrNull(pkg.bloodSugarMeterTitle);
                settingsRecord.buyTestPaper = !AppUtils.isEmptyOrNull(pkg.bloodSugarTestPaperTitle);
                settingsRecord.doctorId = mModel.id;
                settingsRecord.receiveMobile = etContact.getText().toString();
                settingsRecord.pkgId = pkg.id;
                settingsRecord.receiveName = etAddressee.getText().toString();
                settingsRecord.receiveType = rgDeliveryWay.getCheckedRadioButtonId() == R.id.rbHospitalPick ? 0 : 1;
                settingsRecord.pkgTitle = pkg.title;
                settingsRecord.totalPrice = totalPrice;

                pkgDesc = pkg.description;

                InquiryCart cart = new InquiryCart(2);
                cart.provider = settingsRecord;
                cart.price = totalPrice;

                ArrayList<NameValue> list = new ArrayList<NameValue>();
                list.add(new NameValue(getString(R.string.order_data), pkg.title));
                cart.items = list;

                PayActivity.launch(BloodManageActivity.this, cart, REQUEST_CODE_PAY);
            }
        });

        layout.findViewById(R.id.tvViewDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View layoutTips = LayoutInflater.from(BloodManageActivity.this).inflate(R.layout.dialog_online_consultation, null, false);
                TextView tvFirst = (TextView) ViewUtils.boldAndFindView((TextView) layoutTips.findViewById(R.id.tvFirst), true, layoutTips, R.id.tvSecond);
                TextView tvSecond = (TextView) ViewUtils.boldAndFindView(tvFirst, true, layoutTips, R.id.tvThird);
                tvSecond.getPaint().setFakeBoldText(true);
                final CustomDialog dialog = new CustomDialog(BloodManageActivity.this, layoutTips);
                dialog.show();
                layoutTips.getLayoutParams().height = AppUtils.dpToPx(BloodManageActivity.this, 440);
                layoutTips.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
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
                    deliveryDetail.setVisibility(View.GONE);
                } else {
                    deliveryDetail.setVisibility(View.VISIBLE);
                }
            }
        });

        // The first package is selected only after the dialog is shown; the width is then set once
        // the root has layout params.
        buyDialog = new CustomDialog(this, layout);
        buyDialog.getWindow().setGravity(Gravity.BOTTOM);
        buyDialog.show();
        diseasePkgAdapter.setCurIndex(0);
        layout.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Fills the first dialog's detail section for listPkg[index]: the description, one row per
     * item, the checkbox handler, and a fresh total; it is called from the grid's item click and
     * resets the shared buyMeter, buyTestPaper and totalPrice.
     */
    private void refreshDiseaseDetail(View layout, int index, DiseasePkgDetailAdapter diseasePkgDetailAdapter) {
        final Config pkg = listPkg.get(index);
        final TextView tvPkgDesc = layout.findViewById(R.id.tvPkgDesc);
        final TextView tvTotalMoney = layout.findViewById(R.id.tvTotalMoney);
        tvPkgDesc.setText(pkg.description);

        // The package itself is always the first row and cannot be unticked.
        final List<Measurement2> list = new ArrayList<Measurement2>();
        Measurement2 p = new Measurement2();
        p.name = pkg.title;
        p.price = pkg.currentPrice;
        p.imageUrl = pkg.imageUrl;
        p.canCancel = false;
        list.add(p);

        // Both flags are cleared and set again only for items the package names, so a previous
        // package's choice does not carry over.
        buyMeter = false;
        buyTestPaper = false;
        if (!AppUtils.isEmptyOrNull(pkg.bloodSugarMeterTitle)) {
            buyMeter = true;
            p = new Measurement2();
            p.name = pkg.bloodSugarMeterTitle;
            p.price = pkg.bloodSugarMeterPrice;
            p.imageUrl = pkg.bloodSugarMeterImage;
            p.canCancel = pkg.canCancelBloodSugarMeter;
            list.add(p);
        }

        if (!AppUtils.isEmptyOrNull(pkg.bloodSugarTestPaperTitle)) {
            buyTestPaper = true;
            p = new Measurement2();
            p.name = pkg.bloodSugarTestPaperTitle;
            p.price = pkg.bloodSugarTestPaperPrice;
            p.imageUrl = pkg.bloodSugarTestPaperImage;
            p.canCancel = pkg.canCancelBloodSugarTestPaper;
            list.add(p);
        }

        // Checkboxes are shown only if at least one of the meter and test paper may be dropped.
        diseasePkgDetailAdapter.showCheckBox(pkg.canCancelBloodSugarMeter || pkg.canCancelBloodSugarTestPaper);
        // The total starts with all three prices; prices the server omitted parse as 0, so missing
        // items add nothing, e.g. 99 + 0 + 30 = 129.
        totalPrice = pkg.currentPrice + pkg.bloodSugarMeterPrice + pkg.bloodSugarTestPaperPrice;
        diseasePkgDetailAdapter.setTotalPrice(totalPrice);
        String money = new DecimalFormat("0.##").format(totalPrice);
        tvTotalMoney.setText("￥" + money);
        // Unticking or ticking a row subtracts or adds its price and updates the matching flag,
        // e.g. 279 with the 150 meter unticked becomes 129.
        diseasePkgDetailAdapter.setOnCheckBoxChangeListener(new DiseasePkgDetailAdapter.OnCheckBoxChangedListener() {
            @Override
            public void onChanged(String name, boolean isChecked) {

                // Rows are matched by title; if the meter and test-paper titles are equal, the
                // meter branch always takes the change.
                if (name.equals(pkg.bloodSugarMeterTitle)) {
                    buyMeter = isChecked;
                    if (isChecked) {
                        totalPrice += pkg.bloodSugarMeterPrice;
                    } else {
                        totalPrice -= pkg.bloodSugarMeterPrice;
                    }
                } else if (name.equals(pkg.bloodSugarTestPaperTitle)) {
                    buyTestPaper = isChecked;
                    if (isChecked) {
                        totalPrice += pkg.bloodSugarTestPaperPrice;
                    } else {
                        totalPrice -= pkg.bloodSugarTestPaperPrice;
                    }
                }

                String money = new DecimalFormat("0.##").format(totalPrice);
                tvTotalMoney.setText("￥" + money);
            }
        });
        // The rows are set after the listener so they are bound with the handler for this package.
        diseasePkgDetailAdapter.reset(list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a paid result the purchase dialog is closed, the returned tips are shown, and the
        // detail is reloaded so the new order switches the screen into its bought state.
        if (requestCode == REQUEST_CODE_PAY && resultCode == RESULT_OK) {
            if (buyDialog != null) {
                buyDialog.cancel();
            }
            buyDialog = null;
            DialogUtils.showBaseDialog(this, getString(R.string.pay_success),
                    data.getStringExtra("intent_buy_success_tips"), getString(R.string.confirm));
            requestDoctorDetail(false);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("intent_doctor_model", mModel);
        if (!TextUtils.isEmpty(mModel.orderId)) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens this screen for a result with fromBlood false, so the blood-manage button opens
     * BloodSugarActivity.
     */
    public static void launch(Activity from, DoctorModel b, int requestCode) {
        launch(from, b, false, requestCode);
    }

    /**
     * Puts the model and the fromBlood flag into the intent and starts this activity for a result
     * with the given request code.
     */
    public static void launch(Activity from, DoctorModel b, boolean fromBlood,int requestCode) {
        Intent i = new Intent();
        i.putExtra("intent_doctor_model", b);
        i.putExtra(INTENT_FROM_BLOOD,fromBlood);
        launch(from, i, BloodManageActivity.class,requestCode);
    }
}
