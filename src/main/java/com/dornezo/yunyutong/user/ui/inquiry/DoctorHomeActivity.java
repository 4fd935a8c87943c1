/*
 * Shows a doctor's profile page: header details, service buttons, a follow button and a paged list
 * of patient comments. launch passes a DoctorModel as an extra. onCreate reads it, builds the
 * views, then starts the first comment page and the follow-status lookup together. requestCount
 * counts the requests still open, and each callback decrements it before calling requestFinish,
 * which only ends the loading dialog and refresh indicators, and shows any stored errorMsg, once
 * the counter reaches zero. Pull-to-refresh and load-more reuse requestComment with the counter at
 * one; following is toggled separately through requestFollow.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.DiseaseManageActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.TextBuilder;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import app.model.DoctorModel;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.facebook.drawee.backends.pipeline.Fresco;

import util.SpanUtils;

import api.ApiUrls;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import util.ViewUtils;

/**
 * 医生主页.
 */
public class DoctorHomeActivity extends BaseActivity {

    /**
     * Holds the loaded comments; reset with page one on a refresh and appended to on load-more.
     */
    private CommentAdapter commentAdapter;
    /**
     * Doctor shown on this page, read from the "intent_doctor_model" extra; replaced by the
     * disease-management result, and its subscribed flag is changed by the follow requests.
     */
    private DoctorModel mModel;
    private TextView tvDoctorDesc;
    private TextView tvFold;
    private TextView tvSkillsDesc;
    private TextView tvExperience;
    private TextView tvInquiry;
    private TextView tvLiveLesson;
    private TextView tvDisease;
    private SimpleDraweeView ivAvatar;
    private TextView tvName;
    private TextView tvDoctorCenter;
    private TextView tvDept;
    private TextView tvDoctorLabel;
    private TextView tvHospital;
    private TextView tvSkills;
    private TextView tvInquiryNum;
    private TextView tvFansNum;
    private TextView tvServiceScoreNum;
    private RecyclerView rvComment;
    private TextView tvPatientComment;
    private RefreshLayout refreshLayout;
    private ImageView ivNoComment;
    /**
     * Number of requests in the current batch that have not yet answered; set to 2 at creation and
     * 1 for refresh or load-more, and requestFinish acts only when it is zero.
     */
    private int requestCount;
    /**
     * Last error recorded by any request in the batch; shown once by requestFinish and then
     * cleared.
     */
    private String errorMsg;
    private TextView tvFollow;
    /**
     * Request code passed to DiseaseManageActivity and matched in onActivityResult.
     */
    private final int REQUEST_CODE_DISEASE = 3701;

