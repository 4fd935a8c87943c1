/*
 * Shows the accompany landing screen for one hospital: a banner, the hospital's ratings and
 * address, a list of service goods, and hospital images appended at the end of the main layout.
 * onCreate reads the hospital id, builds the views and sends a banner request. It then sends the
 * detail and goods requests together under a loading dialog. requestCount is set to 2 before that
 * pair, and each callback counts it down, so requestFinish closes the dialog and shows any
 * collected errMessage once, after both have answered. Picking another hospital reruns the pair
 * with the new id, and a successful appointment opens the order list.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.hospital.HospitalModel;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import util.SpanUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * 陪诊一级页
 */

public class AccompanyActivity extends BaseActivity {
    /**
     * Intent extra key for the hospital id; launch writes it and onCreate reads it with a default
     * of 0.
     */
    private static String INTENT_HOSPITAL_ID = "intent_hospital_id";
    private int hospitalId;
    private TextView tvSwitchHospital;

    private SimpleDraweeView ivBanner;

    //评价
    private TextView tvComment, tvServiceAttitude, tvResponseSpeed, tvConformity, tvLocation;
    private RecyclerView rvGoods;
    //头尾布局
    private LinearLayout layoutMain;
    private ImageView ivContactService;

    private AccompanyGoodsAdapter accompanyGoodsAdapter;

    /**
     * Number of detail and goods requests still outstanding. It is set to 2 before each pair is
     * sent and decremented in each callback that gets past the isFinishing check, and
     * requestFinish acts only when it reaches 0.
     */
    private int requestCount;
    /**
     * URLs of the hospital images currently appended to layoutMain. Its size tells
     * requestHospitalDetail how many trailing children to remove before new images are added.
     */
    private List<String> listImage = new ArrayList<>();
    /**
     * Goods parsed from the last goods response. It is handed to the adapter through reset, and
     * the whole list is passed to GoodsDetailActivity with the tapped position, so adapter
     * positions must index into it.
     */
    private ArrayList<AccompanyGoodsModel> listModel = new ArrayList<>();
    /**
     * Error text set by either counted request; a later callback overwrites an earlier one.
     * requestFinish shows it once and clears it.
     */
    private String errMessage;
    /**
     * Request code for the appointment screen; onActivityResult matches it through the literal
     * 5301.
     */
    private int REQUEST_CODE_APPOINT = 5301;

