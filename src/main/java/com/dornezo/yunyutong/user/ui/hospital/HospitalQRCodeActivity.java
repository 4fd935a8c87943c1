/*
 * Shows a QR code image loaded from a URL, together with a description and a bold caption. launch
 * packs the description, image URL and caption into intent extras. onCreate then calls initView,
 * which inflates the layout and reads those extras back.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import com.facebook.imagepipeline.common.ResizeOptions;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;

public class HospitalQRCodeActivity extends BaseActivity  {
    /**
     * These keys are private, so launch is the only way to fill in the extras read in initView.
     */
    private static String INTENT_QR_DESC = "intent_qr_desc";
    private static String INTENT_QR_URL = "intent_qr_url";
    private static String INTENT_UNDER_TEXT = "intent_under_text";
    private SimpleDraweeView ivQRImage;
    private TextView webView;
    private TextView tvUnderText;

    private void initView() {
        setContentView(R.layout.activity_hospital_qr_code);
        ivQRImage = (SimpleDraweeView) findViewById(R.id.ivQRImage);
        webView = (TextView) findViewById(R.id.tvQRDesc);
        tvUnderText = (TextView) findViewById(R.id.tvUnderText);

        TextView tvQRTitle = (TextView) findViewById(R.id.tvQRTitle);
        // Makes the text bold through the paint, without needing a bold typeface.
        tvQRTitle.getPaint().setFakeBoldText(true);
        tvUnderText.getPaint().setFakeBoldText(true);

        // The description extra must be non-null, since replaceAll is called on it; each "<br>"
        // tag becomes a newline.
        webView.setText(getIntent().getStringExtra(INTENT_QR_DESC).replaceAll("<br>", "\n"));

        ImageRequestBuilder requestBuilder = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(getIntent().getStringExtra(INTENT_QR_URL)));
        // Asks Fresco to decode the image down to about a 155dp square instead of its full size.
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(this, 155.0f), AppUtils.dpToPx(this, 155.0f)));
        ImageRequest request = requestBuilder.build();
        //设置控制器
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController controller = controllerBuilder.build();
        // The controller binds the built request to the view, which starts the load.
        ivQRImage.setController(controller);
        tvUnderText.setText(getIntent().getStringExtra(INTENT_UNDER_TEXT));
    }

    public static void launch(Context context, String qrDesc, String qrUrl, String underText) {
        Intent it = new Intent();
        it.putExtra(INTENT_QR_DESC, qrDesc);
        it.putExtra(INTENT_QR_URL, qrUrl);
        it.putExtra(INTENT_UNDER_TEXT, underText);
        // Passes the filled intent to the base class's launch helper, naming this activity as the
        // target.
        launch(context, it, HospitalQRCodeActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

}