    /**
     * 初始化View.
     */
    private void initView() {
        // Must run after mModel is set, because refreshView at the end of this method reads it.
        setContentView(R.layout.activity_doctor_home);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvDoctorDesc = (TextView) findViewById(R.id.tvDoctorDesc);
        tvFold = (TextView) findViewById(R.id.tvFold);
        tvSkillsDesc = (TextView) findViewById(R.id.tvSkillsDesc);
        tvExperience = (TextView) findViewById(R.id.tvExperience);
        tvInquiry = (TextView) findViewById(R.id.tvInquiry);
        tvLiveLesson = (TextView) findViewById(R.id.tvLiveLesson);
        tvDisease = (TextView) findViewById(R.id.tvDisease);
        ivAvatar = (SimpleDraweeView) findViewById(R.id.ivAvatar);
        tvName = (TextView) findViewById(R.id.tvName);
        tvDoctorCenter = (TextView) findViewById(R.id.tvDoctorCenter);
        tvDept = (TextView) findViewById(R.id.tvDept);
        tvDoctorLabel = (TextView) findViewById(R.id.tvDoctorLabel);
        tvHospital = (TextView) findViewById(R.id.tvHospital);
        tvSkills = (TextView) findViewById(R.id.tvSkills);
        tvInquiryNum = (TextView) findViewById(R.id.tvInquiryNum);
        tvFansNum = (TextView) findViewById(R.id.tvFansNum);
        tvServiceScoreNum = (TextView) findViewById(R.id.tvServiceScoreNum);
        rvComment = (RecyclerView) findViewById(R.id.rvComment);
        tvPatientComment = (TextView) findViewById(R.id.tvPatientComment);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        ivNoComment = (ImageView) findViewById(R.id.ivNoComment);
        tvFollow = (TextView) findViewById(R.id.tvFollow);

        tvDoctorDesc.getPaint().setFakeBoldText(true);
        tvName.getPaint().setFakeBoldText(true);
        tvInquiryNum.getPaint().setFakeBoldText(true);
        tvFansNum.getPaint().setFakeBoldText(true);
        tvServiceScoreNum.getPaint().setFakeBoldText(true);
        tvPatientComment.getPaint().setFakeBoldText(true);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A pull-to-refresh issues a single request, so the counter is one; requestFinish
                // then completes as soon as that reply arrives.
                requestCount = 1;
                requestComment(false);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Same single-request count as a refresh, but isAdd is true so the next page is
                // appended instead of replacing the list.
                requestCount = 1;
                requestComment(true);
            }
        });

        commentAdapter = new CommentAdapter(this);
        rvComment.setAdapter(commentAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvComment);
        // Fills the header and wires the buttons from the model received at launch.
        refreshView();
    }

    /**
     * @param context  context.
     * @param mDoctors Doctors.
     */
    public static void launch(Context context, DoctorModel mDoctors) {
        // The model travels under "intent_doctor_model", the same key onCreate and
        // onActivityResult read back.
        Intent intent = new Intent();
        intent.putExtra("intent_doctor_model", mDoctors);
        BaseActivity.launch(context, intent, DoctorHomeActivity.class);
    }

    /**
     * This redraws only the follow button from mModel.subscribed. Followed shows a grey filled
     * style; not followed shows "+ " before the label in pink with an outlined style.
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
     * Fills the header from mModel and enables or disables each service button according to its
     * flag in the model.
     */
    private void refreshView() {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mModel.userIcon));
        // The avatar is decoded at a target of 84dp by 84dp, converted to pixels for this screen,
        // so the image pipeline does not keep a larger bitmap than the view shows.
        builder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(this, 84.0F), AppUtils.dpToPx(this, 84.0F)));
        ImageRequest request = builder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController mDraweeController = controllerBuilder.build();
        ivAvatar.setController(mDraweeController);

        tvName.setText(mModel.userName);
        tvDept.setText(mModel.deptName);
        tvDoctorLabel.setText(mModel.labelNames);
        tvHospital.setText(mModel.hospitalName);

        // With no skills, tvSkills is left with whatever text the layout gave it.
        if (!AppUtils.isEmptyOrNull(mModel.skills)) {
            tvSkills.setText(getString(R.string.skill_) + mModel.skills);
        }

        // Appending an empty string turns the number into text; passing an int to setText would
        // select the resource-id overload.
        tvInquiryNum.setText(mModel.inquiryCount + "");
        tvFansNum.setText(mModel.subscribeCount + "");
        // The score is rounded to one decimal and compared as text; any value that rounds to "0.0"
        // is shown as "no score", without compound drawables, in the first-title colour and at
        // 12dp, instead of the number.
        String score = String.valueOf(AppUtils.roundFloat(mModel.commentScore, 1));
        if (score.equals("0.0")) {
            tvServiceScoreNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tvServiceScoreNum.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            tvServiceScoreNum.setText(getString(R.string.no_score));
            tvServiceScoreNum.getPaint().setTextSize(AppUtils.dpToPx(this, 12.0F));
        } else {
            tvServiceScoreNum.setText(score);
        }

        // The label is styled on its own, and the doctor's skills are then appended after it as
        // plain text; the experience block below repeats the same pattern.
        SpannableString spannableString = new SpannableString(getString(R.string.expert_disease_));
        SpanUtils.setTextStyle(spannableString, 0, null, 0, true, null);
        tvSkillsDesc.setText(spannableString);
        tvSkillsDesc.append(mModel.skills);

        spannableString = new SpannableString(getString(R.string.doctor_inst_));
        SpanUtils.setTextStyle(spannableString, 0, null, 0, true, null);
        tvExperience.setText(spannableString);
        tvExperience.append(mModel.experience);

        // The fold state is read from the button's own text: while it says "fold", the experience
        // is visible, so a click hides it and switches to "unfold" with a down arrow, and the
        // reverse on the next click.
        tvFold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvFold.getText().toString().equals(getString(R.string.fold))) {
                    tvFold.setText(R.string.unfold);
                    tvFold.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_arrow_bottom, 0);
                    tvExperience.setVisibility(View.GONE);
                } else {
                    tvFold.setText(R.string.fold);
                    tvFold.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_arrow_up, 0);
                    tvExperience.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each service button follows one flag: when on, it gets the first-title colour, the
        // normal icon and a click listener; when off, it gets the second-title colour and the
        // disabled icon, and no listener is set here.
        if (mModel.totalSwitch) {
            tvInquiry.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            tvInquiry.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_inquiry, 0, 0);
            tvInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inquiry button leaves this page through onBackPressed.
                    onBackPressed();
                }
            });
        } else {
            tvInquiry.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvInquiry.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_inquiry_disable, 0, 0);
        }

        if (mModel.liveSwitch) {
            tvLiveLesson.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            tvLiveLesson.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_live, 0, 0);
            tvLiveLesson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            tvLiveLesson.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvLiveLesson.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_live_disable, 0, 0);
        }

        if (mModel.sdSwitch) {
            tvDisease.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            tvDisease.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_disease, 0, 0);
            tvDisease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened for a result so that onActivityResult can take back the model
                    // DiseaseManageActivity returns.
                    DiseaseManageActivity.launch(DoctorHomeActivity.this, mModel, REQUEST_CODE_DISEASE);
                }
            });
        } else {
            tvDisease.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvDisease.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_disease_disable, 0, 0);
        }
        // Asks for the opposite of the current state; mModel.subscribed only changes after the
        // server confirms in requestFollow.
        tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFollow(!mModel.subscribed);
            }
        });

    }

    /**
     * With isAdd false, paging restarts at page one and the adapter is replaced; with isAdd true,
     * the current curPage is requested and appended. Each successful reply advances curPage.
     * Example with pages = 3: a refresh asks for page 1 and leaves curPage at 2; load-more asks
     * for 2, then 3; at page 3, 3 >= 3 marks no more data.
     */
    private void requestComment(final boolean isAdd) {
        if (!isAdd) curPage = 1;
        ApiClient.send(ApiUrls.inquiryCommentQueryUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String response) {
                // A closing activity skips both the decrement and requestFinish, so no view is
                // touched after finish.
                if (isFinishing()) return;
                // Decremented before parsing, so a malformed reply still counts as answered.
                requestCount--;

                try {
                    JSONObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            JSONArray jsonArray = data.optJSONArray("records");
                            ArrayList<CommentModel> commentModels = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject o = jsonArray.optJSONObject(i);
                                CommentModel commentModel = new CommentModel();
                                commentModel.setId(o.optInt("id"));
                                commentModel.setAvatar(o.optString("user_icon"));
                                commentModel.setUserName(o.optString("user_nick"));
                                commentModel.setScore((float) o.optDouble("score"));
                                commentModel.setContent(o.optString("content"));
                                commentModel.setUpdateTime(o.optLong("update_time"));
                                commentModel.setUserId(o.optInt("user_id"));
                                commentModel.setCreateTime(o.optLong("create_time"));
                                commentModels.add(commentModel);
                            }

                            // Only a load-more keeps earlier pages; a refresh replaces them.
                            if (isAdd) {
                                commentAdapter.addAll(commentModels);
                            } else {
                                commentAdapter.reset(commentModels);
                            }
                        }

                        // The check uses the page just received, before curPage is incremented; a
                        // missing data object also stops further loading.
                        if (data == null || curPage >= data.optInt("pages")) {
                            refreshLayout.setNoMoreData(true);
                        } else {
                            refreshLayout.setNoMoreData(false);
                        }
                        curPage++;

                        // An empty list hides the RecyclerView, shows the no-comment image and
                        // disables load-more; otherwise load-more is re-enabled.
                        if (commentAdapter.getItemCount() == 0) {
                            rvComment.setVisibility(View.GONE);
                            ivNoComment.setVisibility(View.VISIBLE);
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            rvComment.setVisibility(View.VISIBLE);
                            ivNoComment.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(true);
                        }

                    } else {
                        // Server-reported failure: its "msg" is kept for requestFinish, or the
                        // time-out text when "msg" is empty.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                            errorMsg = jsonObject.optString("msg");
                        else
                            errorMsg = getString(R.string.time_out);
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is reported with the same generic time-out
                    // text.
                    errorMsg = getString(R.string.time_out);
                }
                requestFinish();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                if (isFinishing()) return;
                requestCount--;
                // A network failure also counts as answered and stores the time-out text for
                // requestFinish to show.
                errorMsg = getString(R.string.time_out);
                requestFinish();
            }
        }, new RequestParams(new HttpParam("doctor_id", mModel.id), new HttpParam("pageSize", pageSize), new HttpParam("page", curPage)).toString(), true);
    }

    /**
     * Runs after every reply but acts only on the last one of a batch, so at startup the dialog
     * and indicators stop only when both the comment and follow-status requests have answered.
     */
    private void requestFinish() {
        if (requestCount == 0) {
            DialogUtils.cancelLoadingDialog();
            if (AppUtils.isEmptyOrNull(errorMsg)) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
            } else {
                // The error is shown once and cleared so the next batch does not repeat it; the
                // refresh and load-more indicators are finished with false, marking the attempt
                // failed.
                DialogUtils.showToast(this, errorMsg, Toast.LENGTH_SHORT);
                errorMsg = null;
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
            }
        }
    }

    /**
     * Independent of requestCount: it shows its own loading dialog, and on success sets subscribed
     * to the requested value and redraws the button. On a server error it shows the server's
     * "msg", or the time-out text when "msg" is empty.
     */
    private void requestFollow(final boolean follow) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.doctorSubscribeUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String response) {
                if (isFinishing()) return;
                try {
                    JSONObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        mModel.subscribed = follow;
                        refreshFollow();
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                            DialogUtils.showToast(DoctorHomeActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        else
                            DialogUtils.showToast(DoctorHomeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(DoctorHomeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // In finally, so the dialog closes on success, server error and parse error
                    // alike.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Unlike onSuccess, this path does not check isFinishing before closing the dialog
                // and showing the toast.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(DoctorHomeActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("doctorId", mModel.id), new HttpParam("subscribe", follow)).toString(), true);

    }

    /**
     * Second request of the startup batch; on success the boolean "data" becomes mModel.subscribed
     * and the follow button is redrawn.
     */
    private void requestIsFollow() {
        ApiClient.send(ApiUrls.doctorSubscribeStatusUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String response) {
                if (isFinishing()) return;
                requestCount--;

                try {
                    JSONObject jsonObject = new LenientJsonObject(response);
                    if (jsonObject.optBoolean("success")) {
                        mModel.subscribed = jsonObject.optBoolean("data");
                        refreshFollow();
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                            errorMsg = jsonObject.optString("msg");
                        else
                            errorMsg = getString(R.string.time_out);
                    }
                } catch (JSONException e) {
                    errorMsg = getString(R.string.time_out);
                }
                requestFinish();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                if (isFinishing()) return;
                requestCount--;
                errorMsg = getString(R.string.time_out);
                requestFinish();
            }
        }, new RequestParams(mModel.id, true).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code for the disease request replaces mModel with the returned extra; only
        // the follow button is redrawn, and the other header fields stay as first drawn.
        if (requestCode == REQUEST_CODE_DISEASE) {
            mModel = data.getParcelableExtra("intent_doctor_model");
            refreshFollow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first comment request because it is sent as the "pageSize" parameter.
        pageSize = 15;
        // Read before initView, whose call to refreshView dereferences mModel.
        mModel = getIntent().getParcelableExtra("intent_doctor_model");
        initView();
        // Matches the two requests started below; requestFinish waits for both replies.
        requestCount = 2;
        requestComment(false);
        requestIsFollow();
    }
}