    private void initView() {
        setContentView(R.layout.activity_accompany);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvSwitchHospital = findViewById(R.id.tvSwitchHospital);

        ivBanner = findViewById(R.id.ivBanner);
        tvComment = findViewById(R.id.tvComment);
        tvServiceAttitude = findViewById(R.id.tvServiceAttitude);
        tvResponseSpeed = findViewById(R.id.tvResponseSpeed);
        tvConformity = findViewById(R.id.tvConformity);
        tvLocation = findViewById(R.id.tvLocation);
        rvGoods = findViewById(R.id.rvGoods);
        layoutMain = findViewById(R.id.layoutMain);
        ivContactService = findViewById(R.id.ivContactService);

        accompanyGoodsAdapter = new AccompanyGoodsAdapter(this);
        accompanyGoodsAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Passes the full list plus the position, so the detail screen gets every goods
                // item and knows which one was tapped.
                GoodsDetailActivity.launch(AccompanyActivity.this, listModel, position);
            }
        });

        accompanyGoodsAdapter.setOnMoreItemClickListener(new AccompanyGoodsAdapter.OnMoreItemClickListener() {
            @Override
            public void onAppoint(int position) {
                UserInfo user = UserInfo.getInstance();
                // Builds an AccompanyModel from the tapped goods item plus values from the
                // UserInfo singleton. It then opens the appointment screen for a result with
                // REQUEST_CODE_APPOINT, so a success comes back through onActivityResult.
                AccompanyGoodsModel model = (AccompanyGoodsModel) accompanyGoodsAdapter.getItem(position);
                AccompanyModel accompanyModel = new AccompanyModel();
                //跳转到预约
                accompanyModel.setTitle(model.getTitle());
                // Converts the int id to a String by concatenating it with an empty string; for
                // example, 12 becomes "12".
                accompanyModel.setId(model.getId() + "");//陪诊商品id
                accompanyModel.setCurPrice(model.getCurPrice());
                accompanyModel.setHospitalName(model.getHospitalName());
                accompanyModel.setPatientName(user.avatar);
                accompanyModel.setPatientIDCard(user.address);
                accompanyModel.setPatientPhone(user.sessionKey);
                accompanyModel.setLastMenstruation(user.expireTime);
                accompanyModel.setHospitalId(model.getHospitalId());
                accompanyModel.setImageUrl(model.getImage());
                AppointmentActivity.launch(AccompanyActivity.this, accompanyModel, REQUEST_CODE_APPOINT);

            }
        });
        rvGoods.setAdapter(accompanyGoodsAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvGoods);

        tvSwitchHospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the hospital picker for a result. The chosen HospitalModel comes back
                // through onActivityResult.
                SelectHospitalActivity.launch(AccompanyActivity.this, SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY, MainActivity.REQUEST_CODE_SELECT_ACCOMPANY_HOSPITAL);
            }
        });
    }


    /**
     * Starts this screen for the given hospital id through the BaseActivity launch helper.
     */
    public static void launch(Context context, int hospitalId) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_HOSPITAL_ID, hospitalId);

        launch(context, intent, AccompanyActivity.class);
    }


    /**
     * Sets up the contact-service button, then appends one SimpleDraweeView per URL in listImage
     * to the end of layoutMain. The images must go at the end because requestHospitalDetail later
     * removes them by count from the end. Call it only after listImage has been refilled.
     */
    private void refreshView() {
        ivContactService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog uses the static DialogUtils service texts that requestHospitalDetail
                // stores from the config object.
                DialogUtils.showAccompanyServiceDialog(AccompanyActivity.this);
            }
        });

        for (String imageUrl : listImage) {
            // Each image gets its own view. Its height is set in onFinalImageSet, once the image's
            // real size is known.
            final SimpleDraweeView ivImage = new SimpleDraweeView(this);
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(imageUrl);
            controllerBuilder.setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    ViewGroup.LayoutParams layoutParams = ivImage.getLayoutParams();
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // Scales the height to the screen width by the ratio height/width. For example,
                    // 600 high, 1200 wide and a screen width of 1080 gives 540. The multiplication comes
                    // first so integer division loses little. A width of 0 throws
                    // ArithmeticException.
                    layoutParams.height = imageInfo.getHeight() * screenWidth / imageInfo.getWidth();
                    ivImage.setLayoutParams(layoutParams);
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {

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

            ivImage.setController(controllerBuilder.build());
            // addView gives the view default layout params from the LinearLayout, and
            // onFinalImageSet later reads and edits those params.
            layoutMain.addView(ivImage);
        }
    }

    /**
     * Loads the banner by label. This request is not counted in requestCount, and its failures are
     * ignored without a message.
     */
    private void requestBanner() {
        ApiClient.send(ApiUrls.bannerByLabelUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONArray data = json.optJSONArray("data");
                        if (data != null) {
                            // Each item replaces the controller and click listener on the single
                            // ivBanner, so the image and link of the last item are the ones that
                            // remain.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.optJSONObject(i);

                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(item.optString("img_url"));
                                controllerBuilder.setControllerListener(new ControllerListener<ImageInfo>() {
                                    @Override
                                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                        ViewGroup.LayoutParams layoutParams = ivBanner.getLayoutParams();
                                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                                        // Same width-fitting rule as the hospital images. For
                                        // example, 300 high, 750 wide and a width of 1080 gives
                                        // 432.
                                        layoutParams.height = imageInfo.getHeight() * screenWidth / imageInfo.getWidth();
                                        ivBanner.setLayoutParams(layoutParams);
                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                                    }

                                    @Override
                                    public void onIntermediateImageFailed(String id, Throwable throwable) {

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

                                final DraweeController controller = controllerBuilder.build();
                                ivBanner.setController(controller);
                                ivBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The item is captured from the loop, and its link_url is
                                        // read only when the banner is tapped.
                                        JSWebViewActivity.launch(AccompanyActivity.this, item.optString("link_url"));
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
            }
        }, new RequestParams("accompany_index_banner", true).toString(), true);
    }

    /**
     * Runs after each counted callback but acts only when requestCount is 0. At that point it
     * hides the loading dialog, shows errMessage if it is non-empty, and clears it. For example,
     * if the detail request fails and then goods succeeds, the first call sees 1 and does nothing;
     * the second sees 0 and shows the time_out toast.
     */
    private void requestFinish() {
        if (requestCount == 0) {
            DialogUtils.cancelLoadingDialog();
            if (!AppUtils.isEmptyOrNull(errMessage)) {
                DialogUtils.showToast(this, errMessage, Toast.LENGTH_SHORT);
            }
            errMessage = null;
        }
    }

    /**
     * Clears the list and the adapter before sending, so after a hospital switch the old goods are
     * not shown while the request is pending. It asks for page 1 with a page size of 50 for the
     * current hospitalId.
     */
    private void requestGoods() {
        listModel.clear();
        accompanyGoodsAdapter.clear();
        ApiClient.send(ApiUrls.accompanyGoodsListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // If the activity is finishing, the callback returns before decrementing, so
                // requestFinish is never reached.
                if (isFinishing()) {
                    return;
                }

                // Decrements before parsing, so the finally block sees the right count whatever
                // happens during parsing.
                requestCount--;

                try {
                    JSONObject json = new LenientJsonObject(content);
                    // Each record becomes a model. Missing numbers fall back to optInt's 0 and
                    // optDouble's NaN, and missing strings fall back to an empty string.
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");

                        if (data != null) {
                            JSONArray records = data.optJSONArray("records");

                            if (records != null) {
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject item = records.optJSONObject(i);
                                    AccompanyGoodsModel model = new AccompanyGoodsModel();
                                    model.setId(item.optInt("id"));
                                    model.setTitle(item.optString("title"));
                                    model.setCurPrice((float) item.optDouble("current_price"));
                                    model.setOriginalPrice((float) item.optDouble("original_price"));
                                    model.setHospitalName(item.optString("hospital_name"));
                                    model.setDisplaySellCount(item.optInt("display_sell_count"));
                                    model.setSellCount(item.optInt("sell_count"));
                                    model.setImage(item.optString("image_url"));
                                    model.setAbbrTitle(item.optString("abbr_title"));//摘要标题
                                    model.setCanUseCount(item.optInt("can_use_count"));//剩余数量
                                    model.setNoteName(item.optString("accompany_note_name"));//商品名称
                                    model.setHospitalId(item.optInt("hospital_id"));//医院id
                                    listModel.add(model);
                                }

                                // The adapter is reset once, after all records are added.
                                accompanyGoodsAdapter.reset(listModel);
                            }
                        }
                    } else {
                        // Uses the server's msg when there is one. optString returns an empty
                        // string when msg is missing, and in that case the generic time_out text
                        // is used.
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            errMessage = json.optString("msg");
                        } else {
                            errMessage = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException ignored) {
                    // A response that fails to parse is reported with the same time_out text.
                    errMessage = getString(R.string.time_out);
                } finally {
                    // finally makes sure requestFinish runs on every path after the decrement.
                    requestFinish();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                if (isFinishing()) {
                    return;
                }

                // A network failure also counts down and records the time_out text, so the dialog
                // still closes.
                requestCount--;
                errMessage = getString(R.string.time_out);
                requestFinish();
            }
        }, new RequestParams(new HttpParam("hospital_id", hospitalId), new HttpParam("page", 1), new HttpParam("pageSize", 50)).toString(), true);
    }

    /**
     * Loads the hospital's ratings, address, service-contact config and image list, then rebuilds
     * the appended images through refreshView.
     */
    private void requestHospitalDetail() {
        ApiClient.send(ApiUrls.accompanyHospitalDetailUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (isFinishing()) {
                    return;
                }

                requestCount--;

                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");

                        if (data != null) {
                            SpannableString span;
                            // Each rating line has its label set first, and setText replaces the
                            // previous text. A space-led number span colored colorFirstTitle is
                            // then appended. The scores are passed through AppUtils.roundFloat
                            // with 2.
                            span = new SpannableString(" " + data.optInt("comment_count"));
                            SpanUtils.setForegroundColor(span, getResources().getColor(R.color.colorFirstTitle));
                            tvComment.setText(getString(R.string.grand_total_comment));
                            tvComment.append(span);

                            span = new SpannableString(" " + AppUtils.roundFloat((float) data.optDouble("service_attitude_score"), 2));
                            SpanUtils.setForegroundColor(span, getResources().getColor(R.color.colorFirstTitle));
                            tvServiceAttitude.setText(getString(R.string.service_attitude));
                            tvServiceAttitude.append(span);

                            span = new SpannableString(" " + AppUtils.roundFloat((float) data.optDouble("response_speed_score"), 2));
                            SpanUtils.setForegroundColor(span, getResources().getColor(R.color.colorFirstTitle));
                            tvResponseSpeed.setText(getString(R.string.responding_speed));
                            tvResponseSpeed.append(span);

                            span = new SpannableString(" " + AppUtils.roundFloat((float) data.optDouble("fit_score_score"), 2));
                            SpanUtils.setForegroundColor(span, getResources().getColor(R.color.colorFirstTitle));
                            tvConformity.setText(getString(R.string.goods_conformity));
                            tvConformity.append(span);

                            tvLocation.setText(data.optString("address"));

                            JSONObject config = data.optJSONObject("config");
                            // Removes as many last children of layoutMain as there were old
                            // images, which are the views refreshView appended last time. This has
                            // to run before listImage.clear(), because the loop uses its size. For
                            // example, with 3 old images, the last child is removed three times.
                            for (int i = 0; i < listImage.size(); i++) {
                                layoutMain.removeViewAt(layoutMain.getChildCount() - 1);
                            }
                            listImage.clear();
                            if (config != null) {
                                // Stored in static DialogUtils fields, where the contact-service
                                // dialog reads them.
                                DialogUtils.accompanyServiceButton = config.optString("customer_service_button");
                                DialogUtils.accompanyServiceDesc = config.optString("customer_service_tips");
                                DialogUtils.accompanyServiceMobile = config.optString("customer_service_tel");

                                JSONArray imageList = config.optJSONArray("image_url_list");
                                if (imageList != null) {
                                    for (int i = 0; i < imageList.length(); i++) {
                                        listImage.add(imageList.optJSONObject(i).optString("image_url"));
                                    }
                                }
                            }

                            // Also runs when config is missing. In that case listImage is empty,
                            // so only the contact button listener is set.
                            refreshView();
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            errMessage = json.optString("msg");
                        } else {
                            errMessage = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException ignored) {
                    errMessage = getString(R.string.time_out);
                } finally {
                    requestFinish();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                if (isFinishing()) {
                    return;
                }

                requestCount--;
                errMessage = getString(R.string.time_out);
                requestFinish();
            }
        }, new RequestParams(hospitalId, true).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a successful hospital pick, the new id is stored both here and in the static
        // MainActivity.hospitalId. The counted detail and goods pair is then rerun with the
        // loading dialog; the banner is not requested again.
        switch (requestCode) {
            case 50: {
                if (resultCode == RESULT_OK) {
                    HospitalModel model = data.getParcelableExtra("intent_hospital_model");
                    hospitalId = model.getId();
                    MainActivity.hospitalId = hospitalId;
                    requestCount = 2;
                    DialogUtils.showLoadingDialog(this, R.string.waiting);
                    requestHospitalDetail();
                    requestGoods();
                }
            }
            // The break keeps the hospital-pick case from falling into the appointment case.
            break;
            // Only a RESULT_OK from the appointment screen opens the order list.
            case 5301: {
                if (resultCode == RESULT_OK) {
                    //进入到当前订单列表页面去
                    BaseActivity.launch(this, AccompanyOrderActivity.class);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives hospital id 0.
        hospitalId = intent.getIntExtra(INTENT_HOSPITAL_ID, 0);
        initView();
        // The banner request is sent first and outside the counting.
        requestBanner();
        // The count must be set before the two requests are sent, because their callbacks
        // decrement it.
        requestCount = 2;
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        requestHospitalDetail();
        requestGoods();
    }
}
