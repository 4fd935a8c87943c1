/*
 * Shows a meter lease offer and a test paper price loaded from the server, and sends taps on them
 * to purchase screens or a doctor list. onCreateView inflates the layout once and wires each
 * clickable view to onClick. firstInit then calls requestGoodsInfo, whose success handler stores
 * the meter title, description, small image and both prices in fields and fills the views. onClick
 * reads those same fields into the BuyMeterActivity intent, so a tap before the reply arrives
 * sends null strings and zero prices.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.DoctorListActivity;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCenterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept so that onCreateView inflates only once. The reply handler also checks it and skips
     * updating when no view was ever built.
     */
    private View rootView;
    private TextView tvMeterTitle;
    private TextView tvSaleCount;
    private TextView tvPaperMoney;

    private SimpleDraweeView ivMeter;
    private SimpleDraweeView ivPaper;

    /**
     * Filled only by a successful goods reply and read by onClick. They stay null until then.
     */
    private String meterTitle;
    private String meterImageSmall;
    private String meterDesc;

    /**
     * Prices from the same reply, 0 until it arrives. paperMoney is both shown on screen and
     * passed to BuyMeterActivity.
     */
    private float meterMoney;
    private float paperMoney;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A later call returns the view already built, keeping its listeners and any text set by
        // an earlier reply.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_service_center, container, false);

        tvMeterTitle = rootView.findViewById(R.id.tvMeterTitle);
        ivMeter = rootView.findViewById(R.id.ivMeter);
        ivPaper = rootView.findViewById(R.id.ivPaper);
        tvSaleCount = rootView.findViewById(R.id.tvSaleCount);
        tvPaperMoney = rootView.findViewById(R.id.tvPaperMoney);

        // Fake bold makes the Paint draw the text bold without needing a bold typeface.
        tvMeterTitle.getPaint().setFakeBoldText(true);
        tvPaperMoney.getPaint().setFakeBoldText(true);
        ((TextView) rootView.findViewById(R.id.tvOtherService)).getPaint().setFakeBoldText(true);

        // All click targets share this fragment as their listener, and onClick tells them apart by
        // view id.
        ivMeter.setOnClickListener(this);
        ivPaper.setOnClickListener(this);
        tvPaperMoney.setOnClickListener(this);

        rootView.findViewById(R.id.tvBuyMeter).setOnClickListener(this);
        rootView.findViewById(R.id.ivNutritionClinic).setOnClickListener(this);
        rootView.findViewById(R.id.tvGoBuy).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void firstInit() {
        requestGoodsInfo();
    }

    /**
     * Fetches the goods settings with empty request parameters. Failures and unsuccessful replies
     * are ignored, so the views keep their layout defaults.
     */
    private void requestGoodsInfo() {
        ApiClient.send(ApiUrls.constantGoodsConfigUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (rootView == null) {
                        return;
                    }
                    JSONObject jsonObject = new LenientJsonObject(response);
                    // Fields and views change only when success is true and data is an object. Any
                    // other reply leaves earlier values in place.
                    if (jsonObject.optBoolean("success")) {
                        JSONObject obj = jsonObject.optJSONObject("data");
                        if (obj != null) {
                            meterTitle = obj.optString("meter_goods_title");
                            meterImageSmall = obj.optString("meter_goods_image_small");
                            meterDesc = obj.optString("meter_goods_description");

                            meterMoney = (float) obj.optDouble("meter_lease_price");
                            paperMoney = (float) obj.optDouble("test_paper_price");

                            tvMeterTitle.setText(meterTitle);
                            // The sold string resource takes test_paper_sell_count as its format
                            // argument.
                            tvSaleCount.setText(getString(R.string.sold, obj.optInt("test_paper_sell_count")));
                            // The pattern drops trailing zeros and keeps at most two decimals, so
                            // 12.0 shows as ￥12, 12.5 as ￥12.5 and 3.456 as ￥3.46.
                            DecimalFormat format = new DecimalFormat("0.##");
                            String price = format.format(paperMoney);
                            tvPaperMoney.setText(String.format("￥%s", price));

                            // The meter image goes through setController so its height follows the
                            // screen width. The paper image loads at its layout size.
                            setController(ivMeter, obj.optString("meter_goods_image"));
                            ivPaper.setImageURI(obj.optString("test_paper_goods_image"));
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {

            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Builds a Fresco controller for url whose listener resizes the view once the final image's
     * size is known.
     */
    private void setController(final SimpleDraweeView ivImage, String url) {
        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        // Passing the view's current controller lets Fresco reuse it rather than build a new one
        // for each load.
        builder.setOldController(ivImage.getController());
        builder.setControllerListener(new ControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(@Nullable String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                // scale the view height to the screen width, keeping the image's aspect ratio
                ViewGroup.LayoutParams params = ivImage.getLayoutParams();
                // Height is scaled so the image fills the screen width at its own aspect ratio. A
                // 750 by 500 image on a 1080 pixel wide screen gets 500 * 1080 / 750 = 720 pixels,
                // and integer division drops any fraction.
                int screenW = getResources().getDisplayMetrics().widthPixels;
                int imageH = imageInfo.getHeight();
                int imageW = imageInfo.getWidth();
                params.height = imageH * screenW / imageW;
                ivImage.setLayoutParams(params);
            }

            @Override
            public void onIntermediateImageSet(@Nullable String id, @Nullable ImageInfo imageInfo) {

            }

            @Override
            public void onIntermediateImageFailed(@Nullable String id, Throwable throwable) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {

            }

            @Override
            public void onRelease(String id) {

            }

            @Override
            public void onSubmit(String id, Object callerContext) {

            }
        });
        ivImage.setController(builder.setUri(Uri.parse(url)).build());
    }

    @Override
    public void onClick(View v) {
        // Each branch is shared by two ids, and a click from any other view falls through and does
        // nothing.
        switch (v.getId()) {
            case R.id.ivMeter:
            // Hands the stored reply fields to BuyMeterActivity through its intent keys.
            case R.id.tvBuyMeter: {
                Intent intent = new Intent();
                intent.putExtra(BuyMeterActivity.INTENT_METER_TITLE, meterTitle);
                intent.putExtra(BuyMeterActivity.INTENT_METER_DESC, meterDesc);
                intent.putExtra(BuyMeterActivity.INTENT_METER_IMAGE, meterImageSmall);
                intent.putExtra(BuyMeterActivity.INTENT_METER_MONEY, meterMoney);
                intent.putExtra(BuyMeterActivity.INTENT_PAPER_MONEY, paperMoney);
                BaseActivity.launch(getActivity(), intent, BuyMeterActivity.class);
            }
            break;
            // The paper image and its price both open BuyTestPaperActivity with no extras.
            case R.id.ivPaper:
            case R.id.tvPaperMoney:
                BaseActivity.launch(getContext(), BuyTestPaperActivity.class);
                break;
            // The clinic image and the go-buy text both open DoctorListActivity, passing 2701 to
            // launch.
            case R.id.ivNutritionClinic:
            case R.id.tvGoBuy:
                BaseActivity.launch(getActivity(), DoctorListActivity.class, 2701);
                break;
        }
    }
}
