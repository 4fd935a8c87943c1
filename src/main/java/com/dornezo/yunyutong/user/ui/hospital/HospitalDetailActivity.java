/*
 * Shows the detail page for one recording hospital, taken from the HospitalModel that launch puts
 * in the intent. onCreate builds every list, adapter and spacing rule in initView, then sends two
 * separate requests keyed by the model's ids. The detail reply fills the header, logo, photo
 * strip, framework sections, guide and cost rows and the check marks on the condition chips. The
 * doctor reply fills a three-column grid or hides that block. initView must run before
 * requestDetail, because the reply only marks chips that initView has already loaded from
 * RecordingActivity's static lists.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.pregnanttools.recording.RecordingActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.recording.RecordingGuideAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;


import api.ApiUrls;

import app.model.DoctorModel;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * Screen state lives in these fields and is filled once: initView binds the views, and the two
 * request callbacks append data to them.
 */
public class HospitalDetailActivity extends BaseActivity {
    /**
     * Read once in onCreate and used for both requests' ids and for the view-all click, so it must
     * be set before any of those run.
     */
    private HospitalModel mModel;
    private TitleBar titleBar;
    private SimpleDraweeView ivImage;
    private TextView tvHospitalName, tvLevelDesc, tvAddress, tvJoinGroup;
    private ImageView ivLocation;
    private TextView tvMedicalGuide, tvReferenceCost, tvRecordingCondition, tvHospitalImages, tvHospitalDoctors;
    private NoScrollRecyclerView rvMedicalGuide, rvReferenceCost, rvRecordingCondition;
    private RecyclerView rvHospitalImages, rvHospitalDoctors;
    private LinearLayout layoutRecording;
    /**
     * Both tables use the same adapter class with label/value rows; one gets the visit guide and
     * the other the reference costs.
     */
    private RecordingGuideAdapter recordingGuideAdapter, referenceCostAdapter;
    private HospitalFilterAdapter hospitalFilterAdapter;
    /**
     * Photo URLs parsed from pic_list; ImageAdapter binds by indexing this list, so it must hold
     * the same entries in the same order as the adapter's items.
     */
    private List<String> listPic = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private LocalDoctorAdapter doctorAdapter;
    private ConstraintLayout layoutLocalDoctor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must be read before initView and the requests, since the click listener and
        // both request bodies call its getters.
        mModel = getIntent().getParcelableExtra(hospital_key);
        // The chip list is filled here before requestDetail, so the reply can find the chips it
        // should mark as checked.
        initView();
        // The two requests are independent; only the detail request shows the loading dialog.
        requestDetail();
        requestDoctor();
    }

    private void initView() {
        // The layout must be inflated before any findViewById call below, or each lookup returns
        // null.
        setContentView(R.layout.activity_hospital_detail);
        titleBar = findViewById(R.id.title_bar);
        ivImage = findViewById(R.id.ivImage);
        tvHospitalName = findViewById(R.id.tvHospitalName);
        tvLevelDesc = findViewById(R.id.tvLevelDesc);
        tvAddress = findViewById(R.id.tvAddress);
        ivLocation = findViewById(R.id.ivLocation);
        layoutRecording = findViewById(R.id.layoutRecording);
        tvMedicalGuide = findViewById(R.id.tvMedicalGuide);
        rvMedicalGuide = findViewById(R.id.rvMedicalGuide);
        tvReferenceCost = findViewById(R.id.tvReferenceCost);
        rvReferenceCost = findViewById(R.id.rvReferenceCost);
        tvRecordingCondition = findViewById(R.id.tvRecordingCondition);
        rvRecordingCondition = findViewById(R.id.rvRecordingCondition);
        tvHospitalImages = findViewById(R.id.tvHospitalImages);
        rvHospitalImages = findViewById(R.id.rvHospitalImages);
        tvHospitalDoctors = findViewById(R.id.tvHospitalDoctors);
        rvHospitalDoctors = findViewById(R.id.rvHospitalDoctors);
        layoutLocalDoctor = findViewById(R.id.layoutLocalDoctor);
        tvJoinGroup = findViewById(R.id.tvJoinGroup);

        // Bolds the section headings through the text paint rather than through a bold typeface.
        tvMedicalGuide.getPaint().setFakeBoldText(true);
        tvReferenceCost.getPaint().setFakeBoldText(true);
        tvRecordingCondition.getPaint().setFakeBoldText(true);
        tvHospitalImages.getPaint().setFakeBoldText(true);
        tvHospitalDoctors.getPaint().setFakeBoldText(true);

        findViewById(R.id.tvViewAllDoctor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full doctor list for the same recording_hp_id that requestDoctor
                // sends, so the preview and the full list match.
                LocalDoctorActivity.launch(HospitalDetailActivity.this, mModel.getRecordingHpId());
            }
        });

        recordingGuideAdapter = new RecordingGuideAdapter(this);
        rvMedicalGuide.setAdapter(recordingGuideAdapter);
        rvMedicalGuide.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Rows get 16dp on the left and 21dp on the right; every row after the first also gets 1dp
        // on top. With three rows, only rows 1 and 2 are pushed down 1dp.
        rvMedicalGuide.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = AppUtils.dpToPx(HospitalDetailActivity.this, 16.0F);
                outRect.right = AppUtils.dpToPx(HospitalDetailActivity.this, 21.0F);
                if (rvMedicalGuide.getChildAdapterPosition(view) != 0) {
                    outRect.top = AppUtils.dpToPx(HospitalDetailActivity.this, 1.0F);
                }
            }
        });

        referenceCostAdapter = new RecordingGuideAdapter(this);
        rvReferenceCost.setAdapter(referenceCostAdapter);
        rvReferenceCost.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Same spacing as the guide table, so the two tables line up: 16dp left, 21dp right, and
        // 1dp above every row but the first.
        rvReferenceCost.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = AppUtils.dpToPx(HospitalDetailActivity.this, 16.0F);
                outRect.right = AppUtils.dpToPx(HospitalDetailActivity.this, 21.0F);
                if (rvReferenceCost.getChildAdapterPosition(view) != 0) {
                    outRect.top = AppUtils.dpToPx(HospitalDetailActivity.this, 1.0F);
                }
            }
        });


        // The chips only display state; which ones show as checked is set later from the detail
        // reply, not by the user.
        hospitalFilterAdapter = new HospitalFilterAdapter(HospitalDetailActivity.this);
        hospitalFilterAdapter.setCheckable(false);
        hospitalFilterAdapter.setMultiple(true);
        rvRecordingCondition.setAdapter(hospitalFilterAdapter);
        AutoLineLayoutManager autoLineLayoutManager = new AutoLineLayoutManager();
        autoLineLayoutManager.setAutoMeasureEnabled(true);
        rvRecordingCondition.setLayoutManager(autoLineLayoutManager);
        // Every chip gets 10dp above it and 5dp on each side, so two neighbours sit 10dp apart.
        rvRecordingCondition.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = AppUtils.dpToPx(HospitalDetailActivity.this, 10.0F);
                outRect.right = AppUtils.dpToPx(HospitalDetailActivity.this, 5.0F);
                outRect.left = AppUtils.dpToPx(HospitalDetailActivity.this, 5.0F);
            }
        });
        // Conditions come first, then rooms, all in one adapter. Either static list may be null,
        // and it is then skipped.
        if (RecordingActivity.recordingCondition != null) {
            for (String condition : RecordingActivity.recordingCondition) {
                HospitalFilterModel filterModel = new HospitalFilterModel();
                filterModel.setName(condition);
                hospitalFilterAdapter.add(filterModel);
            }
        }
        // Room names go into the same list as the conditions. If a room and a condition share a
        // name, a matching reply entry checks both chips.
        if (RecordingActivity.hospitalRoom != null) {
            for (String room : RecordingActivity.hospitalRoom) {
                HospitalFilterModel filterModel = new HospitalFilterModel();
                filterModel.setName(room);
                hospitalFilterAdapter.add(filterModel);
            }
        }

        imageAdapter = new ImageAdapter();
        rvHospitalImages.setAdapter(imageAdapter);
        ViewUtils.setupLinearLayoutManager(0, false, rvHospitalImages);
        // The first photo gets 16dp on the left. Each photo gets 5dp on the right, but the last
        // one gets 16dp. With three photos the offsets run 16/5, 0/5, 0/16. With a single photo it
        // gets 16dp on both sides.
        rvHospitalImages.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (rvHospitalImages.getChildAdapterPosition(view) == 0) {
                    outRect.left = AppUtils.dpToPx(HospitalDetailActivity.this, 16.0F);
                }
                outRect.right = AppUtils.dpToPx(HospitalDetailActivity.this, 5.0F);
                if (rvHospitalImages.getChildAdapterPosition(view) == imageAdapter.getItemCount() - 1) {
                    outRect.right = AppUtils.dpToPx(HospitalDetailActivity.this, 16.0F);
                }
            }
        });

        doctorAdapter = new LocalDoctorAdapter(this);
        rvHospitalDoctors.setAdapter(doctorAdapter);
        // Three columns match the page size of 3 that requestDoctor asks for, so the first page
        // fills one row.
        rvHospitalDoctors.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Each cell is a fixed-size image view that is built in code rather than inflated. Positions
     * index the activity's listPic, not the adapter's own items.
     */
    public class ImageAdapter extends BaseAdapter {
        private ImageAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is 150×100dp, and the bind step asks Fresco to decode at that same size.
            SimpleDraweeView simpleDraweeView = new SimpleDraweeView(HospitalDetailActivity.this);
            simpleDraweeView.setLayoutParams(new ViewGroup.LayoutParams(AppUtils.dpToPx(HospitalDetailActivity.this, 150.0F), AppUtils.dpToPx(HospitalDetailActivity.this, 100.0F)));
            return new RecyclerView.ViewHolder(simpleDraweeView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.itemView;
            // The position is read from listPic, so listPic must have at least as many entries as
            // the adapter reports.
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(listPic.get(position)));
            // Decoding at the cell's size keeps large photos from being held in memory at full
            // resolution.
            builder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(HospitalDetailActivity.this, 150.0F), AppUtils.dpToPx(HospitalDetailActivity.this, 100.0F)));
            ImageRequest imageRequest = builder.build();
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            AbstractDraweeController controller = controllerBuilder.build();
            simpleDraweeView.setController(controller);
        }
    }

    /**
     * Posts hospital_id and recording_hp_id, then spreads the reply across the header, photos,
     * framework sections, both tables and the chips. Views are only appended to, so each call adds
     * to what is already shown.
     */
    private void requestDetail() {
        // The dialog is cancelled in onFailure and in the finally block of onSuccess, but not on
        // the early returns taken while the activity is finishing.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.recordingDetailUrl, new MainLooperHandler() {
                    @Override
                    public void onFailure(Throwable error, String msg) {
                        // Once the activity is finishing, the reply is dropped and no views are
                        // touched.
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtils.showToast(HospitalDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String msg) {
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            LenientJsonObject respJson = new LenientJsonObject(msg);
                            // Without the success flag nothing is parsed, and the toast below
                            // shows either the server's msg or the time-out text.
                            if (respJson.optBoolean("success")) {
                                JSONObject dataJson = respJson.optJSONObject("data");
                                if (dataJson != null) {
                                    final JSONObject detail = dataJson.optJSONObject("pregnantToolsRecordingDetailVO");
                                    if (detail != null) {
                                        // The listener is only set when the detail object exists,
                                        // so before the reply arrives, or without it, tapping
                                        // join-group does nothing. The three QR fields are read at
                                        // tap time from the captured detail.
                                        tvJoinGroup.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                HospitalQRCodeActivity.launch(HospitalDetailActivity.this, detail.optString("wechat_qr_code_desc"), detail.optString("wechat_qr_code_url"), detail.optString("wechat_qr_code_under_text"));
                                            }
                                        });

                                        // The title bar and the name line both show hospital_name.
                                        // If the key is absent, optString gives empty text.
                                        titleBar.setTitleText(detail.optString("hospital_name"));
                                        tvHospitalName.setText(detail.optString("hospital_name"));
                                        tvLevelDesc.setText(detail.optString("hospital_level_desc"));
                                        tvAddress.setText(detail.optString("hospital_address"));
                                        // The logo is decoded at 90×73dp.
                                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(detail.optString("hospital_logo")));
                                        builder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(HospitalDetailActivity.this, 90.0F), AppUtils.dpToPx(HospitalDetailActivity.this, 73.0F)));
                                        ImageRequest imageRequest = builder.build();
                                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                                        controllerBuilder.setImageRequest(imageRequest);
                                        AbstractDraweeController controller = controllerBuilder.build();
                                        ivImage.setController(controller);

                                        // pic_list is read as a string and parsed again as a JSON
                                        // array. If it is absent or not array text, it is treated
                                        // as an empty photo list and the rest of the reply is
                                        // still shown.
                                        JSONArray jsonArray;
                                        try {
                                            jsonArray = new JSONArray(detail.optString("pic_list"));
                                        } catch (JSONException e) {
                                            jsonArray = new JSONArray();
                                        }
                                        // Each entry is added to listPic, then the whole list is
                                        // handed to the adapter. This keeps the count and the
                                        // binding source equal.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            listPic.add(jsonArray.optString(i));
                                        }
                                        imageAdapter.addAll(listPic);
                                    }
                                    JSONObject framework = dataJson.optJSONObject("pregnantToolsRecordingFrameworkVO");
                                    if (framework != null) {
                                        // Each config entry becomes a pair of views, a bold
                                        // subtitle and then a web view of its HTML. The pairs are
                                        // appended to layoutRecording in the order they arrive.
                                        JSONArray frameworkConfig = framework.optJSONArray("framework_config");
                                        if (frameworkConfig != null) {
                                            for (int i = 0; i < frameworkConfig.length(); i++) {
                                                JSONObject recording = frameworkConfig.optJSONObject(i);
                                                // Inflating with a null parent drops the XML root's
                                                // layout params, which is why fresh LinearLayout
                                                // params with 20dp top, 7dp bottom and 13dp left
                                                // margins are set right after.
                                                TextView tv = (TextView) LayoutInflater.from(HospitalDetailActivity.this).inflate(R.layout.tv_sub_title, null, false);
                                                tv.getPaint().setFakeBoldText(true);
                                                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                layoutParams1.topMargin = AppUtils.dpToPx(HospitalDetailActivity.this, 20.0F);
                                                layoutParams1.bottomMargin = AppUtils.dpToPx(HospitalDetailActivity.this, 7.0F);
                                                layoutParams1.leftMargin = AppUtils.dpToPx(HospitalDetailActivity.this, 13.0F);
                                                tv.setLayoutParams(layoutParams1);
                                                tv.setText(recording.optString("name"));
                                                CustomWebView webView = new CustomWebView(HospitalDetailActivity.this);
                                                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                layoutParams2.leftMargin = AppUtils.dpToPx(HospitalDetailActivity.this, 10.0F);
                                                layoutParams2.rightMargin = AppUtils.dpToPx(HospitalDetailActivity.this, 10.0F);
                                                // The entry's contentVO content is wrapped by
                                                // getHtmlData before loading, so its images are
                                                // scaled to the view's width.
                                                String htmlData = getHtmlData(recording.optJSONObject("contentVO").optString("content"));
                                                webView.loadHtmlData(htmlData);
                                                webView.setLayoutParams(layoutParams2);
                                                // Text inside the section is drawn at 90% of its
                                                // normal size.
                                                webView.getSettings().setTextZoom(90);
                                                // The title is added before its web view, so each
                                                // heading sits directly above its content.
                                                layoutRecording.addView(tv);
                                                layoutRecording.addView(webView);
                                            }
                                        }
                                    }

                                    // A fixed header pair goes first. Then each guide entry
                                    // becomes an item/address row, so an empty array still yields
                                    // the header row.
                                    JSONArray jsonArray = dataJson.optJSONArray("visit_guide_list");
                                    if (jsonArray != null) {
                                        List<HttpParam> items = new ArrayList<>();
                                        items.add(new HttpParam("项目", "地址"));
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject item = jsonArray.optJSONObject(i);
                                            items.add(new HttpParam(item.optString("item"), item.optString("address")));
                                        }
                                        recordingGuideAdapter.addAll(items);
                                    }
                                    jsonArray = dataJson.optJSONArray("reference_cost_list");
                                    if (jsonArray != null) {
                                        List<HttpParam> items = new ArrayList<>();
                                        // Same layout as the guide table, with a fixed header pair
                                        // and then one row per cost entry.
                                        items.add(new HttpParam("名目", "价格"));
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject item = jsonArray.optJSONObject(i);
                                            // The value is currency sign, price as a double, a
                                            // slash and the specs. For example, price 120 and
                                            // specs "box" give "￥120.0/box". A missing price gives
                                            // NaN.
                                            items.add(new HttpParam(item.optString("item"), "￥" + item.optDouble("price") + "/" + item.optString("specs")));
                                        }
                                        referenceCostAdapter.addAll(items);
                                    }
                                    // The chips loaded in initView are matched by exact name
                                    // against both the condition list and the room list of the
                                    // reply.
                                    List<HospitalFilterModel> conditions = hospitalFilterAdapter.getItems();
                                    jsonArray = dataJson.optJSONArray("visit_condition_list");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject item = jsonArray.optJSONObject(i);
                                            String itemStr = item.optString("condition_name");
                                            for (HospitalFilterModel condition : conditions) {
                                                // itemStr is never null, because optString falls
                                                // back to empty text. Every chip with an equal name
                                                // is checked, including duplicates.
                                                if (itemStr.equals(condition.getName())) {
                                                    condition.setChecked(true);
                                                }
                                            }
                                        }
                                    }
                                    jsonArray = dataJson.optJSONArray("room_list");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject item = jsonArray.optJSONObject(i);
                                            String itemStr = item.optString("name");
                                            for (HospitalFilterModel condition : conditions) {
                                                if (itemStr.equals(condition.getName())) {
                                                    condition.setChecked(true);
                                                }
                                            }
                                        }
                                    }
                                    // setChecked changes the models in place, so this notify is
                                    // what redraws the chips. It runs even when neither list is
                                    // present.
                                    hospitalFilterAdapter.notifyDataSetChanged();
                                }
                            } else if (!TextUtils.isEmpty(respJson.optString("msg"))) {
                                DialogUtils.showToast(HospitalDetailActivity.this, respJson.optString("msg"), Toast.LENGTH_SHORT);
                            } else {
                                DialogUtils.showToast(HospitalDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            // A JSONException anywhere in parsing shows the time-out text.
                            // Anything already applied before the exception stays on screen.
                            DialogUtils.showToast(HospitalDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);

                        } finally {
                            // Cancels the loading dialog on every path through onSuccess that gets
                            // past the finishing check.
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, new RequestParams(new HttpParam("hospital_id", mModel.getId())
                        , new HttpParam("recording_hp_id", mModel.getRecordingHpId()))
                        .toString(),
                true);
    }

    /**
     * Wraps a body fragment in a fixed page. For example, "<p>a</p>" becomes the head string, then
     * "<p>a</p>", then the closing tags.
     */
    private String getHtmlData(String bodyHTML) {
        // Caps each image at the page width and lets its height follow, so wide pictures shrink
        // without distortion. The min-height keeps every image at least 10px tall.
        String head = "<html><header><style> img{max-width:100%;width:auto !important;height:auto !important;min-height:10px;}</style></header><body>";
        String end = "</body></html>";
        return head + bodyHTML + end;
    }

    /**
     * Fetches the first page of doctors for this recording_hp_id and fills the grid. The doctor
     * block is hidden when the request fails or nothing gets added.
     */
    private void requestDoctor() {
        ApiClient.send(ApiUrls.recordingHospitalDoctorPageUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String msg) {
                if (isFinishing()) {
                    return;
                }
                // A failed request hides the whole doctor block, including its view-all link.
                layoutLocalDoctor.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String msg) {
                if (isFinishing()) {
                    return;
                }
                try {
                    LenientJsonObject respJson = new LenientJsonObject(msg);
                    if (respJson.optBoolean("success")) {
                        JSONObject dataJson = respJson.optJSONObject("data");
                        if (dataJson != null) {
                            JSONArray jsonArray = dataJson.optJSONArray("records");
                            if (jsonArray != null) {
                                List<DoctorModel> items = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.optJSONObject(i);
                                    DoctorModel doctorModel = new DoctorModel();
                                    // A missing doctor_id becomes 0 and missing text fields become
                                    // empty strings.
                                    doctorModel.id = item.optInt("doctor_id");
                                    doctorModel.userName = item.optString("doctor_name");
                                    doctorModel.labelNames = item.optString("label_names");
                                    doctorModel.userIcon = item.optString("user_icon");
                                    items.add(doctorModel);
                                }
                                // Doctors are appended to the adapter, so the count checked below
                                // includes any already present.
                                doctorAdapter.addAll(items);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // This check runs after the try block, so a reply without success, without records
                // or with a parse error also hides the block.
                if (doctorAdapter.getItemCount() == 0) {
                    layoutLocalDoctor.setVisibility(View.GONE);
                }
            }
        }, new RequestParams(
                new HttpParam("page", 1)
                , new HttpParam("pageSize", 3)
                , new HttpParam("recording_hp_id", mModel.getRecordingHpId()))
                .toString(), true);

    }


    /**
     * The same key writes the extra in launch and reads it in onCreate.
     */
    private static final String hospital_key = "intent_hospital_model";

    /**
     * The model travels as a Parcelable extra, so onCreate receives a rebuilt copy and not the
     * caller's object.
     */
    public static void launch(Context context, HospitalModel model) {
        Intent intent = new Intent();
        intent.putExtra(hospital_key, model);
        BaseActivity.launch(context, intent, HospitalDetailActivity.class);
    }
}
