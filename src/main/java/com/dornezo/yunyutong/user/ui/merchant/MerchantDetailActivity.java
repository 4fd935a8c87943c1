/*
 * Shows one merchant's detail screen: an image carousel, name, score, feature tags, address with
 * distance and a navigation link, and a two-page bottom section that holds a paged comment list
 * and an HTML description. onCreate reads the merchant id from the launching intent, builds every
 * view, shows a loading dialog, then starts the location check and the first comment page request.
 * The location result, or the lack of one, feeds requestDetail, which parses the server response
 * into merchantModel and calls refreshView to fill the upper views. The loading dialog is
 * cancelled only in requestDetail's callbacks. Comment pages are tracked through curPage and
 * reloaded from page one on pull-to-refresh or after a comment is posted.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.host.MerchantModel;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.CustomHeightViewPager;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.StarView;

import api.ApiUrls;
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

/**
 * The view fields are set once in initView. merchantModel is the exception: it stays null until a
 * detail response succeeds and is replaced by each later successful one.
 */
public class MerchantDetailActivity extends BaseActivity {
    private ViewPager vp_images;

    private TextView tv_title;
    private ImageView iv_phone;
    private StarView star_view;
    private TextView tv_score;

    private RecyclerView rv_tag;

    private ImageView iv_locate;
    private TextView tv_location;
    private TextView tv_distance;

    private CustomHeightViewPager vp_bottom_menu;
    private RadioGroup rg_bottom_menu;

    private TextView tv_empty;
    private NoScrollRecyclerView rv_comment;
    private RefreshLayout refreshLayout;

    private ImageView iv_send_comment;

    private MerchantCommentAdapter merchantCommentAdapter;

    /**
     * Extra key shared by launch, which writes the merchant id, and onCreate, which reads it back
     * with 0 as the fallback.
     */
    private static String INTENT_MERCHANT_ID = "intent_merchant_id";
    private int merchantId;

    /**
     * Null until requestDetail parses a successful response. The phone handler checks for null,
     * while the comment button passes the field to MerchantCommentActivity as it stands.
     */
    private MerchantModel merchantModel;

    private CustomWebView wb_detail;

    /**
     * Request code handed to MerchantCommentActivity. A RESULT_OK that comes back with it reloads
     * comments from page one in onActivityResult.
     */
    private int REQUEST_CODE_COMMENT = 4311;

    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private int PERMISSION_CODE_LOCATION = 4301;

