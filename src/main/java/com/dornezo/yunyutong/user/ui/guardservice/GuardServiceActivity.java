/*
 * Runs a fetal-monitoring service screen with two modes. It either lists the user's service
 * records with pull-to-refresh and paging, or shows two HTML description pages in a pager when the
 * user is logged out or has no records. onCreate creates the adapter, sends the banner requests
 * and, if logged in, the first list request, then binds the views. initLayout chooses the visible
 * layout from the login state and UserInfo.getInstance().married, and each successful
 * requestServiceList rewrites that flag and calls initLayout again. Page HTML and measured page
 * heights arrive through requestArticle and HeightGetter, then reach mHandler. mHandler writes
 * into listModel, which the pager adapter shares, indexed by page 0 and 1.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.HelpDetailActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dashboard.Help2Activity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.DetailRecord;
import app.model.WebPage;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.user.UserInfo;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import util.SpanUtils;
import util.TextBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * 胎心监护-服务
 */

public class GuardServiceActivity extends BaseActivity {

    /**
     * Request codes handled in onActivityResult. A login result reloads the list only if the user
     * is now logged in, while detail and open-service results reload it only on RESULT_OK.
     */
    private final int REQUEST_CODE_LOGIN = 201;
    private final int REQUEST_CODE_DETAIL = 202;
    /**
     * Public, unlike the other two codes, and handled the same way as REQUEST_CODE_DETAIL.
     */
    public static final int REQUEST_CODE_OPEN_SERVICE = 203;
    private ScrollView svRoot;
    private RecyclerView rvService;
    private TextView tvMyServiceTitle;
    private ViewPager vpServiceDesc;
    private LinearLayout layoutBind;
    private LinearLayout layoutUnbind;
    private SimpleDraweeView ivWhyGuard;
    private TextView tvLogin;
    private TextView tvDesc;
    private RefreshLayout refreshLayout;
    private RadioGroup rgGuardDesc;
    private boolean isOpenService;
    private SimpleDraweeView ivGuardServiceBg;
    /**
     * Article id for the service-introduction page. requestBanner sets it for position 0, and the
     * tvServiceInst click reads it, so it stays 0 until that reply arrives.
     */
    private int serviceInst;

    /**
     * Created in onCreate before initView, because initView attaches it to the RecyclerView and
     * initLayout sets its click listeners.
     */
    private ServiceAdapter serviceAdapter;
    /**
     * Recomputed on every successful list reply. It is true only when the reply has a data object
     * and the adapter is non-empty after the update.
     */
    private boolean isBind;

