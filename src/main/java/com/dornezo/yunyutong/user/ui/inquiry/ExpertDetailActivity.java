/*
 * Shows one doctor's profile so the user can book an inquiry. It loads the doctor detail, the
 * inquiry config, the user's free count and paged patient comments, then sets up three service
 * tiles: picture, phone and month service. Each tile's text, colour, icon and click handler come
 * from DoctorModel flags, checked in order: offline, resting, then the per-service switch.
 * requestCount tracks the outstanding detail and comment requests, so requestFinish closes the
 * loading dialog and reports errors once the counter reaches zero. Tile taps lead to info
 * completion, purchase or the month-package bottom sheet, and onActivityResult chains those
 * screens by request code.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.MaxHeightLayout;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import api.ApiUrls;

import app.model.DoctorModel;
import app.model.InquiryCart;
import app.model.PackageModel;
import app.model.NameValue;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import util.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertDetailActivity extends BaseActivity {

    /**
     * Intent extra key holding the doctor id as an int; launch writes it and onCreate reads it
     * back, defaulting to 0 when absent.
     */
    public static String INTENT_DOCTOR_ID = "intent_doctor_id";
    /**
     * Request codes passed to the purchase screens; onActivityResult tells the three purchase
     * flows apart by these values, so they must stay distinct from each other and from the
     * info-completion codes.
     */
    private final int REQUEST_BUY_PIC_INQUIRY = 3601;
    private final int REQUEST_BUY_TEL_INQUIRY = 3602;
    private final int REQUEST_BUY_MONTH_INQUIRY = 3603;
    /**
     * Info-completion codes, one per tile, so onActivityResult knows which flow to continue after
     * the user fills in their details.
     */
    private final int REQUEST_COMPLETE_INFO_BY_PIC = 3611;
    private final int REQUEST_COMPLETE_INFO_BY_TEL = 3612;
    private final int REQUEST_COMPLETE_INFO_BY_MONTH = 3613;

    /**
     * Views bound once in initView; refreshView, refreshPriceTag and setInquiryDisable rewrite
     * them whenever a response arrives.
     */
    private SimpleDraweeView ivAvatar;
    private ImageView ivPicInquiry, ivTelInquiry, ivMonthInquiry, ivNoComment;
    private TextView tvName, tvDept, tvDoctorLabel, tvHospital, tvSkills, tvInquiryNum, tvFansNum, tvServiceScoreNum,
            tvPicInquiryPrice, tvTelInquiryPrice, tvMonthInquiryPrice, tvPatientComment, tvDoctorCenter, tvDoctorStatus;
    private ConstraintLayout layoutPicInquiry, layoutTelInquiry, layoutMonthInquiry;
    private RecyclerView rvComment;
    private RefreshLayout refreshLayout;

    /**
     * monthInquiryId is the id of the user's current month service, used to open its chat.
     * errorMsg holds the last failure text of the current request round until requestFinish shows
     * and clears it.
     */
    private String monthInquiryId, errorMsg;
    /**
     * mId is the doctor id from the intent. requestCount is the number of detail and comment
     * requests still outstanding; each callback decrements it and requestFinish acts only at zero,
     * e.g. onCreate sets 2 so the dialog stays up until both replies land.
     */
    private int mId, requestCount;
    /**
     * Shared state filled in place by the detail, config and free-count callbacks and read by
     * every refresh method and click handler; onCreate creates it before any request is sent.
     */
    private DoctorModel mModel;
    /**
     * Month-service packages from the detail reply, cleared and refilled on each load; index 0
     * supplies the tile price and the bottom sheet lists them all.
     */
    private List<PackageModel> listPkg = new ArrayList<>();
    private CommentAdapter commentAdapter;
    /**
     * hasMonth is true when the user already holds a valid month service for this doctor, which
     * turns the month tile into a direct chat entry. isNeedCompleteInfo starts true, so until the
     * detail reply says otherwise a tile tap goes to info completion first; a successful
     * completion clears it.
     */
    private boolean hasMonth, isNeedCompleteInfo = true;
    /**
     * The package bottom sheet being shown, kept so a successful month payment can close it.
     */
    private CustomDialog buyDialog;

    /**
     * 初始化
     */
    private void initView() {
        // Inflates the layout, binds views, sets fake bold on headings, wires pull-to-refresh and
        // load-more to requestComment and links the doctor-center text to DoctorHomeActivity. It
        // runs in onCreate after the config and free-count requests are sent, and their callbacks
        // redraw these views through refreshPriceTag.
        setContentView(R.layout.activity_expert_detail);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ivAvatar = findViewById(R.id.ivAvatar);
        tvName = findViewById(R.id.tvName);
        tvDoctorCenter = findViewById(R.id.tvDoctorCenter);
        tvDept = findViewById(R.id.tvDept);
        tvDoctorLabel = findViewById(R.id.tvDoctorLabel);
        tvHospital = findViewById(R.id.tvHospital);
        tvSkills = findViewById(R.id.tvSkills);
        tvInquiryNum = findViewById(R.id.tvInquiryNum);
        tvFansNum = findViewById(R.id.tvFansNum);
        tvServiceScoreNum = findViewById(R.id.tvServiceScoreNum);
        rvComment = findViewById(R.id.rvComment);
        layoutPicInquiry = findViewById(R.id.layoutPicInquiry);
        layoutTelInquiry = findViewById(R.id.layoutTelInquiry);
        layoutMonthInquiry = findViewById(R.id.layoutMonthInquiry);
        ivPicInquiry = findViewById(R.id.ivPicInquiry);
        ivTelInquiry = findViewById(R.id.ivTelInquiry);
        ivMonthInquiry = findViewById(R.id.ivMonthInquiry);
        tvPicInquiryPrice = findViewById(R.id.tvPicInquiryPrice);
        tvTelInquiryPrice = findViewById(R.id.tvTelInquiryPrice);
        tvMonthInquiryPrice = findViewById(R.id.tvMonthInquiryPrice);
        tvPatientComment = findViewById(R.id.tvPatientComment);
        refreshLayout = findViewById(R.id.refreshLayout);
        ivNoComment = findViewById(R.id.ivNoComment);
        tvDoctorStatus = findViewById(R.id.tvDoctorStatus);


        // Fake bold draws heavier glyphs through the paint, so the layout's font stays unchanged.
        tvName.getPaint().setFakeBoldText(true);
        tvInquiryNum.getPaint().setFakeBoldText(true);
        tvFansNum.getPaint().setFakeBoldText(true);
        tvServiceScoreNum.getPaint().setFakeBoldText(true);

        ((TextView) findViewById(R.id.tvPicInquiry)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.tvTelInquiry)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.tvMonthInquiry)).getPaint().setFakeBoldText(true);
        tvPatientComment.getPaint().setFakeBoldText(true);


        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // A refresh counts as one request for requestFinish; requestComment(false)
                // restarts at page 1 and replaces the list.
                requestCount = 1;
                requestComment(false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                // Load-more also counts as one request; requestComment(true) keeps curPage, which
                // the previous reply already advanced, and appends the next page.
                requestCount = 1;
                requestComment(true);
            }
        });


        // Comments show in a vertical list; requestComment fills the adapter through reset or
        // addAll.
        commentAdapter = new CommentAdapter(this);
        rvComment.setAdapter(commentAdapter);
        rvComment.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        tvDoctorCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes mModel as it stands, so before the detail reply arrives the doctor page
                // gets the fields of a freshly made DoctorModel.
                DoctorHomeActivity.launch(ExpertDetailActivity.this, mModel);
            }
        });


    }

    /**
     * 启动
     */
    public static void launch(Context context, int doctorId) {
        // Starts this screen for one doctor; the id travels in INTENT_DOCTOR_ID and onCreate reads
        // it with getIntExtra.
        Intent intent = new Intent();
        intent.putExtra(INTENT_DOCTOR_ID, doctorId);
        BaseActivity.launch(context, intent, ExpertDetailActivity.class);
    }

    /**
     * 刷新价格标签各状态
     */
    private void refreshPriceTag() {
        // Sets the picture and phone tiles from mModel in three exclusive cases: offline first,
        // then resting when rest-time inquiry is not allowed, then normal. In the offline and
        // resting cases both taps show an alert and setInquiryDisable greys the tiles; the normal
        // case sets purchase handlers and price text per switch. It runs from refreshView and
        // again from the config and free-count callbacks, whichever lands.
        if (!mModel.online) {
            //离线
            layoutPicInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDoctorOfflineAlert();
                }
            });
            layoutTelInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDoctorOfflineAlert();
                }
            });
            setInquiryDisable();
        } else if (!mModel.restTimeCanInquirySwitch && mModel.rest) {
            //休息
            layoutPicInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDoctorRestAlert();
                }
            });
            // The resting case needs rest true and restTimeCanInquirySwitch false. For example,
            // rest true with doctor_rest_time_can_inquiry_switch sent as 1 lands here, while the
            // same flag sent as 0 lets the normal branch run even during rest.
            layoutTelInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDoctorRestAlert();
                }
            });
            setInquiryDisable();
        } else {
            //正常
            if (mModel.textInquirySwitch) {
                // Picture tile tap order: if details are still needed, CompleteInquiryInfoActivity
                // opens and its OK result continues to purchase in onActivityResult. Otherwise a
                // full day shows an alert, and failing that BuyInquiryActivity opens.
                layoutPicInquiry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isNeedCompleteInfo) {
                            CompleteInquiryInfoActivity.launch(ExpertDetailActivity.this, mId, REQUEST_COMPLETE_INFO_BY_PIC);
                        } else {
                            if (mModel.todayInquiryFull) {
                                showInquiryFullAlert();
                            } else {
                                BuyInquiryActivity.launch(ExpertDetailActivity.this, BuyInquiryActivity.INQUIRY_TYPE_PIC, mModel, REQUEST_BUY_PIC_INQUIRY);
                            }
                        }
                    }
                });
                // A price of exactly 0 shows the free text in the title colour; any other price
                // shows ￥ plus the float as Java prints it, e.g. 50 becomes ￥50.0.
                if (mModel.textInquiryPrice == 0) {
                    //免费
                    tvPicInquiryPrice.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                    tvPicInquiryPrice.setText(getString(R.string.free));
                } else {
                    tvPicInquiryPrice.setTextColor(getResources().getColor(R.color.pink));
                    tvPicInquiryPrice.setText(new StringBuilder("￥").append(mModel.textInquiryPrice).toString());
                }
            } else {
                // A closed service shows the not-open text in the secondary colour with the
                // disabled picture icon.
                tvPicInquiryPrice.setTextColor(getResources().getColor(R.color.colorSecondTitle));
                tvPicInquiryPrice.setText(getString(R.string.not_open_yet));
                ivPicInquiry.setImageResource(R.drawable.svg_pic_inquiry_disable);
            }

            if (mModel.telInquirySwitch) {
                // Same flow as the picture tile, using the phone type and its own request codes.
                layoutTelInquiry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isNeedCompleteInfo) {
                            CompleteInquiryInfoActivity.launch(ExpertDetailActivity.this, mId, REQUEST_COMPLETE_INFO_BY_TEL);
                        } else {
                            if (mModel.todayInquiryFull) {
                                showInquiryFullAlert();
                            } else {
                                BuyInquiryActivity.launch(ExpertDetailActivity.this, BuyInquiryActivity.INQUIRY_TYPE_TEL, mModel, REQUEST_BUY_TEL_INQUIRY);
                            }
                        }
                    }
                });
                // Same price rule as the picture tile: 0 shows free, any other value shows ￥ and
                // the float.
                if (mModel.telInquiryPrice == 0) {
                    //免费
                    tvTelInquiryPrice.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                    tvTelInquiryPrice.setText(getString(R.string.free));
                } else {
                    tvTelInquiryPrice.setTextColor(getResources().getColor(R.color.pink));
                    tvTelInquiryPrice.setText(new StringBuilder("￥").append(mModel.telInquiryPrice).toString());
                }
            } else {
                tvTelInquiryPrice.setTextColor(getResources().getColor(R.color.colorSecondTitle));
                tvTelInquiryPrice.setText(getString(R.string.not_open_yet));
                ivTelInquiry.setImageResource(R.drawable.svg_tel_inquiry_disable);
            }
        }
    }

    /**
     * 刷新视图
     */
    private void refreshView() {
        //头像
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mModel.userIcon));
        // Writes the detail reply into the views: avatar, names, counts, score, status badge and
        // the month tile, then hands the picture and phone tiles to refreshPriceTag. The avatar
        // request asks Fresco to resize to 84dp on each side, so a bitmap near the view's size is
        // decoded.
        builder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(this, 84f), AppUtils.dpToPx(this, 84f)));
        ImageRequest request = builder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        AbstractDraweeController controller = controllerBuilder.build();
        ivAvatar.setController(controller);

        //昵称等
        tvName.setText(mModel.userName);
        tvDept.setText(mModel.deptName);
        tvDoctorLabel.setText(mModel.labelNames);
        tvHospital.setText(mModel.hospitalName);
        // The skills line is written only when the field is non-empty, so an empty field leaves
        // the view with its layout text.
        if (!AppUtils.isEmptyOrNull(mModel.skills)) {
            tvSkills.setText(getString(R.string.skill_) + mModel.skills);
        }

        // Counts are ints turned to text by concatenating an empty string.
        tvInquiryNum.setText(mModel.inquiryCount + "");
        tvFansNum.setText(mModel.subscribeCount + "");
        // The score is rounded to one decimal and compared as text. When it prints as 0.0, for
        // example from an absent comment_score that the detail parser defaults to 0, the view
        // drops its drawables and shows the no-score text at 12dp.
        String commentScore = AppUtils.roundFloat(mModel.commentScore, 1) + "";
        if (commentScore.equals("0.0")) {
            tvServiceScoreNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tvServiceScoreNum.setTextColor(getResources().getColor(R.color.colorFirstTitle));
            tvServiceScoreNum.setText(getString(R.string.no_score));
            tvServiceScoreNum.getPaint().setTextSize(AppUtils.dpToPx(this, 12f));
        } else {
            tvServiceScoreNum.setText(commentScore);
        }


        //开通与否
        if (!mModel.online) {
            //离线
            tvDoctorStatus.setVisibility(View.VISIBLE);
            // The status badge and month tile follow the same three cases as refreshPriceTag:
            // offline, resting with rest-time inquiry off, then normal. The badge is hidden only
            // in the normal case.
            tvDoctorStatus.setText(R.string.offline);
            layoutMonthInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDoctorOfflineAlert();
                }
            });
            setInquiryDisable();
        } else if (!mModel.restTimeCanInquirySwitch && mModel.rest) {
            //休息
            tvDoctorStatus.setVisibility(View.VISIBLE);
            tvDoctorStatus.setText(R.string.rest);
            layoutMonthInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDoctorRestAlert();
                }
            });
            setInquiryDisable();
        } else {
            tvDoctorStatus.setVisibility(View.GONE);
            // A user who already holds a month service skips purchase: the tap opens the existing
            // chat by monthInquiryId unless today's inquiries are full.
            if (hasMonth) {
                layoutMonthInquiry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mModel.todayInquiryFull) {
                            showInquiryFullAlert();
                        } else {
                            InquiryChatActivity.launch(ExpertDetailActivity.this, monthInquiryId, false);
                        }
                    }
                });
                tvMonthInquiryPrice.setTextColor(getResources().getColor(R.color.pink));
                tvMonthInquiryPrice.setText(getString(R.string.click_to_inquiry));
            } else {
                // With the month service open, a tap goes to info completion, or to the full
                // alert, or else to the package sheet; with no packages the sheet shows a toast
                // instead of opening.
                if (mModel.monthServiceSwitch) {
                    //开通的情况
                    layoutMonthInquiry.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (isNeedCompleteInfo) {
                                        CompleteInquiryInfoActivity.launch(ExpertDetailActivity.this, mId, REQUEST_COMPLETE_INFO_BY_MONTH);
                                    } else {
                                        if (mModel.todayInquiryFull) {
                                            showInquiryFullAlert();
                                        } else {
                                            showPkgDialog();
                                        }
                                    }
                                }
                            });
                    tvMonthInquiryPrice.setTextColor(getResources().getColor(R.color.pink));
                    // The tile shows the first package's current price per month, or the
                    // no-package text when the list is empty.
                    tvMonthInquiryPrice.setText(listPkg.isEmpty() ? getString(R.string.no_pkg_yet) : new StringBuilder("￥").append(listPkg.get(0).currentPrice).append("/月").toString());
                } else {
                    //未开通
                    tvMonthInquiryPrice.setTextColor(getResources().getColor(R.color.colorSecondTitle));
                    // A closed month service shows the not-open text with the disabled month icon.
                    tvMonthInquiryPrice.setText(getString(R.string.not_open_yet));
                    ivMonthInquiry.setImageResource(R.drawable.svg_month_service_disable);
                }
            }

        }


        // Runs last so the picture and phone tiles use the fields just parsed from the detail
        // reply.
        refreshPriceTag();
    }

    /**
     * 请求专家评价
     */
    private void requestComment(final boolean isAdd) {
        // Loads one page of comments for mId using the inherited pageSize and curPage. isAdd false
        // restarts at page 1 and replaces the adapter contents; true appends. Each reply
        // decrements requestCount and ends in requestFinish, so the caller must raise the counter
        // before calling.
        if (!isAdd) {
            curPage = 1;
        }

        ApiClient.send(ApiUrls.inquiryCommentQueryUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable t, String strMsg) {
                // A screen that is finishing ignores the reply without touching requestCount or
                // views.
                if (isFinishing()) {
                    return;
                }
                requestCount--;
                // A network failure reports the time-out text through requestFinish.
                errorMsg = getString(R.string.time_out);
                requestFinish();
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                requestCount--;
                try {
                    // A body that fails to parse throws JSONException, which the catch below turns
                    // into the time-out text.
                    JSONObject jsonObject = new LenientJsonObject(result);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            JSONArray array = data.optJSONArray("records");
                            List<CommentModel> list = new ArrayList<>();
                            // Each record maps to a CommentModel; anonymous is true only when the
                            // field equals 1, so any other value, a missing one included, counts
                            // as named.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject each = array.optJSONObject(i);
                                CommentModel model = new CommentModel();
                                model.setId(each.optInt("id"));
                                model.setAvatar(each.optString("user_icon"));
                                model.setUserName(each.optString("user_nick"));
                                model.setScore((float) each.optDouble("score"));
                                model.setContent(each.optString("content"));
                                model.setUpdateTime(each.optLong("update_time"));
                                model.setUserId(each.optInt("user_id"));
                                model.setCreateTime(each.optLong("create_time"));
                                model.setAnonymous(each.optInt("anonymous") == 1);
                                list.add(model);
                            }
                            if (isAdd) {
                                commentAdapter.addAll(list);
                            } else {
                                commentAdapter.reset(list);
                            }
                        }

                        // pages is the total page count; once the page just loaded reaches it,
                        // load-more is marked exhausted. With pages 3, after page 3 curPage is 3,
                        // no-more-data is set and curPage moves on to 4. A pages of 0 also gives
                        // no more data.
                        int pages = data.optInt("pages");
                        if (curPage >= pages) {
                            refreshLayout.setNoMoreData(true);
                        } else {
                            refreshLayout.setNoMoreData(false);
                        }
                        curPage++;

                        // An empty list swaps the list for the no-comment image and turns off
                        // load-more; any items bring back the list and load-more.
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
                        // A failed reply shows the server's msg when present, else the time-out
                        // text.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            errorMsg = jsonObject.optString("msg");
                        } else {
                            errorMsg = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException e) {
                    errorMsg = getString(R.string.time_out);
                }
                // Every success path that gets past the finishing check ends here, with or without
                // an error.
                requestFinish();
            }
        }, new RequestParams(new HttpParam("doctor_id", mId), new HttpParam("pageSize", pageSize),
                new HttpParam("page", curPage)).toString(), true);
    }

    /**
     * 获取问诊配置
     */
    private void requestConfig() {
        // Fetches the inquiry config into mModel: image limit, free times and two success tips;
        // onActivityResult shows the month tip after a month payment. It does not touch
        // requestCount. A parse error keeps what mModel held, and a network failure does nothing.
        ApiClient.send(ApiUrls.wechatInquiryConfigQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(result);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject obj = jsonObject.optJSONObject("data");
                        if (obj != null) {
                            mModel.imageLimit = obj.optInt("image_limit");
                            mModel.freeTimes = obj.optInt("free_times");
                            mModel.paySuccessTips = obj.optString("pay_success_tips");
                            mModel.inquiryMonthSuccessTips = obj.optString("inquiry_month_service_pay_success_tips");
                        }
                    }
                } catch (JSONException e) {
                }
                // Redraws the tiles after any reply that parses or not, so new config values reach
                // the price tags.
                refreshPriceTag();
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * 请求专家详情
     */
    private void requestDoctorDetail() {
        // Shows the loading dialog, which requestFinish closes once requestCount reaches zero. It
        // then loads the full doctor record, the month-service state and the package list into
        // mModel and redraws through refreshView. onCreate calls it, and so does confirming a
        // month payment.
        DialogUtils.showLoadingDialog(ExpertDetailActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.doctorInquiryDetailUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable t, String strMsg) {
                if (isFinishing()) {
                    return;
                }
                requestCount--;
                errorMsg = getString(R.string.time_out);
                requestFinish();
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                // Same finishing guard and counter step as requestComment.
                requestCount--;
                try {
                    JSONObject jsonObject = new LenientJsonObject(result);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject obj = jsonObject.optJSONObject("data");
                        if (obj != null) {
                            mModel.id = obj.optInt("id");
                            mModel.userName = obj.optString("user_name");
                            mModel.inquiryCount = obj.optInt("inquiry_count");
                            mModel.subscribeCount = obj.optInt("subscribe_count");
                            // comment_score falls back to 0 when missing, which refreshView shows
                            // as the no-score state.
                            mModel.commentScore = (float) obj.optDouble("comment_score", 0);
                            mModel.userIcon = obj.optString("user_icon");
                            mModel.deptName = obj.optString("dept_name");
                            mModel.labelNames = obj.optString("label_names");
                            mModel.hospitalName = obj.optString("hospital_name");
                            mModel.skills = obj.optString("skills");
                            mModel.pkgShowType = obj.optInt("pkg_show_type");
                            // The switch fields treat 0 as on: month_service_switch 0 gives true
                            // and any other number, e.g. 1, gives false. A missing key also reads
                            // as 0 and so counts as on.
                            mModel.monthServiceSwitch = obj.optInt("month_service_switch") == 0;
                            mModel.telInquirySwitch = obj.optInt("tel_inquiry_switch") == 0;
                            mModel.videoInquirySwitch = obj.optInt("video_inquiry_switch") == 0;
                            mModel.textInquirySwitch = obj.optInt("text_inquiry_switch") == 0;
                            mModel.textInquiryPrice = (float) obj.optDouble("text_inquiry_price");
                            mModel.telInquiryPrice = (float) obj.optDouble("tel_inquiry_price");
                            mModel.videoInquiryPrice = (float) obj.optDouble("video_inquiry_price");
                            mModel.canAskTimes = obj.optInt("can_ask_times");
                            mModel.experience = obj.optString("experience");
                            mModel.liveSwitch = obj.optInt("live_switch") == 0;
                            mModel.sdSwitch = obj.optInt("sd_switch") == 0;
                            mModel.totalSwitch = obj.optInt("total_switch") == 0;
                            // online_switch follows the same rule: 0 means the doctor is online.
                            mModel.online = obj.optInt("online_switch") == 0;
                            mModel.inquiryStartTime = obj.optString("inquiry_start_time");
                            mModel.inquiryEndTime = obj.optString("inquiry_end_time");
                            // rest and today_inquiry_full are read as booleans and are false when
                            // absent.
                            mModel.rest = obj.optBoolean("rest");
                            mModel.restTimeCanInquirySwitch = obj.optInt("doctor_rest_time_can_inquiry_switch") == 0;
                            mModel.todayInquiryFull = obj.optBoolean("today_inquiry_full");
                            // The server decides whether info completion is needed; this
                            // overwrites the initial true and any earlier clear made by
                            // onActivityResult.
                            isNeedCompleteInfo = obj.optBoolean("need_complete_inquiry_info");

                            // The presence of this object, not its content, sets hasMonth; its id
                            // string later opens the chat.
                            JSONObject monthObj = obj.optJSONObject("current_user_valid_inquiry_month");
                            if (monthObj != null) {
                                hasMonth = true;
                                monthInquiryId = monthObj.optString("id");
                            } else {
                                hasMonth = false;
                            }


                            //接诊方式
                            JSONArray receive = obj.optJSONArray("receive_types");
                            // receive_types lists codes: 0 marks text and 1 marks phone, and other
                            // codes are ignored. These flags are only ever set to true here.
                            if (receive != null) {
                                for (int i = 0; i < receive.length(); i++) {
                                    if (receive.optInt(i) == 0) {
                                        mModel.receiveTextType = true;
                                    } else if (receive.optInt(i) == 1) {
                                        mModel.receiveTelType = true;
                                    }
                                }
                            }

                            //问诊服务包
                            JSONArray array = obj.getJSONArray("inquiry_month_pkg_list");
                            // The list is cleared before refill, so a reload after a purchase does
                            // not duplicate packages; each package's current price feeds the tile
                            // and the cart, and its description fills the sheet's tips when
                            // picked.
                            if (array != null) {
                                listPkg.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject each = array.optJSONObject(i);
                                    PackageModel pkg = new PackageModel();
                                    pkg.id = each.optInt("id");
                                    pkg.title = each.optString("title");
                                    each.optDouble("original_price");
                                    pkg.currentPrice = (float) each.optDouble("current_price");
                                    pkg.discountPrice = (float) each.optDouble("discount_price");
                                    pkg.description = each.optString("description");
                                    pkg.days = each.optInt("days");
                                    listPkg.add(pkg);
                                }
                            }
                        }
                        // Redraws even when data is null, using whatever mModel already holds.
                        refreshView();
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            errorMsg = jsonObject.optString("msg");
                        } else {
                            errorMsg = getString(R.string.time_out);
                        }
                    }
                } catch (JSONException e) {
                    errorMsg = getString(R.string.time_out);
                } finally {
                    // finally runs requestFinish after success, server error and parse error
                    // alike.
                    requestFinish();
                }
            }
        }, new RequestParams(mId, true).toString(), true);
    }

    /**
     * 请求结束
     */
    private void requestFinish() {
        // Closes a request round once requestCount reaches zero; calls before then do nothing.
        // With no error it ends the refresh and load-more animations as successful. Otherwise it
        // toasts errorMsg, ends them as failed and clears errorMsg so the next round starts clean.
        // For example, after onCreate sets 2, the detail reply brings it to 1 and nothing happens;
        // the comment reply brings it to 0 and the dialog closes.
        if (requestCount == 0) {
            DialogUtils.cancelLoadingDialog();

            if (AppUtils.isEmptyOrNull(errorMsg)) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
            } else {
                DialogUtils.showToast(ExpertDetailActivity.this, errorMsg, Toast.LENGTH_SHORT);
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
                errorMsg = null;
            }

        }
    }


    /**
     * 查询用户免费咨询次数
     */
    private void requestUserFreeCount() {
        // Stores the integer data field of the free-inquiry reply in mModel.freeCount and redraws
        // the tiles. Like requestConfig it is outside requestCount, and a failure changes nothing.
        ApiClient.send(ApiUrls.inquiryFreeUsedUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(result);
                    if (jsonObject.optBoolean("success")) {
                        mModel.freeCount = jsonObject.optInt("data");
                    }
                } catch (JSONException e) {
                }
                refreshPriceTag();
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
            }
        }, new RequestParams().toString(), true);
    }


    /**
     * Greys out all three tiles but still writes each price or status text, so the user sees the
     * cost while the service is unavailable. The month tile follows the same package price rule as
     * refreshView().
     */
    private void setInquiryDisable() {
        // Colours and icons are switched first; the text below repeats the rules from
        // refreshPriceTag and refreshView but sets no click handler.
        tvPicInquiryPrice.setTextColor(getResources().getColor(R.color.colorSecondTitle));
        ivPicInquiry.setImageResource(R.drawable.svg_pic_inquiry_disable);
        tvTelInquiryPrice.setTextColor(getResources().getColor(R.color.colorSecondTitle));
        ivTelInquiry.setImageResource(R.drawable.svg_tel_inquiry_disable);
        tvMonthInquiryPrice.setTextColor(getResources().getColor(R.color.colorSecondTitle));
        ivMonthInquiry.setImageResource(R.drawable.svg_month_service_disable);

        if (mModel.textInquirySwitch) {
            if (mModel.textInquiryPrice == 0) {
                //免费
                tvPicInquiryPrice.setText(getString(R.string.free));
            } else {
                tvPicInquiryPrice.setText(new StringBuilder("￥").append(mModel.textInquiryPrice).toString());
            }
        } else {
            tvPicInquiryPrice.setText(getString(R.string.not_open_yet));
        }

        if (mModel.telInquirySwitch) {
            if (mModel.telInquiryPrice == 0) {
                //免费
                tvTelInquiryPrice.setText(getString(R.string.free));
            } else {
                tvTelInquiryPrice.setText(new StringBuilder("￥").append(mModel.telInquiryPrice).toString());
            }
        } else {
            tvTelInquiryPrice.setText(getString(R.string.not_open_yet));
        }


        if (hasMonth) {
            tvMonthInquiryPrice.setText(getString(R.string.click_to_inquiry));
        } else {
            if (mModel.monthServiceSwitch) {
                //开通的情况
                tvMonthInquiryPrice.setText(listPkg.isEmpty() ? getString(R.string.no_pkg_yet) : new StringBuilder("￥").append(listPkg.get(0).currentPrice).append("/月").toString());
            } else {
                //未开通
                tvMonthInquiryPrice.setText(getString(R.string.not_open_yet));
            }
        }
    }


    /**
     * Builds and shows the month-package bottom sheet. An empty listPkg shows the no-package toast
     * and returns before anything is inflated. Picking a package fills its description and price.
     * Pay needs the agreement checkbox and sends the chosen package to PayActivity, whose result
     * comes back to onActivityResult as REQUEST_BUY_MONTH_INQUIRY.
     */
    private void showPkgDialog() {
        final InquiryPkgAdapter pkgAdapter = new InquiryPkgAdapter(this);
        pkgAdapter.addAll(listPkg);
        if (pkgAdapter.getItemCount() == 0) {
            DialogUtils.showToast(ExpertDetailActivity.this, R.string.no_pkg_yet, Toast.LENGTH_SHORT);
            return;
        }

        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_buy_inquiry_pkg, null, false);
        MaxHeightLayout maxHeightLayout = (MaxHeightLayout) view;
        // The sheet is capped at 85% of screen height, e.g. 1700px on a 2000px-high screen.
        maxHeightLayout.setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.85f));
        TextView tvPkgTitle = view.findViewById(R.id.tvPkgTitle);
        final TextView tvTips = view.findViewById(R.id.tvTips);
        RecyclerView rvPkg = view.findViewById(R.id.rvPkg);
        TextView tvViewDetail = view.findViewById(R.id.tvViewDetail);
        TextView tvWarmTips = view.findViewById(R.id.tvWarmTips);
        final TextView tvTotalMoney = view.findViewById(R.id.tvTotalMoney);
        tvPkgTitle.getPaint().setFakeBoldText(true);
        tvWarmTips.getPaint().setFakeBoldText(true);

        rvPkg.setAdapter(pkgAdapter);
        // Three packages per row, each with 10dp of space above, left and right.
        rvPkg.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
        rvPkg.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = AppUtils.dpToPx(ExpertDetailActivity.this, 10f);
                outRect.right = AppUtils.dpToPx(ExpertDetailActivity.this, 10f);
                outRect.left = AppUtils.dpToPx(ExpertDetailActivity.this, 10f);
            }
        });
        pkgAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                PackageModel inquiryPkg = (PackageModel) pkgAdapter.getItem(position);
                tvTips.setText(inquiryPkg.description);
                // The 0.## pattern drops decimals on whole prices: 100.0 shows ￥100 and 99.5 shows
                // ￥99.5.
                DecimalFormat format = new DecimalFormat("0.##");
                String money = format.format(inquiryPkg.currentPrice);
                tvTotalMoney.setText("￥" + money);
            }
        });
        TextView tvPay = view.findViewById(R.id.tvPay);
        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is read at tap time from the sheet view.
                CheckBox cbAgreement = view.findViewById(R.id.cbAgreement);
                if (!cbAgreement.isChecked()) {
                    DialogUtils.showToast(ExpertDetailActivity.this, R.string.please_agree_user_protocol_first, Toast.LENGTH_SHORT);
                } else {
                    // Uses the adapter's current index, which setCurIndex(0) sets after the sheet
                    // shows, so the first package is chosen unless the user picks another.
                    final PackageModel inquiryPkg = (PackageModel) pkgAdapter.getItem(pkgAdapter.getCurIndex());
                    // The cart carries the package id as remark text, its current price and a buy
                    // model with the doctor id. It also carries two display rows: the order type,
                    // and the service term built from the day count plus the expiry date DateUtils
                    // derives from now.
                    InquiryCart cart = new InquiryCart(4);
                    InquiryBuyModel buyModel = new InquiryBuyModel();
                    buyModel.setDoctorId(mModel.id);
                    cart.remark = inquiryPkg.id + "";
                    cart.price = inquiryPkg.currentPrice;
                    cart.buyModel = buyModel;
                    List<NameValue> listItem = new ArrayList<>();
                    NameValue dataValue = new NameValue(getString(R.string.order_data), getString(R.string.month_service));
                    listItem.add(dataValue);
                    NameValue serviceValue = new NameValue(getString(R.string.service_type), inquiryPkg.days + "天  " +
                            DateUtils.getDateAfterDays(System.currentTimeMillis(), inquiryPkg.days) + "到期");
                    listItem.add(serviceValue);
                    cart.items = listItem;
                    PayActivity.launch(ExpertDetailActivity.this, cart, REQUEST_BUY_MONTH_INQUIRY);
                }
            }
        });
        tvViewDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The detail link opens a second dialog with a close button; its height of 440dp
                // is set after show, once the view is attached and has layout params.
                View consultationView = LayoutInflater.from(ExpertDetailActivity.this).inflate
                        (R.layout.dialog_online_consultation, null, false);
                TextView tvFirst = consultationView.findViewById(R.id.tvFirst);
                TextView tvSecond = consultationView.findViewById(R.id.tvSecond);
                TextView tvThird = consultationView.findViewById(R.id.tvThird);
                tvFirst.getPaint().setFakeBoldText(true);
                tvSecond.getPaint().setFakeBoldText(true);
                tvThird.getPaint().setFakeBoldText(true);

                final CustomDialog dialog = new CustomDialog(ExpertDetailActivity.this, consultationView);
                dialog.show();
                consultationView.getLayoutParams().height = AppUtils.dpToPx(ExpertDetailActivity.this, 440f);
                consultationView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        });

        // The sheet sits at the bottom of the screen. setCurIndex and the full-width layout params
        // are applied after show, when the view is attached and has params.
        buyDialog = new CustomDialog(this, view);
        buyDialog.getWindow().setGravity(Gravity.BOTTOM);
        buyDialog.show();
        pkgAdapter.setCurIndex(0);
        view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * 显示专家休息弹窗提示
     */
    private void showDoctorRestAlert() {
        // The rest alert gives the doctor's inquiry hours as start~end from the detail reply.
        DialogUtils.showBaseDialog(ExpertDetailActivity.this, getString(R.string.tips),
                getString(R.string.doctor_rest_tips, mModel.inquiryStartTime + "~" + mModel.inquiryEndTime), getString(R.string.confirm));
    }

    /**
     * 显示问诊已满提示
     */
    private void showInquiryFullAlert() {
        DialogUtils.showBaseDialog(ExpertDetailActivity.this, getString(R.string.tips),
                getString(R.string.inquiry_full_tips), getString(R.string.confirm));
    }

    private void showDoctorOfflineAlert() {
        DialogUtils.showBaseDialog(ExpertDetailActivity.this, getString(R.string.tips),
                getString(R.string.doctor_offline_tips), getString(R.string.confirm));
    }


    /**
     * Continues the flows started from the tiles. An OK from info completion clears
     * isNeedCompleteInfo; for picture or phone it opens the purchase at once, while the month tile
     * needs another tap to reach the package sheet. A paid picture or phone inquiry opens
     * MyInquiryActivity and leaves this screen. A paid month service closes the sheet and shows
     * the config tip or the default text. Non-OK results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COMPLETE_INFO_BY_PIC) {
            if (resultCode == RESULT_OK) {
                isNeedCompleteInfo = false;
                BuyInquiryActivity.launch(ExpertDetailActivity.this, BuyInquiryActivity.INQUIRY_TYPE_PIC, mModel, REQUEST_BUY_PIC_INQUIRY);
            }
        } else if (requestCode == REQUEST_COMPLETE_INFO_BY_TEL) {
            if (resultCode == RESULT_OK) {
                isNeedCompleteInfo = false;
                BuyInquiryActivity.launch(ExpertDetailActivity.this, BuyInquiryActivity.INQUIRY_TYPE_TEL, mModel, REQUEST_BUY_TEL_INQUIRY);
            }
        } else if (requestCode == REQUEST_COMPLETE_INFO_BY_MONTH) {
            if (resultCode == RESULT_OK) {
                isNeedCompleteInfo = false;
            }
        } else if (requestCode == REQUEST_BUY_PIC_INQUIRY || requestCode == REQUEST_BUY_TEL_INQUIRY) {
            if (resultCode == RESULT_OK) {
                //去咨询列表
                BaseActivity.launch(ExpertDetailActivity.this, MyInquiryActivity.class);
                onBackPressed();
            }
        } else if (requestCode == REQUEST_BUY_MONTH_INQUIRY) {
            if (resultCode == RESULT_OK) {
                // buyDialog is cleared after cancel; the next showPkgDialog builds a new sheet.
                buyDialog.cancel();
                buyDialog = null;
                //弹窗
                DialogUtils.showAlertDialog(ExpertDetailActivity.this, AppUtils.isEmptyOrNull(mModel.inquiryMonthSuccessTips) ?
                                getString(R.string.buy_month_inquiry_success_tips) : mModel.inquiryMonthSuccessTips,
                        getString(R.string.pay_success), "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //刷新详情页面
                                requestCount = 1;
                                // One request is outstanding, so requestFinish closes the loading
                                // dialog when this detail reply lands, and the month tile then
                                // becomes the chat entry if the reply reports the new service.
                                requestDoctorDetail();
                                dialog.cancel();
                            }
                        });
            }

        }
    }

    /**
     * mModel is created before any request, because every callback writes into it. Config and free
     * count go out first and sit outside requestCount. pageSize and mId are set before the counted
     * requests, which send them. requestCount is set to 2 to cover the detail reply and the first
     * comment page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = new DoctorModel();
        requestConfig();
        requestUserFreeCount();
        pageSize = 15;
        mId = getIntent().getIntExtra(INTENT_DOCTOR_ID, 0);
        initView();

        requestCount = 2;
        requestDoctorDetail();
        requestComment(false);
    }
}
