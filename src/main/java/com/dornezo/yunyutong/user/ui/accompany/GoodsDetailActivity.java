/*
 * Shows one accompany goods item picked from a list passed in through launch: onCreate reads the
 * list and index, initView fills the header, the package list and the click handlers, then three
 * requests start. The banner request updates ivBanner on its own. The detail and comment requests
 * share requestCount, which is set to 2 before they start, and each one decrements it on success
 * or failure. finishRequest acts only once the count reaches 0, closing the loading dialog and the
 * refresh state and showing any errMessage left behind. Pull-to-refresh and load-more set the
 * count to 1 and fetch only comments, paged through curPage.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.inquiry.CommentModel;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.user.UserInfo;

import com.facebook.imagepipeline.image.ImageInfo;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends BaseActivity {

    /**
     * Extra keys written by launch and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String INTENT_LIST_GOODS = "intent_list_goods";
    private static final String INTENT_GOODS_INDEX = "intent_goods_index";

    /**
     * Goods item being shown, taken from listModel at the launch index; initView reads it, and so
     * do the request bodies for its id.
     */
    private AccompanyGoodsModel mModel;
    private AccompanyPkgAdapter accompanyPkgAdapter;
    /**
     * Position of mModel in listModel, handed to the package adapter through setIndex.
     */
    private int pkgIndex;
    private List<AccompanyGoodsModel> listModel;
    /**
     * Counted requests still waiting for a response; finishRequest does nothing until this is 0.
     * onCreate sets it to 2, and refresh or load-more sets it to 1.
     */
    private int requestCount;
    /**
     * Error from a counted request, waiting to be shown as a toast by finishRequest. When both
     * requests fail, only the message written last is shown, because the first is overwritten
     * before the count reaches 0.
     */
    private String errMessage;
    private AccompanyCommentAdapter accompanyCommentAdapter;
    private RefreshLayout refreshLayout;
    private NoScrollRecyclerView rvAccompanyPkg;
    private NoScrollRecyclerView rvComment;
    private ImageView ivNoComment;
    private TextView tvCurPrice;
    private TextView tvOriPrice;
    private LinearLayout layoutMain;
    /**
     * Detail image URLs whose views sit in layoutMain starting at index 2. requestGoodsDetail uses
     * its size to know how many views to remove before it replaces the URLs.
     */
    private List<String> listImage = new ArrayList<>();
    private SimpleDraweeView ivBanner;
    private TextView tvTitle;
    private TextView tvSoldCount;
    private TextView tvPriceTag;
    private TextView tvBuy;
    private ImageView ivContactService;
    /**
     * Request code passed to AppointmentActivity and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_BUY = 3801;

    /**
     * Every counted response calls this, so the early return lets only the last outstanding
     * response close the loading dialog and end the refresh or load-more state.
     */
    private void finishRequest() {
        if (this.requestCount != 0) {
            return;
        }
        DialogUtils.cancelLoadingDialog();
        // With no error, both refresh and load-more end as successful; refreshLayout is checked
        // for null before use.
        if (AppUtils.isEmptyOrNull(this.errMessage)) {
            if (this.refreshLayout != null) {
                this.refreshLayout.finishRefresh();
                this.refreshLayout.finishLoadMore();
                return;
            }
            return;
        }
        DialogUtils.showToast(this, this.errMessage, Toast.LENGTH_SHORT);
        // Cleared after the toast so a later call with no new failure does not show the same
        // message again.
        this.errMessage = null;
        if (this.refreshLayout != null) {
            // Passing false ends refresh and load-more as failed instead of successful.
            this.refreshLayout.finishRefresh(false);
            this.refreshLayout.finishLoadMore(false);
        }
    }

    /**
     * Binds the views and fills the header from mModel, so it must run after onCreate has set
     * mModel and listModel. Comments and detail images are filled in later by the requests.
     */
    private void initView() {
        setContentView(R.layout.activity_goods_detail);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoodsDetailActivity.this.onBackPressed();
            }
        });
        this.ivBanner = (SimpleDraweeView) findViewById(R.id.ivBanner);
        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.tvPriceTag = (TextView) findViewById(R.id.tvPriceTag);
        this.tvCurPrice = (TextView) findViewById(R.id.tvCurPrice);
        this.tvOriPrice = (TextView) findViewById(R.id.tvOriPrice);
        this.tvSoldCount = (TextView) findViewById(R.id.tvSoldCount);
        this.layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        this.refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        this.ivNoComment = (ImageView) findViewById(R.id.ivNoComment);
        this.tvBuy = (TextView) findViewById(R.id.tvBuy);
        this.ivContactService = (ImageView) findViewById(R.id.ivContactService);
        // Fake bold is set on the paint, so the three views keep their typeface but draw as bold.
        this.tvTitle.getPaint().setFakeBoldText(true);
        this.tvPriceTag.getPaint().setFakeBoldText(true);
        this.tvCurPrice.getPaint().setFakeBoldText(true);
        this.tvTitle.setText(this.mModel.getTitle());
        this.tvCurPrice.setText(this.mModel.getCurPrice() + "");
        this.tvOriPrice.setText(this.mModel.getOriginalPrice() + "");
        // ORs flag 16 into the original price's existing paint flags, so the flags already set
        // stay in place.
        this.tvOriPrice.setPaintFlags(this.tvOriPrice.getPaintFlags() | 16);
        TextView textView = this.tvSoldCount;
        // The sold figure is the sum of the two counts, e.g. 12 sold plus 30 displayed shows 42
        // through the R.string.sold_count format.
        textView.setText(getString(R.string.sold_count, new Object[]{Integer.valueOf(this.mModel.getSellCount() + this.mModel.getDisplaySellCount())}));
        this.accompanyPkgAdapter = new AccompanyPkgAdapter(this);
        this.accompanyPkgAdapter.setIndex(this.pkgIndex);
        this.rvAccompanyPkg = (NoScrollRecyclerView) findViewById(R.id.rvAccompanyPkg);
        // Vertical orientation, not reversed.
        this.rvAccompanyPkg.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.rvAccompanyPkg.setAdapter(this.accompanyPkgAdapter);
        // Every goods item from the launch list becomes a package row, not only mModel.
        this.accompanyPkgAdapter.addAll(this.listModel);
        this.accompanyCommentAdapter = new AccompanyCommentAdapter(this);
        this.rvComment = (NoScrollRecyclerView) findViewById(R.id.rvComment);
        this.rvComment.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.rvComment.setAdapter(this.accompanyCommentAdapter);
        // Refresh and load-more fetch only comments, so the count is 1 and that single response
        // brings it back to 0 for finishRequest. Refresh passes false, which restarts at page 1
        // and replaces the list.
        this.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                GoodsDetailActivity.this.requestCount = 1;
                GoodsDetailActivity.this.requestComment(false);
            }
        });
        this.refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more passes true, so the next page at curPage is appended to the current
                // comments.
                GoodsDetailActivity.this.requestCount = 1;
                GoodsDetailActivity.this.requestComment(true);
            }
        });
        this.tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds an appointment model from the current goods and from fields of the
                // UserInfo singleton, then starts AppointmentActivity for a result under
                // REQUEST_CODE_BUY; onActivityResult handles the outcome.
                UserInfo userInfo = UserInfo.getInstance();
                AccompanyModel accompanyModel = new AccompanyModel();
                accompanyModel.setTitle(GoodsDetailActivity.this.mModel.getTitle());
                accompanyModel.setId(GoodsDetailActivity.this.mModel.getId() + "");
                accompanyModel.setCurPrice(GoodsDetailActivity.this.mModel.getCurPrice());
                accompanyModel.setHospitalName(GoodsDetailActivity.this.mModel.getHospitalName());
                accompanyModel.setPatientName(userInfo.avatar);
                accompanyModel.setPatientIDCard(userInfo.address);
                accompanyModel.setPatientPhone(userInfo.sessionKey);
                accompanyModel.setLastMenstruation(userInfo.expireTime);
                accompanyModel.setHospitalId(GoodsDetailActivity.this.mModel.getHospitalId());
                accompanyModel.setImageUrl(GoodsDetailActivity.this.mModel.getImage());
                AppointmentActivity.launch(GoodsDetailActivity.this, accompanyModel, GoodsDetailActivity.REQUEST_CODE_BUY);
            }
        });
        this.ivContactService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the service contact dialog; it needs no state from this screen.
                DialogUtils.showAccompanyServiceDialog(GoodsDetailActivity.this);
            }
        });
    }

    /**
     * Passes the whole goods list plus the position of the item to show. onCreate calls get with
     * that index, so it must be a valid position in the list.
     */
    public static void launch(Context context, ArrayList<AccompanyGoodsModel> arrayList, int index) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_LIST_GOODS, arrayList);
        intent.putExtra(INTENT_GOODS_INDEX, index);
        BaseActivity.launch(context, intent, GoodsDetailActivity.class);
    }

    /**
     * Only adds views. requestGoodsDetail removes the earlier image views before it refills
     * listImage and calls this method.
     */
    private void refreshView() {
        // Detail images are inserted into layoutMain at index 2
        for (int size = this.listImage.size() - 1; size >= 0; size--) {
            String url = this.listImage.get(size);
            final SimpleDraweeView ivImage = new SimpleDraweeView(this);
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(url);
            controllerBuilder.setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    ViewGroup.LayoutParams layoutParams = ivImage.getLayoutParams();
                    // Fits the image to the full screen width and keeps its aspect ratio. An
                    // 800x600 image on a 1080-pixel-wide screen gets 1080*600/800 = 810 pixels;
                    // integer division drops any fraction.
                    layoutParams.height = (GoodsDetailActivity.this.getResources().getDisplayMetrics().widthPixels * imageInfo.getHeight()) / imageInfo.getWidth();
                    ivImage.setLayoutParams(layoutParams);
                }

                @Override
                public void onSubmit(String id, Object callerContext) {

                }

                @Override
                public void onRelease(String id) {
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

            });
            ivImage.setController(controllerBuilder.build());
            this.layoutMain.addView(ivImage, 2);
        }
    }

    /**
     * Not counted in requestCount, so the loading dialog does not wait for it, and its failures
     * and JSON errors set no errMessage and are ignored.
     */
    private void requestBanner() {
        ApiClient.send(ApiUrls.bannerByLabelUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String message) {
            }

            @Override
            public void onSuccess(String response) {
                try {
                    LenientJsonObject lenientJsonObject = new LenientJsonObject(response);
                    if (lenientJsonObject.optBoolean("success")) {
                        JSONArray optJSONArray = lenientJsonObject.optJSONArray("data");
                        if (optJSONArray != null) {
                            // Each element replaces the controller and click listener on the same
                            // ivBanner, so the last element in data decides the image and the link
                            // that remain.
                            for (int i = 0; i < optJSONArray.length(); i++) {
                                final JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(optJSONObject.optString("img_url"));
                                controllerBuilder.setControllerListener(new ControllerListener<ImageInfo>() {
                                    @Override
                                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                                    }

                                    @Override
                                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                        ViewGroup.LayoutParams layoutParams = GoodsDetailActivity.this.ivBanner.getLayoutParams();
                                        layoutParams.height = (GoodsDetailActivity.this.getResources().getDisplayMetrics().widthPixels * imageInfo.getHeight()) / imageInfo.getWidth();
                                        GoodsDetailActivity.this.ivBanner.setLayoutParams(layoutParams);
                                    }

                                    @Override
                                    public void onSubmit(String id, Object callerContext) {

                                    }

                                    @Override
                                    public void onRelease(String id) {
                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {
                                    }

                                    @Override
                                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                                    }

                                });
                                DraweeController build = controllerBuilder.build();
                                GoodsDetailActivity.this.ivBanner.setController(build);
                                GoodsDetailActivity.this.ivBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The listener captures this element's JSON object and
                                        // reads link_url only when the banner is clicked.
                                        JSWebViewActivity.launch(GoodsDetailActivity.this, optJSONObject.optString("link_url"));
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }, new RequestParams("goods_detail_banner", true).toString(), true);
    }

    /**
     * Fetches one page of comments for mModel with pageSize entries starting at curPage. isAdd
     * false restarts at page 1 and replaces the adapter contents; true appends to them.
     */
    private void requestComment(final boolean isAdd) {
        if (!isAdd) {
            this.curPage = 1;
        }
        ApiClient.send(ApiUrls.accompanyCommentQueryUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String message) {
                // Once the screen is finishing, responses are dropped without touching
                // requestCount or any view.
                if (GoodsDetailActivity.this.isFinishing()) {
                    return;
                }
                // A transport failure still counts as a finished request and reports the time_out
                // string.
                GoodsDetailActivity.this.requestCount--;
                GoodsDetailActivity.this.errMessage = GoodsDetailActivity.this.getString(R.string.time_out);
                GoodsDetailActivity.this.finishRequest();
            }

            @Override
            public void onSuccess(String response) {
                if (GoodsDetailActivity.this.isFinishing()) {
                    return;
                }
                GoodsDetailActivity.this.requestCount--;
                try {
                    LenientJsonObject lenientJsonObject = new LenientJsonObject(response);
                    if (lenientJsonObject.optBoolean("success")) {
                        JSONObject optJSONObject = lenientJsonObject.optJSONObject("data");
                        if (optJSONObject != null) {
                            JSONArray optJSONArray = optJSONObject.optJSONArray("records");
                            ArrayList comments = new ArrayList();
                            // A missing records array leaves comments empty, so a refresh then
                            // clears the adapter.
                            for (int i = 0; optJSONArray != null && i < optJSONArray.length(); i++) {
                                JSONObject comment = optJSONArray.optJSONObject(i);
                                CommentModel commentModel = new CommentModel();
                                commentModel.setId(comment.optInt("id"));
                                commentModel.setAvatar(comment.optString("user_icon"));
                                commentModel.setUserName(comment.optString("user_nick"));
                                commentModel.setScore((float) comment.optDouble("whole_score"));
                                commentModel.setContent(comment.optString("content"));
                                commentModel.setUpdateTime(comment.optLong("update_time"));
                                commentModel.setUserId(comment.optInt("user_id"));
                                commentModel.setCreateTime(comment.optLong("create_time"));
                                // Only a value of exactly 1 marks a comment as anonymous; a
                                // missing field reads as 0.
                                commentModel.setAnonymous(comment.optInt("anonymous") == 1);
                                comments.add(commentModel);
                            }
                            if (isAdd) {
                                GoodsDetailActivity.this.accompanyCommentAdapter.addAll(comments);
                            } else {
                                GoodsDetailActivity.this.accompanyCommentAdapter.reset(comments);
                            }
                        }
                        // Paging ends when data is missing or curPage has reached pages. With
                        // pages 3 and curPage 1, more data remains and curPage then becomes 2 for
                        // the next load-more.
                        if (optJSONObject == null || GoodsDetailActivity.this.curPage >= optJSONObject.optInt("pages")) {
                            GoodsDetailActivity.this.refreshLayout.setNoMoreData(true);
                        } else {
                            GoodsDetailActivity.this.refreshLayout.setNoMoreData(false);
                        }
                        // Advanced after each successful page so that load-more asks for the next
                        // one; a refresh resets it to 1 before its request.
                        GoodsDetailActivity.this.curPage++;
                        // An empty adapter after this page replaces the list with ivNoComment and
                        // turns off load-more until comments appear.
                        if (GoodsDetailActivity.this.accompanyCommentAdapter.getItemCount() == 0) {
                            GoodsDetailActivity.this.rvComment.setVisibility(View.GONE);
                            GoodsDetailActivity.this.ivNoComment.setVisibility(View.VISIBLE);
                            GoodsDetailActivity.this.refreshLayout.setEnableLoadMore(false);
                        } else {
                            GoodsDetailActivity.this.rvComment.setVisibility(View.VISIBLE);
                            GoodsDetailActivity.this.ivNoComment.setVisibility(View.GONE);
                            GoodsDetailActivity.this.refreshLayout.setEnableLoadMore(true);
                        }
                    } else if (!TextUtils.isEmpty(lenientJsonObject.optString("msg"))) {
                        GoodsDetailActivity.this.errMessage = lenientJsonObject.optString("msg");
                    } else {
                        GoodsDetailActivity.this.errMessage = GoodsDetailActivity.this.getString(R.string.time_out);
                    }
                } catch (JSONException e) {
                    GoodsDetailActivity.this.errMessage = GoodsDetailActivity.this.getString(R.string.time_out);
                } finally {
                    // Runs on every path after the decrement, including the JSON error path, so
                    // the count is always checked.
                    GoodsDetailActivity.this.finishRequest();
                }
            }
        }, new RequestParams(new HttpParam("goods_id", Integer.valueOf(this.mModel.getId())), new HttpParam("page", Integer.valueOf(this.curPage)), new HttpParam("pageSize", Integer.valueOf(this.pageSize))).toString(), true);
    }

    /**
     * Fetches the detail record for mModel and replaces the detail images under the header. It is
     * counted in requestCount in the same way as the comment request.
     */
    private void requestGoodsDetail() {
        ApiClient.send(ApiUrls.accompanyGoodsDetailUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                if (GoodsDetailActivity.this.isFinishing()) {
                    return;
                }
                GoodsDetailActivity.this.requestCount--;
                try {
                    LenientJsonObject lenientJsonObject = new LenientJsonObject(response);
                    if (lenientJsonObject.optBoolean("success")) {
                        JSONObject optJSONObject = lenientJsonObject.optJSONObject("data");
                        if (optJSONObject != null) {
                            JSONArray optJSONArray = optJSONObject.optJSONArray("detail_image_urls");
                            // Removes as many views at index 2 as there were images before, which
                            // works because refreshView placed them one after another from index
                            // 2. This must happen before listImage.clear, because the loop bound
                            // is the old size.
                            for (int i = 0; i < GoodsDetailActivity.this.listImage.size(); i++) {
                                GoodsDetailActivity.this.layoutMain.removeViewAt(2);
                            }
                            GoodsDetailActivity.this.listImage.clear();
                            if (optJSONArray != null) {
                                for (int i = 0; i < optJSONArray.length(); i++) {
                                    // Each array entry is an object whose image_url becomes one
                                    // detail image, in array order.
                                    GoodsDetailActivity.this.listImage.add(optJSONArray.optJSONObject(i).optString("image_url"));
                                }
                            }
                        }
                        // Runs on every success reply and rebuilds the image views from listImage.
                        GoodsDetailActivity.this.refreshView();
                    } else if (!TextUtils.isEmpty(lenientJsonObject.optString("msg"))) {
                        GoodsDetailActivity.this.errMessage = lenientJsonObject.optString("msg");
                    } else {
                        GoodsDetailActivity.this.errMessage = GoodsDetailActivity.this.getString(R.string.time_out);
                    }
                } catch (JSONException e) {
                    // A malformed reply is reported with the same time_out string as a network
                    // failure.
                    GoodsDetailActivity.this.errMessage = GoodsDetailActivity.this.getString(R.string.time_out);
                } finally {
                    GoodsDetailActivity.this.finishRequest();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String message) {
                if (GoodsDetailActivity.this.isFinishing()) {
                    return;
                }
                // A failure counts as finished and sets time_out, so the loading dialog still
                // closes once the comment request is done.
                GoodsDetailActivity.this.requestCount--;
                GoodsDetailActivity.this.errMessage = GoodsDetailActivity.this.getString(R.string.time_out);
                GoodsDetailActivity.this.finishRequest();
            }
        }, new RequestParams(Integer.valueOf(this.mModel.getId()), true).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed appointment opens the order list.
        if (requestCode == REQUEST_CODE_BUY && resultCode == RESULT_OK) {
            // Opens the order list on top of this screen; this screen is not finished here.
            BaseActivity.launch(this, AccompanyOrderActivity.class);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.listModel = getIntent().getParcelableArrayListExtra(INTENT_LIST_GOODS);
        // Index 0 is used when the extra is absent, which selects the first goods item.
        int intExtra = getIntent().getIntExtra(INTENT_GOODS_INDEX, 0);
        this.pkgIndex = intExtra;
        this.mModel = this.listModel.get(intExtra);
        initView();
        // Started before the count is set, because the banner is never included in requestCount.
        requestBanner();
        this.requestCount = 2;
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        requestGoodsDetail();
        requestComment(false);
    }
}
