/*
 * Lets the user rate and review one accompany order passed in through the launching intent.
 * onCreate reads the AccompanyModel, then initView builds the screen from it: a downsized cover
 * image, a bold title and the price. Tapping submit calls requestComment, which posts the order
 * id, the text, an anonymous flag and four star ratings as integers while a loading dialog is
 * shown. A success response sets RESULT_OK and closes the screen so the caller can react; any
 * other outcome keeps the screen open and shows a toast.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.xingliuhua.xlhratingbar.XLHRatingBar;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import util.TextBuilder;


import java.util.ArrayList;

import util.SpanUtils;

public class AccompanyCommentActivity extends BaseActivity {

    /**
     * Order being reviewed, set in onCreate before initView runs; initView reads it for the header
     * and requestComment reads it for the order id.
     */
    private AccompanyModel accompanyModel;

    private SimpleDraweeView ivAvatar;
    private TextView tvPrice;
    private TextView tvTitle;
    private EditText etComment;
    private CheckBox cbAnonymous;
    private TextView tvSubmit;
    private XLHRatingBar ratingBar;
    private XLHRatingBar rbConformity;
    private XLHRatingBar rbAttitude;
    private XLHRatingBar rbRespondingSpeed;

    /**
     * Must run after accompanyModel is set, because the image, title and price below all
     * dereference it; a missing intent extra makes those calls throw.
     */
    private void initView() {
        setContentView(R.layout.activity_accompany_comment);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivAvatar = findViewById(R.id.ivAvatar);
        tvPrice = findViewById(R.id.tvPrice);
        tvTitle = findViewById(R.id.tvTitle);
        etComment = findViewById(R.id.etComment);
        cbAnonymous = findViewById(R.id.cbAnonymous);
        tvSubmit = findViewById(R.id.tvSubmit);
        ratingBar = findViewById(R.id.ratingBar);
        rbConformity = findViewById(R.id.rbConformity);
        rbAttitude = findViewById(R.id.rbAttitude);
        rbRespondingSpeed = findViewById(R.id.rbRespondingSpeed);

        tvTitle.getPaint().setFakeBoldText(true);
        tvPrice.getPaint().setFakeBoldText(true);

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestComment();
            }
        });

        {
            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(accompanyModel.getImageUrl()));
            // Asks Fresco to decode the image at about 75 by 56.25 dp, a 4:3 box, instead of at
            // full size for this small thumbnail.
            ResizeOptions resizeOptions = new ResizeOptions(AppUtils.dpToPx(this, 75.0F), AppUtils.dpToPx(this, 56.25F));
            imageRequestBuilder.setResizeOptions(resizeOptions);
            ImageRequest imageRequest = imageRequestBuilder.build();

            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            DraweeController draweeController = controllerBuilder.build();
            ivAvatar.setController(draweeController);
        }
        tvTitle.setText(accompanyModel.getTitle());
        // The currency sign is built and styled as its own spannable, and the price number is
        // appended after it as a separate string, so the sign and the number are styled
        // separately.
        SpannableString ss = new SpannableString("￥");
        SpanUtils.setTextStyle(ss, 0, this, 11, false, null);
        tvPrice.setText(ss);
        tvPrice.append(TextBuilder.newStringBuilder("").append(accompanyModel.getCurPrice()).toString());
    }

    /**
     * Puts the model into the intent under AccompanyModel.INTENT_ACCOMPANY_MODEL, the key onCreate
     * reads back; requestCode is passed along so the caller can match the RESULT_OK set after a
     * successful comment.
     */
    public static void launch(Activity activity, AccompanyModel accompanyModel, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL, accompanyModel);
        BaseActivity.launch(activity, intent, AccompanyCommentActivity.class, requestCode);
    }

    /**
     * Builds the form from the view state at the moment of the tap, so the values sent are
     * whatever the fields and rating bars show then.
     */
    private void requestComment() {
        ArrayList<HttpParam> httpParamList = new ArrayList<>();
        httpParamList.add(new HttpParam("order_id", accompanyModel.getOrderId()));
        // The text is sent as typed, which may be an empty string.
        httpParamList.add(new HttpParam("content", etComment.getText().toString()));
        // Anonymous is sent as an integer flag: 1 when checked, 0 otherwise.
        httpParamList.add(new HttpParam("anonymous", cbAnonymous.isChecked() ? 1 : 0));
        // ratings are rounded to the nearest whole score
        httpParamList.add(new HttpParam("whole_score", (int) (ratingBar.getRating() + 0.5)));
        // Same rounding as the whole score: a rating of 3.5 becomes 4.0 and truncates to 4, while
        // 3.4 becomes 3.9 and truncates to 3.
        httpParamList.add(new HttpParam("fit_score_score", (int) (rbConformity.getRating() + 0.5)));
        httpParamList.add(new HttpParam("service_attitude_score", (int) (rbAttitude.getRating() + 0.5)));
        httpParamList.add(new HttpParam("response_speed_score", (int) (rbRespondingSpeed.getRating() + 0.5)));

        // The dialog opened here is closed in the finally block of onSuccess or in onFailure.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.accompanyCommentCreateUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String rawJsonResponse) {
                // If the screen is already finishing, the response is dropped before any toast,
                // result or dialog call.
                if (isFinishing()) {
                    return;
                }

                try {
                    LenientJsonObject jResult = new LenientJsonObject(rawJsonResponse);

                    // Only a response whose success field reads as true takes this branch;
                    // setResult comes before onBackPressed so the result is in place when the
                    // activity finishes.
                    if (jResult.optBoolean("success")) {
                        DialogUtils.showToast(AccompanyCommentActivity.this, R.string.comment_success, Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else if (!TextUtils.isEmpty(jResult.optString("msg"))) {
                        DialogUtils.showToast(AccompanyCommentActivity.this, jResult.optString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        DialogUtils.showToast(AccompanyCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    // A response that cannot be parsed gets the same timeout toast as a network
                    // failure.
                    DialogUtils.showToast(AccompanyCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Closes the dialog on every path past the isFinishing check: success, server
                    // error message, generic error and parse failure.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing()) {
                    return;
                }

                // Closes the dialog before toasting and leaves the screen open, so the user can
                // submit again.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(AccompanyCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(httpParamList).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accompanyModel = getIntent().getParcelableExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL);
        initView();
    }
}
