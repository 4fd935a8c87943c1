/*
 * Shows the full details of one accompany order passed in through the launching intent and offers
 * the next step for it. initView fills the order-wide fields once: image, title, prices, hospital,
 * pay method, order number, order time, and a bottom action chosen by the button status. Fields
 * that differ per visit are filled by refreshView for one index of the detail list; with more than
 * one visit, a radio group with one button per visit calls refreshView for the chosen one. When
 * the comment or next-appointment screen returns RESULT_OK, this screen passes RESULT_OK to its
 * own caller and closes.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExtRadioButton;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.TextBuilder;


import java.util.List;

import util.DateUtils;
import util.SpanUtils;

public class AccompanyDetailActivity extends BaseActivity {

    /**
     * Order shown on this screen, read from the intent in onCreate before initView, which
     * dereferences it throughout.
     */
    private AccompanyModel accompanyModel;

    private TextView tvOrderInfo;
    private TextView tvMedicalInfo;
    private TitleBar titleBar;
    private SimpleDraweeView ivImage;
    private TextView tvTitle;
    private TextView tvPrice;
    private TextView tvActuallyPrice;
    private TextView tvPatientName;
    private TextView tvContactNum;
    private TextView tvAccompanyHospital;
    private TextView tvAccompanyDate;
    private TextView tvConsultOnline;
    private TextView tvOrderNum;
    private TextView tvCopy;
    private TextView tvOrderTime;
    private RelativeLayout layoutBottomMenu;
    private TextView tvAccompanyStaff;
    private TextView tvAction;
    private TextView tvTotalPrice;
    private RadioGroup rgTimes;
    private TextView tvUserMessage;
    private TextView tvAccompanyStaffName;
    private TextView tvStaffPhone;
    private TextView tvPayMethod;
    private LinearLayout layoutStaff;
    private LinearLayout layoutMedicalInfo;

    /**
     * Request codes that tell onActivityResult which child screen returned; the two must differ so
     * the branches there can tell them apart.
     */
    private int REQUEST_CODE_APPOINT_NEXT = 4801;
    private int REQUEST_CODE_COMMENT = 4802;

    private void initView() {
        setContentView(R.layout.activity_accompany_detail);

        tvOrderInfo = findViewById(R.id.tvOrderInfo);
        tvMedicalInfo = findViewById(R.id.tvMedicalInfo);
        titleBar = findViewById(R.id.title_bar);
        ivImage = findViewById(R.id.ivImage);
        tvTitle = findViewById(R.id.tvTitle);
        tvPrice = findViewById(R.id.tvPrice);
        tvActuallyPrice = findViewById(R.id.tvActuallyPrice);
        tvPatientName = findViewById(R.id.tvPatientName);
        tvContactNum = findViewById(R.id.tvContactNum);
        tvAccompanyHospital = findViewById(R.id.tvAccompanyHospital);
        tvAccompanyDate = findViewById(R.id.tvAccompanyDate);
        tvConsultOnline = findViewById(R.id.tvConsultOnline);
        tvOrderNum = findViewById(R.id.tvOrderNum);
        tvCopy = findViewById(R.id.tvCopy);
        tvOrderTime = findViewById(R.id.tvOrderTime);
        layoutBottomMenu = findViewById(R.id.layoutBottomMenu);
        tvAccompanyStaff = findViewById(R.id.tvAccompanyStaff);
        tvAction = findViewById(R.id.tvAction);
        tvTotalPrice = findViewById(R.id.tvTotalPrice);
        rgTimes = findViewById(R.id.rgTimes);
        tvUserMessage = findViewById(R.id.tvUserMessage);
        tvAccompanyStaffName = findViewById(R.id.tvAccompanyStaffName);
        tvStaffPhone = findViewById(R.id.tvStaffPhone);
        tvPayMethod = findViewById(R.id.tvPayMethod);
        layoutStaff = findViewById(R.id.layoutStaff);
        layoutMedicalInfo = findViewById(R.id.layoutMedicalInfo);

        tvTitle.getPaint().setFakeBoldText(true);
        tvOrderInfo.getPaint().setFakeBoldText(true);
        tvMedicalInfo.getPaint().setFakeBoldText(true);
        tvAccompanyStaff.getPaint().setFakeBoldText(true);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvConsultOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccompanyChatActivity.launch(AccompanyDetailActivity.this, accompanyModel.getId(), true);
            }
        });

        {
            // Decoded at about 75 by 56.25 dp, a 4:3 box, the same as the thumbnail on the comment
            // screen.
            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(accompanyModel.getImageUrl()));
            ResizeOptions resizeOptions = new ResizeOptions(AppUtils.dpToPx(this, 75.0F), AppUtils.dpToPx(this, 56.25F));
            imageRequestBuilder.setResizeOptions(resizeOptions);
            ImageRequest imageRequest = imageRequestBuilder.build();

            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            DraweeController draweeController = controllerBuilder.build();
            ivImage.setController(draweeController);
        }
        tvTitle.setText(accompanyModel.getTitle());
        // The header price styles the sign separately, while the actual and total price lines
        // below use a plain string with the sign in front; all three show the same current price.
        SpannableString ss = new SpannableString("￥");
        SpanUtils.setTextStyle(ss, 0, this, 11, false, null);
        tvPrice.setText(ss);
        tvPrice.append(TextBuilder.newStringBuilder("").append(accompanyModel.getCurPrice()).toString());

        tvActuallyPrice.setText(TextBuilder.newStringBuilder("￥").append(accompanyModel.getCurPrice()).toString());
        tvTotalPrice.setText(TextBuilder.newStringBuilder("￥").append(accompanyModel.getCurPrice()).toString());

        final List<AccompanyModel.DetailModel> listDetail = accompanyModel.getListDetail();
        // The visit selector appears only for two or more visits; with one visit, refreshView(0)
        // at the end of this method fills the fields, and with none it hides the visit sections.
        if (listDetail != null && listDetail.size() > 1) {
            rgTimes.setVisibility(View.VISIBLE);
            for (int i = 0; i < listDetail.size(); i++) {
                // Inflated with no parent, so its layout params are set by hand below;
                // LinearLayout params fit because RadioGroup is a LinearLayout.
                ExtRadioButton radioButton = (ExtRadioButton) LayoutInflater.from(this).inflate(R.layout.rb_department, null, false);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The first button gets a 22 dp left margin and the others 11 dp; with the 11 dp
                // right margin on every button, neighbours end up 22 dp apart, the same gap as at
                // the leading edge.
                if (i == 0) {
                    layoutParams.leftMargin = AppUtils.dpToPx(this, 22f);
                } else {
                    layoutParams.leftMargin = AppUtils.dpToPx(this, 11f);
                }
                layoutParams.rightMargin = AppUtils.dpToPx(this, 11f);
                // Passes i + 1 to the how_many_times format, so the button at index 0 is labelled
                // with 1.
                radioButton.setText(getString(R.string.how_many_times, i + 1));
                radioButton.setLayoutParams(layoutParams);

                rgTimes.addView(radioButton);
            }
            // Registered before the first button is toggled below, so that toggle already triggers
            // refreshView(0).
            rgTimes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The index is found by scanning for the checked child, not from checkedId;
                    // since buttons were added in list order, the child index is also the index
                    // into the detail list.
                    for (int i = 0; i < rgTimes.getChildCount(); i++) {
                        if (((ExtRadioButton) rgTimes.getChildAt(i)).isChecked()) {
                            refreshView(i);
                        }
                    }
                }
            });
            ((ExtRadioButton) rgTimes.getChildAt(0)).toggle();

        } else {
            rgTimes.setVisibility(View.GONE);
        }
        tvAccompanyHospital.setText(accompanyModel.getHospitalName());

        // Only 0 maps to WeChat Pay; any other value shows Alipay.
        if (accompanyModel.getPayMethod() == 0) {
            tvPayMethod.setText(R.string.wechat_pay);
        } else {
            tvPayMethod.setText(R.string.alipay_pay);
        }
        tvOrderNum.setText(accompanyModel.getOrderNum());

        tvOrderTime.setText(DateUtils.formatDateTime(accompanyModel.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));

        tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the order number as plain text under the fixed label "Label", then
                // confirms with a toast.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cd = ClipData.newPlainText("Label", accompanyModel.getOrderNum());
                clipboardManager.setPrimaryClip(cd);
                DialogUtils.showToast(AccompanyDetailActivity.this, R.string.copy_success, Toast.LENGTH_SHORT);
            }
        });

        // Status 1 offers booking the next visit and status 2 offers commenting; each child screen
        // starts with its own request code so onActivityResult can tell them apart.
        if (accompanyModel.getButtonStatus() == 1) {
            layoutBottomMenu.setVisibility(View.VISIBLE);
            tvAction.setText(R.string.appoint_next);
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppointmentActivity.launch(AccompanyDetailActivity.this, accompanyModel, REQUEST_CODE_APPOINT_NEXT);
                }
            });
        } else if (accompanyModel.getButtonStatus() == 2) {
            layoutBottomMenu.setVisibility(View.VISIBLE);
            tvAction.setText(R.string.commit);
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccompanyCommentActivity.launch(AccompanyDetailActivity.this, accompanyModel, REQUEST_CODE_COMMENT);
                }
            });
        } else {
            // Status 0 also hides the staff section; refreshView only ever hides that section and
            // never shows it, so the hide stays in effect after the call below.
            if (accompanyModel.getButtonStatus() == 0) {
                layoutStaff.setVisibility(View.GONE);
            }
            layoutBottomMenu.setVisibility(View.GONE);
        }

        // With two or more visits, this repeats the refresh already done by toggling the first
        // button; with a single visit it is the only fill, and with an empty or missing list it
        // hides the visit sections.
        refreshView(0);
    }

    /**
     * Uses the same intent key as the comment screen, so the model read here is handed to
     * AccompanyCommentActivity.launch unchanged.
     */
    public static void launch(Activity activity, AccompanyModel accompanyModel,
                              int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL, accompanyModel);
        BaseActivity.launch(activity, intent, AccompanyDetailActivity.class, requestCode);
    }

    /**
     * position must be a valid index into the detail list; callers pass 0 or a radio button index,
     * which matches the list because one button is added per detail.
     */
    private void refreshView(int position) {
        // A missing or empty list hides both visit-specific sections and leaves their text fields
        // as they were.
        if (accompanyModel.getListDetail() == null || accompanyModel.getListDetail().isEmpty()) {
            layoutMedicalInfo.setVisibility(View.GONE);
            layoutStaff.setVisibility(View.GONE);
            return;
        }

        AccompanyModel.DetailModel detailModel = accompanyModel.getListDetail().get(position);
        // Appends the half-day label: treat time type 0 gives the morning label (上午) and any other
        // value the afternoon label (下午), so a type of 1 reads as "yyyy-MM-dd 下午".
        tvAccompanyDate.setText(DateUtils.formatDateTime(detailModel.getTreatDate(), "yyyy-MM-dd") + " " +
                (detailModel.getTreatTimeType() == 0 ? "上午" : "下午"));

        // A null or empty message shows a placeholder tip instead.
        if (AppUtils.isEmptyOrNull(detailModel.getMessage())) {
            tvUserMessage.setText(R.string.user_message_null_tips);
        } else {
            tvUserMessage.setText(detailModel.getMessage());
        }

        tvAccompanyStaffName.setText(detailModel.getEscortorName());
        tvStaffPhone.setText(detailModel.getEscortorPhone());
        tvPatientName.setText(detailModel.getPatientName());
        tvContactNum.setText(detailModel.getPatientPhone());

        // multi-line messages align left, single-line ones align right
        tvUserMessage.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the new text has been laid out, because getLineCount only reflects
                // the text once layout has happened; read right after setText, it could still
                // describe the old text or be zero.
                if (tvUserMessage.getLineCount() > 1) {
                    tvUserMessage.setGravity(Gravity.LEFT);
                } else {
                    tvUserMessage.setGravity(Gravity.RIGHT);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches act the same way: a RESULT_OK from either child screen is passed on to
        // this screen's caller and this screen closes, while any other result code leaves it open.
        if (requestCode == REQUEST_CODE_COMMENT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                onBackPressed();
            }
        } else if (requestCode == REQUEST_CODE_APPOINT_NEXT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accompanyModel = getIntent().getParcelableExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL);
        initView();
    }
}