    /**
     * Starts a location lookup only when AppUtils reports the permissions as held. Otherwise this
     * method does nothing more, and requestDetail is then reached only through
     * onRequestPermissionsResult.
     */
    private void checkLocation() {
        if (AppUtils.checkOrRequestPermissions(this, new String[]{}, PERMISSION_CODE_LOCATION)) {
            AppUtils.startLocation(getApplicationContext(), new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // Error code 0 means a usable fix. Any failure or null result still loads the
                    // detail, just without the user's coordinates, so a failed fix does not leave
                    // the screen empty.
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                        requestDetail(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    } else {
                        requestDetail(0, 0);
                    }
                }
            });
        }
    }

    /**
     * The bottom ViewPager gets two prebuilt pages: index 0 is the comment list inflated from
     * fragment_message and index 1 is a CustomWebView. The RadioGroup's children are matched to
     * those pages purely by index.
     */
    private void initView() {
        setContentView(R.layout.activity_merchant_detail);
        vp_images = (ViewPager) findViewById(R.id.vpImages);
        tv_title = (TextView) findViewById(R.id.tvTitle);
        iv_phone = (ImageView) findViewById(R.id.ivPhone);
        star_view = (StarView) findViewById(R.id.starView);
        tv_score = (TextView) findViewById(R.id.tvScore);
        rv_tag = (RecyclerView) findViewById(R.id.rvTag);
        iv_locate = (ImageView) findViewById(R.id.ivLocate);
        tv_location = (TextView) findViewById(R.id.tvLocation);
        tv_distance = (TextView) findViewById(R.id.tvDistance);
        vp_bottom_menu = (CustomHeightViewPager) findViewById(R.id.vpBottomMenu);
        rg_bottom_menu = (RadioGroup) findViewById(R.id.rgBottomMenu);
        iv_send_comment = (ImageView) findViewById(R.id.ivSendComment);
        tv_title.getPaint().setFakeBoldText(true);
        iv_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MerchantCommentActivity.launch(MerchantDetailActivity.this, merchantModel, REQUEST_CODE_COMMENT);
            }
        });
        iv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // merchantModel is null until the detail request succeeds, so a tap before that
                // does nothing.
                if (merchantModel != null) {
                    AppUtils.callPhone(MerchantDetailActivity.this, merchantModel.getTel());
                }
            }
        });
        List<View> listView = new ArrayList<>();
        // The comment page reuses the message list layout, hiding its divider and taking its
        // refresh layout, list and empty-text view.
        View view = LayoutInflater.from(this).inflate(R.layout.fragment_message, null, false);
        view.findViewById(R.id.viewDivider).setVisibility(View.GONE);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rv_comment = view.findViewById(R.id.rvMessage);
        tv_empty = view.findViewById(R.id.tvMessageNull);

        // Load-more appends the next page, while refresh restarts at page one. Both go through
        // requestComment, which ends the spinner in every callback branch except when the activity
        // is finishing.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                requestComment(true);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                requestComment(false);
            }
        });

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rv_comment.setLayoutParams(layoutParams);
        merchantCommentAdapter = new MerchantCommentAdapter(this);
        rv_comment.setAdapter(merchantCommentAdapter);
        rv_comment.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        wb_detail = new CustomWebView(this);
        WebSettings webSettings = wb_detail.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // Returning true tells the WebView the host handled the URL. Since nothing else is done
        // with it, tapping a link in the description does not navigate anywhere.
        wb_detail.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        listView.add(view);
        listView.add(wb_detail);
        vp_bottom_menu.setAdapter(new BottomPager(listView));
        vp_bottom_menu.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((RadioButton) rg_bottom_menu.getChildAt(position)).toggle();
                // setCurView receives the view of the page now shown.
                vp_bottom_menu.setCurView(listView.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        rg_bottom_menu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Scans for the checked child rather than using checkedId, so the page chosen
                // depends only on button order. For example, the second button selects page 1.
                for (int i = 0; i < rg_bottom_menu.getChildCount(); i++) {
                    if (((RadioButton) rg_bottom_menu.getChildAt(i)).isChecked()) {
                        vp_bottom_menu.setCurrentItem(i);
                    }
                }
            }
        });
        ((RadioButton) rg_bottom_menu.getChildAt(0)).toggle();
        // Gives setCurView the first page directly. Selecting page 0 while it is already current
        // does not go through onPageSelected.
        vp_bottom_menu.setCurView(listView.get(0));
    }

    /**
     * Only the merchant id travels in the intent; everything else is fetched by this screen
     * itself.
     */
    public static void launch(Context context, int merchantId) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        BaseActivity.launch(context, intent, MerchantDetailActivity.class);
    }

    /**
     * Fills the upper views from merchantModel, so it may only run after requestDetail has set
     * that field. Each image URL gets its own SimpleDraweeView, screen-wide and 200 dp tall and
     * loaded through Fresco, and the finished list backs ImagePager.
     */
    private void refreshView() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        List<View> listImage = new ArrayList<>();
        List<String> listUrl = merchantModel.getImages();
        for (int i = 0; i < listUrl.size(); i++) {
            SimpleDraweeView simpleDraweeView = new SimpleDraweeView(this);
            simpleDraweeView.setLayoutParams(new ViewGroup.LayoutParams(displayMetrics.widthPixels, AppUtils.dpToPx(MerchantDetailActivity.this, 200)));
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(listUrl.get(i)));
            requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(MerchantDetailActivity.this, displayMetrics.widthPixels)
                    , AppUtils.dpToPx(MerchantDetailActivity.this, 200)));
            ImageRequest imageRequest = requestBuilder.build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            builder.setImageRequest(imageRequest);
            simpleDraweeView.setController(builder.build());
            listImage.add(simpleDraweeView);
        }
        vp_images.setAdapter(new ImagePager(listImage));
        // Advance the image carousel every 5 seconds, wrapping back to the first image
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int curItem = vp_images.getCurrentItem();
                curItem++;
                // Wraps by image count. With 3 images, item 2 advances to 3, which is reset to 0.
                if (curItem >= listUrl.size())
                    curItem = 0;
                vp_images.setCurrentItem(curItem);
                // Posting itself again from run keeps the cycle going every 5 seconds. Each call
                // to refreshView posts its own separate cycle on vp_images.
                vp_images.postDelayed(this, 5000);
            }
        };
        vp_images.postDelayed(r, 5000);
        tv_title.setText(merchantModel.getName());
        // -1 is the fallback requestDetail uses when comment_score is absent or unreadable. It
        // shows the no-score text and hides the stars.
        if (merchantModel.getScore() == -1.0f) {
            tv_score.setText(getString(R.string.no_score));
            star_view.setVisibility(View.GONE);
        } else {
            tv_score.setText(merchantModel.getScore() + "");
            star_view.setVisibility(View.VISIBLE);
            // The cast truncates, so a score of 4.7 draws 4 stars while the text still reads 4.7.
            star_view.setCount((int)merchantModel.getScore());
        }
        TagAdapter tagAdapter = new TagAdapter(this);
        rv_tag.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds 5 dp to the right of and below each tag, so tags wrapped onto several lines
                // by AutoLineLayoutManager stay apart.
                outRect.right = AppUtils.dpToPx(MerchantDetailActivity.this, 5);
                outRect.bottom = AppUtils.dpToPx(MerchantDetailActivity.this, 5);
            }
        });
        rv_tag.setAdapter(tagAdapter);
        tagAdapter.reset(merchantModel.getFeatures());
        AutoLineLayoutManager linearLayoutManager = new AutoLineLayoutManager();
        linearLayoutManager.setAutoMeasureEnabled(true);
        rv_tag.setLayoutManager(linearLayoutManager);
        tv_location.setText(merchantModel.getAddress());
        float distance = merchantModel.getDistance();
        // distance comes from optLong in requestDetail, so the unscaled text is a whole number
        // with a trailing .0, for example 850.0. A value of exactly 1000 stays 1000.0. A value of
        // 2345 becomes 2.345 and is then rounded to two places.
        String strDistance = distance + "";
        // Above 1000 the distance is shown divided by 1000, rounded to two decimals
        if (distance > 1000) {
            distance = distance / 1000;
            distance = AppUtils.roundFloat(distance, 2);
            strDistance = distance + "";
        }
        tv_distance.setText(strDistance + "");
        iv_locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the AMap mobile navigation page in WebViewActivity with the destination
                // given as longitude then latitude. The merchant name is URL-encoded so spaces and
                // non-ASCII text survive the query string.
                WebViewActivity.launch(MerchantDetailActivity.this, "", "https://m.amap.com/navi/?dest="
                        + merchantModel.getLongitude() + "," + merchantModel.getLatitude() +
                        "&destName=" + Uri.encode(merchantModel.getName()) + "&hideRouteIcon=1&key=YOUR_AMAP_KEY", true);
            }
        });
        // The description is the detail_list content joined in requestDetail and wrapped into a
        // full page by getHtmlData.
        wb_detail.loadHtmlData(getHtmlData(merchantModel.getDetail()));
    }

    /**
     * Fetches one page of comments. isAdd false restarts at page 1 and replaces the adapter's
     * rows; isAdd true requests curPage and appends. curPage holds the next page to fetch and
     * moves forward only after a successful response that carries a data object.
     */
    private void requestComment(boolean isAdd) {
        if(!isAdd) {
            curPage = 1;
        }
        ApiClient.send(ApiUrls.merchantCommentPageUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String errorMsg) {
                // The response can arrive after the screen started closing, so views are left
                // alone in that case.
                if (isFinishing()) {
                    return;
                }
                DialogUtils.showToast(MerchantDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                // Both finish calls are made because either a refresh or a load-more may be the
                // one in progress.
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }

            @Override
            public void onSuccess(String responseString) {
                if (isFinishing()) {
                    return;
                }
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(responseString);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            JSONArray records = data.optJSONArray("records");
                            if (records != null) {
                                ArrayList<MerchantCommentModel> models = new ArrayList<>();
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject commentJSONObject = records.optJSONObject(i);
                                    MerchantCommentModel model = new MerchantCommentModel();
                                    model.setId(commentJSONObject.optString("comment_id"));
                                    model.setContent(commentJSONObject.optString("content"));
                                    model.setCreateTime(commentJSONObject.optLong("create_time"));
                                    // An is_anonymous of 1 marks an anonymous comment. Any other
                                    // value, or a missing field read as 0 by optInt, counts as
                                    // named.
                                    model.setAnonymous(commentJSONObject.optInt("is_anonymous") == 1);
                                    // optDouble without a fallback yields NaN for a missing score,
                                    // and the float cast keeps it as NaN.
                                    model.setScore((float) commentJSONObject.optDouble("score"));
                                    model.setTimeText(commentJSONObject.optString("time_text"));
                                    model.setUserIcon(commentJSONObject.optString("user_icon"));
                                    model.setUserId(commentJSONObject.optInt("user_id"));
                                    model.setUserName(commentJSONObject.optString("user_nick"));
                                    JSONArray images = commentJSONObject.optJSONArray("");
                                    if (images != null) {
                                        List<String> listImage = new ArrayList<>();
                                        for (int n = 0; n < images.length(); n++) {
                                            listImage.add(images.optString(n));
                                        }
                                        model.setListImage(listImage);
                                    }
                                    models.add(model);
                                }
                                // Append for load-more; full replace for refresh, including the
                                // reload after posting a comment.
                                if (isAdd) {
                                    merchantCommentAdapter.addAll(models);
                                } else {
                                    merchantCommentAdapter.reset(models);
                                }
                            }
                            // Example with pages 3: the first two responses leave load-more open,
                            // and the third finds curPage 3 >= 3 and reports no more data, after
                            // which curPage becomes 4. If pages is missing, optInt gives 0 and the
                            // first response already reports no more data.
                            if (curPage >= data.optInt("pages")) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            curPage ++;
                        }
                        // Runs after the adapter update. An empty result shows the empty text and
                        // turns load-more off, so a merchant without comments offers no pull-up.
                        if (merchantCommentAdapter.getItemCount() == 0) {
                            rv_comment.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            rv_comment.setVisibility(View.VISIBLE);
                            tv_empty.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(true);
                        }
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        // A server message is shown when one is present; otherwise the generic
                        // time-out text is shown.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(MerchantDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(MerchantDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    // A malformed response is reported like a time-out and ends both spinners as a
                    // failure.
                    DialogUtils.showToast(MerchantDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
            }
        }, new RequestParams(new HttpParam("merchant_id", merchantId),
                new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize)
        ).toString(), true);
    }

    /**
     * Sends coordinates only when latitude is non-zero, because callers pass (0, 0) to mean no
     * location. A real latitude of exactly 0 is treated the same way.
     */
    private void requestDetail(double latitude, double longitude) {
        List<HttpParam> listParam = new ArrayList<>();
        listParam.add(new HttpParam("merchant_id", merchantId));
        if (latitude != 0) {
            listParam.add(new HttpParam("user_latitude", latitude));
            listParam.add(new HttpParam("user_longitude", longitude));
        }
        ApiClient.send(ApiUrls.merchantDetailUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String errorMsg) {
                // The loading dialog from onCreate is closed either here or in the finally block
                // of onSuccess, so each response path closes it.
                DialogUtils.showToast(MerchantDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(responseString);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            merchantModel = new MerchantModel();
                            merchantModel.setLatitude(data.optDouble("latitude", 0));
                            merchantModel.setLongitude(data.optDouble("longitude", 0));
                            merchantModel.setId(data.optInt(""));
                            merchantModel.setName(data.optString("name"));
                            merchantModel.setAddress(data.optString("address"));
                            merchantModel.setBrand(data.optInt("is_brand") == 1);
                            // The -1 fallback is the no-score marker that refreshView checks for.
                            merchantModel.setScore((float) data.optDouble("comment_score", -1));
                            // optLong truncates a fractional distance, so 123.9 is stored as 123
                            // before refreshView formats it.
                            merchantModel.setDistance(data.optLong("distance"));
                            merchantModel.setTel(data.optString(""));
                            JSONArray images = data.optJSONArray("");
                            if (images != null) {
                                List<String> listImages = new ArrayList<>();
                                for (int i = 0; i < images.length(); i++) {
                                    listImages.add(images.optString(i));
                                }
                                merchantModel.setImages(listImages);
                            }
                            JSONArray features = data.optJSONArray("features");
                            if (features != null) {
                                List<String> listFeatures = new ArrayList<>();
                                for (int i = 0; i < features.length(); i++) {
                                    listFeatures.add(features.optString(i));
                                }
                                merchantModel.setFeatures(listFeatures);
                            }
                            // The content strings of the detail_list items are joined with nothing
                            // between them into one HTML body. setDetail is not called when the
                            // list is absent.
                            JSONArray detailList = data.optJSONArray("detail_list");
                            if (detailList != null) {
                                String detail = "";
                                for (int i = 0; i < detailList.length(); i++) {
                                    JSONObject detailItem = detailList.optJSONObject(i);
                                    detail += detailItem.optString("content");
                                }
                                merchantModel.setDetail(detail);
                            }
                            // refreshView runs only when data is present. A successful response
                            // without data leaves the screen unfilled, but the finally block still
                            // closes the dialog.
                            refreshView();
                        }
                    } else {
                        if (!AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(MerchantDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(MerchantDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MerchantDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(listParam).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled comment screen, leaves the list as it is.
        if (requestCode == REQUEST_CODE_COMMENT && resultCode == Activity.RESULT_OK) {
            requestComment(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        merchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
        initView();
        // The dialog shown here is closed only by requestDetail's callbacks. It therefore stays up
        // until the location step, or the permission answer, leads to a detail request.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        checkLocation();
        // Comments need only merchantId, so they load without waiting for the location or the
        // detail.
        requestComment(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If every result is granted, checkLocation runs again; any denial loads the detail
        // without coordinates. An empty grantResults array leaves isAllGrant true and so counts as
        // granted.
        if(requestCode == PERMISSION_CODE_LOCATION){
            boolean isAllGrant = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isAllGrant = false;
                }
            }
            if(isAllGrant) {
                checkLocation();
            }else{
                requestDetail(0, 0);
            }
        }
    }

    /**
     * Pager over a fixed list of prebuilt views. instantiateItem attaches the view at that index
     * and returns that same view as the page key, which isViewFromObject compares by identity.
     * destroyItem detaches the view so it can be attached again later, and views are never
     * recreated.
     */
    public class BottomPager extends PagerAdapter {
        private List<View> listView;

        public BottomPager(List<View> listView) {
            this.listView = listView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listView.get(position));
            return listView.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listView.get(position));
        }

        @Override
        public int getCount() {
            return listView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Wraps the merchant's HTML fragment in a page whose style scales images down to the WebView
     * width, keeps their aspect ratio and gives them a 10px minimum height. The fragment is
     * inserted as it is, without escaping.
     */
    private String getHtmlData(String bodyHTML) {
        String head = "<html><header><style> img{max-width:100%;width:auto !important;height:auto !important;min-height:10px;}</style></header><body>";
        String foot = "</body></html>";
        return head + bodyHTML + foot;
    }

    /**
     * Same scheme as BottomPager, over the carousel's image views. A new instance is built on
     * every refreshView call.
     */
    public class ImagePager extends PagerAdapter {
        private List<View> listImage;

        public ImagePager(List<View> listImage) {
            this.listImage = listImage;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listImage.get(position));
            return listImage.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listImage.get(position));
        }

        @Override
        public int getCount() {
            return listImage.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