    /**
     * Inflates the layout, finds the views and wires listeners. It must run after serviceAdapter
     * exists, and it ends with initLayout, which needs refreshLayout and both layouts already
     * found.
     */
    private void initView() {
        setContentView(R.layout.activity_guard_service);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TitleBar) findViewById(R.id.title_bar)).setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(GuardServiceActivity.this, Help2Activity.class);
            }
        });
        tvMyServiceTitle = (TextView) findViewById(R.id.tvMyServiceTitle);
        svRoot = ((ScrollView) findViewById(R.id.svRoot));
        rgGuardDesc = ((RadioGroup) findViewById(R.id.rgGuardDesc));
        vpServiceDesc = ((ViewPager) findViewById(R.id.vpServiceDesc));
        layoutBind = ((LinearLayout) findViewById(R.id.bindLayout));
        layoutUnbind = ((LinearLayout) findViewById(R.id.unbindLayout));
        rvService = ((RecyclerView) findViewById(R.id.rvMyService));
        tvLogin = ((TextView) findViewById(R.id.tvLogin));
        tvDesc = ((TextView) findViewById(R.id.tvNotLoginDesc));
        ivWhyGuard = ((SimpleDraweeView) findViewById(R.id.ivWhyGuard));
        ivGuardServiceBg = ((SimpleDraweeView) findViewById(R.id.ivGuardServiceBg));
        refreshLayout = ((RefreshLayout) findViewById(R.id.refreshLayout));
        tvMyServiceTitle.getPaint().setFakeBoldText(true);
        rvService.setAdapter(serviceAdapter);
        ViewUtils.setupLinearLayoutManager(LinearLayoutManager.VERTICAL, false, rvService);
        // Adds 10dp below every item, the last one included, to space the service cards.
        rvService.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = AppUtils.dpToPx(GuardServiceActivity.this,10);
            }
        });
        // Pull-to-refresh reloads from page 1 without the loading dialog. Load-more keeps curPage
        // so the next page is appended.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                requestServiceList(false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                requestServiceList(false, true);
            }
        });
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.launch(GuardServiceActivity.this, REQUEST_CODE_LOGIN);
            }
        });
        findViewById(R.id.tvServiceInst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // serviceInst is read at click time, so a click before the banner reply opens
                // article id 0.
                HelpDetailActivity.launch(GuardServiceActivity.this, serviceInst, getString(R.string.guard_service_detail));
            }
        });
        findViewById(R.id.tvServiceAfterSales).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same late binding as above: afterSaleId is filled by requestBanner for position
                // 1.
                HelpDetailActivity.launch(GuardServiceActivity.this, afterSaleId, getString(R.string.after_sale));
            }
        });
        initLayout();
    }

    /**
     * Picks one of three states: logged out, logged in with the married flag set, or logged in
     * without it. It runs again after each successful list load, so the listeners and the notice
     * text below are set again on every call.
     */
    private void initLayout() {
        if (UserInfo.isLoggedIn()) {
            refreshLayout.setEnableRefresh(true);
            if (UserInfo.getInstance().married) {
                // Load-more is enabled only in the bound state, where the list can be paged.
                refreshLayout.setEnableLoadMore(true);
                layoutUnbind.setVisibility(View.GONE);
                layoutBind.setVisibility(View.VISIBLE);
                serviceAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                    @Override
                    public void OnClick(int position) {
                        // Opens the detail page for result; onActivityResult reloads the list when
                        // it returns RESULT_OK.
                        ServiceDetailActivity.launch(GuardServiceActivity.this, (DetailRecord) serviceAdapter.getItem(position), REQUEST_CODE_DETAIL);
                    }
                });
                serviceAdapter.setOnItemMoreClickListener(new ServiceAdapter.OnItemMoreClickListener() {
                    @Override
                    public void onDelete(final int position) {
                        // A confirmation dialog guards deletion. The captured position is passed
                        // to requestDelete only on confirm, and both buttons close the dialog.
                        DialogUtils.showBaseDialog(GuardServiceActivity.this, getString(R.string.tips), getString(R.string.delete_tips),
                                getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestDelete(position);
                                        dialog.cancel();
                                    }
                                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                    }
                });
            } else {
                // Logged in without a binding: the description pages are shown. initWebView builds
                // them only when listModel is empty, so repeated calls reuse the same two
                // WebViews.
                initWebView();
                refreshLayout.setEnableLoadMore(false);
                layoutUnbind.setVisibility(View.VISIBLE);
                layoutBind.setVisibility(View.GONE);
                tvLogin.setVisibility(View.GONE);
                // Cleared first so each call rebuilds the three-part notice, instead of keeping
                // text from an earlier call.
                tvDesc.setText("");
                // Builds the notice in three colors. The first line says no monitoring device is
                // bound yet. It then appends a pink "note:" prefix and a line saying the app's
                // registered phone number must match the one bound to the device.
                SpannableString spanText = new SpannableString("您尚未绑定胎监设备，请去建档医院绑定胎心监护仪\n");
                SpanUtils.setForegroundColor(spanText, getResources().getColor(R.color.colorFirstTitle));
                SpannableString note = SpanUtils.appendSpan(tvDesc, spanText, "注：");
                SpanUtils.setForegroundColor(note, getResources().getColor(R.color.pink));
                SpannableString info = SpanUtils.appendSpan(tvDesc, note, "APP端注册手机号需与医生的设备绑定手机号一致");
                SpanUtils.setForegroundColor(info, getResources().getColor(R.color.uncheck_order_menu_text));
                tvDesc.append(info);
                ((LinearLayout.LayoutParams) tvDesc.getLayoutParams()).topMargin = AppUtils.dpToPx(GuardServiceActivity.this, 28.5f);
            }
        } else {
            // Logged out: refresh and load-more are both off, since the list request depends on
            // the user session, and only the login button and description pages remain.
            refreshLayout.setEnableRefresh(false);
            refreshLayout.setEnableLoadMore(false);
            initWebView();
            layoutUnbind.setVisibility(View.VISIBLE);
            layoutBind.setVisibility(View.GONE);
            tvLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds exactly two WebPage entries. Index 0 is the service introduction and 1 is
     * after-sales, matching the positions passed to requestBanner in onCreate.
     */
    private void initWebView() {
        if (listModel.size() == 0) {
            for (int i = 0; i < 2; i++) {
                final WebPage model = new WebPage();
                // count is sent back from the page script as an index into listModel, so it must
                // equal the entry's position in the list.
                model.count = i;
                final CustomWebView webView = new CustomWebView(this);
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Scales page text to 70% to fit the compact pager.
                webView.getSettings().setTextZoom(70);
                // Exposes HeightGetter to page scripts as window.jo. The onPageFinished script
                // below calls its run method.
                webView.addJavascriptInterface(new HeightGetter(), "jo");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets this WebView load clicked links itself, rather than
                        // handing them to another app.
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Once a page has loaded, it reports its content height. For page 1 with a
                        // scroll height of 850 the injected call is window.jo.run("850",1). That
                        // reaches HeightGetter.run on a background thread.
                        webView.loadUrl(TextBuilder.newStringBuilder("javascript:window.jo.run(document.documentElement.scrollHeight+'',").
                                append(model.count).append(");").toString());
                    }


                });
                model.view = webView;
                listModel.add(model);
            }
            // The adapter is created after listModel is filled, so getCount is 2 from the start.
            webViewPager = new WebViewPager();
            vpServiceDesc.setAdapter(webViewPager);
            vpServiceDesc.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the tab radio buttons in step with swipes.
                    if (position == 0) {
                        rgGuardDesc.check(R.id.rbGuardServiceDesc);
                    } else if (position == 1) {
                        rgGuardDesc.check(R.id.rbAfterSalesInst);
                    }
                    ViewGroup.LayoutParams layoutParams = vpServiceDesc.getLayoutParams();
                    // A ViewPager does not size itself to its child. The height is set from the
                    // selected page's last measured pixel height, which HeightGetter stored in
                    // position.
                    layoutParams.height = listModel.get(position).position;
                    vpServiceDesc.setLayoutParams(layoutParams);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Tab taps move the pager. When onPageSelected checks a button, this listener sets the
            // item that is already current, so the two listeners do not keep calling each other.
            rgGuardDesc.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rbAfterSalesInst) {
                        vpServiceDesc.setCurrentItem(1);
                    } else if (checkedId == R.id.rbGuardServiceDesc) {
                        vpServiceDesc.setCurrentItem(0);
                    }
                }
            });
        }
    }


    /**
     * Sends two independent banner requests by position tag. The first sets the top background
     * image; the second sets the clickable "why" image, which opens a help article.
     */
    private void requestBanner() {
        //胎心监护
        ApiClient.send(ApiUrls.indexBannerUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // Returns without changes if the view field is not bound.
                    if (ivGuardServiceBg == null)
                        return;
                    LenientJsonObject result = new LenientJsonObject(content);
                    if (result.optBoolean("success")) {
                        JSONArray bannerInfos = result.optJSONArray("data");
                        if (bannerInfos != null) {
                            // Each entry overwrites the same image, so with several entries the
                            // last one is shown.
                            for (int i = 0; i < bannerInfos.length(); i++) {
                                final JSONObject bannerInfo = bannerInfos.optJSONObject(i);
                                ivGuardServiceBg.setVisibility(View.VISIBLE);
                                ivGuardServiceBg.setImageURI(bannerInfo.optString("pic_url"));
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams(new HttpParam("position_tag", "fetal_heart_manager_top_picture")).toString(), true);

        ApiClient.send(ApiUrls.indexBannerUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject result = new LenientJsonObject(content);
                    if (result.optBoolean("success")) {
                        JSONArray bannerInfos = result.optJSONArray("data");
                        if (bannerInfos != null) {
                            for (int i = 0; i < bannerInfos.length(); i++) {
                                final JSONObject bannerInfo = bannerInfos.optJSONObject(i);
                                if (ivWhyGuard == null)
                                    return;
                                ivWhyGuard.setVisibility(View.VISIBLE);
                                ivWhyGuard.setImageURI(bannerInfo.optString("pic_url"));
                                ivWhyGuard.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // redirect_url is read as an integer article id. A missing
                                        // or non-numeric value gives 0.
                                        HelpDetailActivity.launch(GuardServiceActivity.this, bannerInfo.optInt("redirect_url"), getString(R.string.why_use_service));
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams(new HttpParam("position_tag", "user_new_user_why_fetal_heart_manager")).toString(), true);
    }

    /**
     * Deletes one service record on the server, then removes the same position from the adapter.
     * The position is the one captured when the dialog opened.
     */
    private void requestDelete(final int position) {
        ApiClient.send(ApiUrls.serviceUserDeleteUrl, new MainLooperHandler() {
                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A network failure leaves the list unchanged and only shows the timeout
                        // toast.
                        DialogUtils.showToast(GuardServiceActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String content) {
                        try {
                            LenientJsonObject result = new LenientJsonObject(content);
                            if (result.optBoolean("success")) {
                                // Removed locally only after the server reports success.
                                serviceAdapter.remove(position);
                            } else if (!TextUtils.isEmpty(result.optString("msg"))) {
                                DialogUtils.showToast(GuardServiceActivity.this, result.optString("msg"), Toast.LENGTH_SHORT);
                            } else {
                                DialogUtils.showToast(GuardServiceActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(GuardServiceActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, new RequestParams(((DetailRecord) serviceAdapter.getItem(position)).title, true).toString(),
                true);
    }

    /**
     * Loads one page of service records and decides whether the user counts as bound. When
     * isLoadMore is false it restarts at page 1 and replaces the adapter contents; otherwise it
     * appends.
     */
    private void requestServiceList(boolean showLoading, boolean isLoadMore) {
        if (showLoading) {
            DialogUtils.showLoadingDialog(this, R.string.waiting, true, null);
        }
        if (!isLoadMore) {
            // Only a full reload resets paging. Load-more uses curPage as left by the previous
            // successful reply.
            curPage = 1;
        }
        ApiClient.send(ApiUrls.serviceListUrl, new MainLooperHandler() {
                    @Override
                    public void onFailure(Throwable error, String content) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(GuardServiceActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        if (refreshLayout == null)
                            return;
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }

                    @Override
                    public void onSuccess(String content) {
                        try {
                            LenientJsonObject result = new LenientJsonObject(content);
                            if (result.optBoolean("success")) {
                                JSONObject data = result.optJSONObject("data");
                                if (data != null) {
                                    isBind = true;
                                    JSONArray jsonArray = data.optJSONArray("records");
                                    List<DetailRecord> datas = new ArrayList<>();
                                    // Maps each record onto DetailRecord fields that have
                                    // different names: title holds service_id, subtitle device_id,
                                    // typeCode rent_days and url bluetooth_code. Screens that read
                                    // these records depend on this mapping.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // getJSONObject throws for a non-object entry, and the
                                        // catch below then shows the timeout toast.
                                        JSONObject record = jsonArray.getJSONObject(i);
                                        DetailRecord item = new DetailRecord();
                                        item.title = record.optString("service_id");
                                        item.subtitle = record.optString("device_id");
                                        item.hospitalName = record.optString("hospital_name");
                                        item.typeCode = record.optInt("rent_days");
                                        item.status = record.optInt("service_status");
                                        item.timestamp = record.optLong("reback_time");
                                        item.url = record.optString("bluetooth_code");
                                        // Amount fields default to -1 when absent, so 0 stays
                                        // distinct from "not sent".
                                        item.ratio = (float) record.optDouble("total_pay_money", -1);
                                        JSONObject pkgInfo = record.optJSONObject("pkg_info");
                                        if (pkgInfo != null) {
                                            // Full-pregnancy packages are flagged only when
                                            // pkg_info exists and is_full_pregnant equals 1;
                                            // otherwise selected is not assigned.
                                            item.selected = pkgInfo.optInt("is_full_pregnant", 0) == 1;
                                        }
                                        item.updateTime = record.optLong("service_start_time");
                                        item.note = record.optString("hospital_id");
                                        // scaleX and scaleY hold the online and offline paid
                                        // amounts. sortIndex and kind below hold the hospital pay
                                        // method and the remaining days.
                                        item.scaleX = (float) record.optDouble("online_pay_money", -1);
                                        item.scaleY = (float) record.optDouble("offline_pay_money", -1);
                                        item.sortIndex = record.optInt("hospital_pay_method");
                                        item.kind = record.optInt("rest_days");
                                        item.serviceCode = record.optString("service_code");
                                        datas.add(item);
                                    }
                                    // Returns before the adapter is updated if the refresh layout
                                    // is not bound. The finally block still closes the loading
                                    // dialog.
                                    if (refreshLayout == null)
                                        return;
                                    // Compares the page just loaded with the server's page count.
                                    // With pages=3, loading page 1 leaves more data and advances
                                    // curPage to 2. Loading page 3 sets no-more-data and advances
                                    // curPage to 4.
                                    if (curPage >= data.optInt("pages")) {
                                        refreshLayout.setNoMoreData(true);
                                    } else {
                                        refreshLayout.setNoMoreData(false);
                                    }
                                    // Advanced only after a successful reply, so a failed
                                    // load-more retries the same page.
                                    curPage++;
                                    if (isLoadMore) {
                                        serviceAdapter.addAll(datas);
                                    } else {
                                        serviceAdapter.reset(datas);
                                    }
                                    // An empty result, even with a data object present, counts as
                                    // not bound.
                                    if (serviceAdapter.getItemCount() == 0) {
                                        isBind = false;
                                    }
                                } else {
                                    isBind = false;
                                }
                                // Writes the result to the shared user flag, then re-runs
                                // initLayout. An empty list therefore switches the screen to the
                                // description pages.
                                UserInfo.getInstance().married = (isBind);
                                initLayout();
                                refreshLayout.finishRefresh();
                                refreshLayout.finishLoadMore();
                            } else {
                                // Server-side failure keeps the current layout and adapter
                                // contents.
                                if (!TextUtils.isEmpty(result.optString("msg"))) {
                                    DialogUtils.showToast(GuardServiceActivity.this, result.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(GuardServiceActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                                refreshLayout.finishRefresh(false);
                                refreshLayout.finishLoadMore(false);
                                // Returning inside try still runs the finally block, so the
                                // loading dialog is closed on every path.
                                return;
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(GuardServiceActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", pageSize),
                        new HttpParam("user_phone", UserInfo.getInstance().sessionKey)).toString(),
                true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_LOGIN == requestCode) {
            if (UserInfo.isLoggedIn()) {
                // After a login, push is set up before the list is loaded for the new session.
                AppUtils.initPush(this);
                requestServiceList(true, false);
            }
        } else if (REQUEST_CODE_OPEN_SERVICE == requestCode || REQUEST_CODE_DETAIL == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                requestServiceList(true, false);
            }
        }
    }

    /**
     * Created during field initialization on the activity's thread, so its messages run there. It
     * applies results that arrive from the WebView's JavaScript thread and from article replies.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MESSAGE_LOAD_SUCCESS carries page HTML in obj and the page index in arg1.
            if (msg.what == MESSAGE_LOAD_SUCCESS) {
                // The HTML is dropped when the pages have not been built, as in the bound layout.
                if (listModel != null && listModel.size() > 0) {
                    listModel.get(msg.arg1).view.loadHtmlData((String) msg.obj);
                }
            } else if (msg.what == MESSAGE_REFRESH_HEIGHT) {
                WebPage page = listModel.get(msg.arg1);
                // A new height resizes the pager only if that page is showing. Otherwise
                // onPageSelected applies the stored height when the user switches to it.
                if (vpServiceDesc.getCurrentItem() == msg.arg1) {
                    ViewGroup.LayoutParams layoutParams = vpServiceDesc.getLayoutParams();
                    layoutParams.height = page.position;
                    vpServiceDesc.setLayoutParams(layoutParams);
                }
            }

        }
    };

    /**
     * JavaScript bridge registered as window.jo. Its private constructor limits instances to this
     * class.
     */
    public class HeightGetter {
        private HeightGetter() {
        }

        @JavascriptInterface
        public void run(String content, int position) {
            // Runs on the WebView's JavaScript thread. content must be an integer string, or
            // Integer.valueOf throws. The CSS height is treated as dp and converted to pixels
            // before it is stored in the page's position field.
            listModel.get(position).position = AppUtils.dpToPx(GuardServiceActivity.this, Integer.valueOf(content));
            Message message = new Message();
            message.what = MESSAGE_REFRESH_HEIGHT;
            message.obj = content;
            message.arg1 = position;
            // Layout changes must happen on the UI thread, so the height is handed to mHandler
            // instead of being applied here.
            mHandler.sendMessage(message);
        }
    }

    /**
     * Message codes for mHandler. They are numerically equal to the request codes but used only as
     * Message.what values.
     */
    private int MESSAGE_LOAD_SUCCESS = 201;
    private int MESSAGE_REFRESH_HEIGHT = 202;
    private WebViewPager webViewPager;
    /**
     * Shared by the pager adapter, the JS bridge and mHandler, each indexing it by page number 0
     * or 1.
     */
    private List<WebPage> listModel = new ArrayList<>();
    /**
     * Article id for the after-sales page, set by requestBanner for any position other than 0.
     */
    private int afterSaleId;

    /**
     * Looks up the article ids behind a banner tag. For each entry it starts an HTML load into the
     * given page and records the id for the matching help link.
     */
    private void requestBanner(String position_tag, final int position) {
        ApiClient.send(ApiUrls.indexBannerUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    LenientJsonObject result = new LenientJsonObject(content);
                    if (result.optBoolean("success")) {
                        JSONArray bannerInfos = result.optJSONArray("data");
                        if (bannerInfos != null) {
                            for (int i = 0; i < bannerInfos.length(); i++) {
                                final JSONObject bannerInfo = bannerInfos.optJSONObject(i);
                                int articleId = bannerInfo.optInt("redirect_url");
                                // Every entry starts its own load into the same page. With several
                                // entries the later replies overwrite earlier HTML, and the last
                                // id is kept.
                                requestArticle(articleId, position);
                                if (position == 0) {
                                    serviceInst=articleId;
                                } else{
                                    afterSaleId=articleId;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams(new HttpParam("position_tag", position_tag)).toString(), true);
    }

    /**
     * 请求图文详情
     */
    private void requestArticle(int articleId, final int position) {
        // The article id is formatted into the detail URL. The raw HTML response is posted to
        // mHandler with the page index, so it reaches the right WebView.
        ApiClient.get(String.format(ApiUrls.articleDetailHtmlUrl, articleId), new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                Message message = new Message();
                message.what = MESSAGE_LOAD_SUCCESS;
                message.obj = content;
                message.arg1 = position;
                mHandler.sendMessage(message);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Adds the prebuilt WebView for each position rather than inflating new views. The page's key
     * object is the view itself, so isViewFromObject is an identity check.
     */
    public class WebViewPager extends PagerAdapter {
        private WebViewPager() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view but keeps it in listModel, so it can be added again later with its
            // loaded content.
            container.removeView(listModel.get(position).view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listModel.get(position).view);
            return listModel.get(position).view;
        }

        @Override
        public int getCount() {
            return listModel.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            return arg0 == arg1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView and requestServiceList, since both use the adapter.
        serviceAdapter = new ServiceAdapter(this);
        requestBanner();
        // The first list request starts before views are bound. Views are touched only in its
        // reply handler, which checks refreshLayout for null.
        if (UserInfo.isLoggedIn()) {
            requestServiceList(true, false);
        }
        initView();
        // Positions 0 and 1 match listModel indices and choose between serviceInst and
        // afterSaleId.
        requestBanner("user_fetal_heart_monitor_service_introduce", 0);//胎心监护服务
        requestBanner("user_after_sale", 1);//服务承诺
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending HTML and height messages so nothing reaches the WebViews or pager after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
    }
}
