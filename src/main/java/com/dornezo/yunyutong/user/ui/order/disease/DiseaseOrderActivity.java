/*
 * Shows the user's orders on three ViewPager pages (all, status 0 and status 1), each a
 * pre-inflated layout with its own adapter, refresh layout and list. The radio group and the pager
 * stay in step: checking a button moves the pager, and selecting a page checks the matching
 * button, empties that page's adapter and reloads page 1 for its status. requestOrder sends a
 * paged request, and its success callback first drops replies whose status no longer equals
 * curState, then fills whichever page the shared fields point at. Item buttons open the onBuy
 * screen, the consult screen or a contact-service dialog, and an OK result from the onBuy screen
 * reloads the current tab.
 */
package com.dornezo.yunyutong.user.ui.order.disease;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.BloodManageActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import api.ApiUrls;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;


import app.model.DoctorModel;
import app.model.Profile;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * Hosts three order tabs in a ViewPager. The fields rvOrderList, tvOrderNull, refreshLayout and
 * mOrderAdapter always point at the selected page, and every request callback for the selected
 * status writes into whatever they point at.
 */
public class DiseaseOrderActivity extends BaseActivity {

    private ViewPager vpOrder;
    /**
     * One inflated fragment_order view per tab, indexed by page position 0 to 2; OrderPager adds
     * and removes these same instances instead of inflating new ones.
     */
    private List<View> listOrderView;

    /**
     * Adapters kept parallel to listOrderView, so index i of both lists belongs to page i.
     */
    private List<DiseaseOrderAdapter> listOrderAdapter;
    /**
     * The instance made in onCreate is replaced by page 0's adapter in initView, before any
     * request can reach it.
     */
    private DiseaseOrderAdapter mOrderAdapter;
    private RadioGroup rgOrderMenu;

    private RecyclerView rvOrderList;
    private TextView tvOrderNull;
    private RefreshLayout refreshLayout;

    /**
     * Matched in onActivityResult so that only an OK return from the onBuy screen triggers a
     * reload.
     */
    private final int REQUEST_CODE_DETAIL = 0x899;

    /**
     * Status filter of the selected tab: -1 means no filter is sent, 0 belongs to page 1 and 1 to
     * page 2; every reply is checked against it before it may touch the list.
     */
    private int curState = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrderAdapter = new DiseaseOrderAdapter(this);
        // initView has to run before the first request so that refreshLayout and mOrderAdapter
        // already point at page 0; curState is still -1, so the first load is unfiltered and shows
        // the loading dialog.
        initView();
        requestOrder(curState, true, false);
    }

    private void initView() {
        setContentView(R.layout.activity_disease_order);

        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiseaseOrderActivity.this.finish();
            }
        });

        vpOrder = findViewById(R.id.vpOrder);
        listOrderView = new ArrayList<>();
        listOrderAdapter = new ArrayList<>();
        // Builds exactly three pages, and both the radio button order and the index-to-status
        // mapping in onPageSelected rely on that count. Each pass overwrites the shared fields
        // only to wire the page being built.
        for (int i = 0; i < 3; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.fragment_order, null, false);
            DiseaseOrderAdapter orderAdapter = new DiseaseOrderAdapter(this);
            // Every page's adapter gets its own listener, but all of them route to this activity's
            // screens and dialog.
            orderAdapter.setOnMoreItemClickListener(new DiseaseOrderAdapter.OnMoreItemClickListener() {
                @Override
                public void onBuy(Profile model) {
                    DoctorModel doctorModel = new DoctorModel();
                    // Profile fields carry order data: doctorId holds doctor_id and doctorName
                    // holds doctor_name, as filled in requestOrder.
                    doctorModel.id = model.doctorId;
                    doctorModel.userName = model.doctorName;
                    BloodManageActivity.launch(DiseaseOrderActivity.this, doctorModel, REQUEST_CODE_DETAIL);
                }

                @Override
                public void onContactDoctor(Profile model) {
                    DoctorModel doctorModel = new DoctorModel();
                    doctorModel.id = model.doctorId;
                    doctorModel.userName = model.doctorName;
                    doctorModel.pkgShowType = model.pkgShowType;
                    doctorModel.dietitianId = model.dietitianId;
                    doctorModel.orderId = model.orderId;
                    // The third argument is false for level 1 orders and true for any other level;
                    // level holds the order_status of the record.
                    ConsultActivity.launch(DiseaseOrderActivity.this, doctorModel, model.level == 1 ? false : true);
                }

                @Override
                public void onContactService() {
                    DialogUtils.showContactServiceDialog(DiseaseOrderActivity.this);
                }
            });
            listOrderAdapter.add(orderAdapter);
            rvOrderList = view.findViewById(R.id.rvOrderList);
            tvOrderNull = view.findViewById(R.id.tvOrderNull);
            refreshLayout = view.findViewById(R.id.refreshLayout);
            // Both listeners pass curState rather than this page's index, so they load the status
            // of the selected tab. A refresh restarts at page 1 and replaces the list, while
            // load-more keeps curPage and appends.
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    requestOrder(curState, false, false);
                }
            });
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshLayout) {
                    requestOrder(curState, false, true);
                }
            });
            rvOrderList.setAdapter(orderAdapter);
            ViewUtils.setupLinearLayoutManager(RecyclerView.VERTICAL, false, rvOrderList);
            rvOrderList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds 10dp below every item, the last one included.
                    outRect.bottom = AppUtils.dpToPx(DiseaseOrderActivity.this, 10.0F);
                }
            });
            listOrderView.add(view);
        }
        vpOrder.setAdapter(new OrderPager());
        vpOrder.setCurrentItem(0);
        // The loop left the shared fields on page 2, so they are reset to page 0 here; otherwise
        // the first reply would fill the last page while page 0 is on screen.
        mOrderAdapter = listOrderAdapter.get(0);
        rvOrderList = listOrderView.get(0).findViewById(R.id.rvOrderList);
        tvOrderNull = listOrderView.get(0).findViewById(R.id.tvOrderNull);
        refreshLayout = listOrderView.get(0).findViewById(R.id.refreshLayout);
        vpOrder.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Repoints the shared fields at the new page before any request is made, so the
                // reply for this page lands in its own list.
                View view = listOrderView.get(i);
                rvOrderList = view.findViewById(R.id.rvOrderList);
                tvOrderNull = view.findViewById(R.id.tvOrderNull);
                refreshLayout = view.findViewById(R.id.refreshLayout);
                mOrderAdapter = listOrderAdapter.get(i);
                // Emptied before the reload, so rows from this page's previous visit are dropped
                // rather than mixed with the new results.
                mOrderAdapter.clear();
                // Maps page 0 to status -1, page 1 to 0 and page 2 to 1. curState is set before
                // requestOrder so that the reply passes the status check in onSuccess.
                if (i == 0) {
                    rgOrderMenu.check(R.id.rbOrderAll);
                    curState = -1;
                    requestOrder(-1, true, false);
                } else if (i == 1) {
                    rgOrderMenu.check(R.id.rbOrderProcess);
                    curState = 0;
                    requestOrder(0, true, false);
                } else if (i == 2) {
                    rgOrderMenu.check(R.id.rbOrderComplete);
                    curState = 1;
                    requestOrder(1, true, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Looked up after the page listener is attached; that listener only runs on a later page
        // change, by the time rgOrderMenu has been assigned.
        rgOrderMenu = findViewById(R.id.rgOrderMenu);
        rgOrderMenu.check(R.id.rbOrderAll);
        rgOrderMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Relies on every child of the group being a RadioButton placed in page order, so
                // the index of the checked child is used directly as the page index.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton.isChecked()) {
                        vpOrder.setCurrentItem(i);
                    }
                }
            }
        });
    }

    /**
     * Serves the pre-built views from listOrderView. Each view is its own key object, which is why
     * isViewFromObject can compare by identity.
     */
    public class OrderPager extends PagerAdapter {
        private OrderPager() {
        }

        @Override
        public int getCount() {
            return listOrderView.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Adds the stored view for this position and returns that same view as the key for
            // later destroyItem and isViewFromObject calls.
            container.addView(listOrderView.get(position));
            return listOrderView.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view from the container but keeps it in listOrderView, so its adapter
            // and list survive while the page is off screen.
            container.removeView(listOrderView.get(position));
        }
    }

    /**
     * order_status -1 sends no user_query_status. action shows the loading dialog. pulldown is
     * true only from load-more; it keeps curPage and appends, and otherwise curPage restarts at 1
     * and the list is replaced. Example: refreshing the status 0 tab sends page=1 and
     * user_query_status=0.
     */
    private void requestOrder(int order_status, boolean action, boolean pulldown) {
        if (action)
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        if (!pulldown) {
            curPage = 1;
        }
        ArrayList<HttpParam> paramList = new ArrayList<>();
        paramList.add(new HttpParam("page", curPage));
        paramList.add(new HttpParam("pageSize", pageSize));
        if (order_status != -1) {
            paramList.add(new HttpParam("user_query_status", order_status));
        }
        // Holds the refresh layout of the page that started this request, so a stale or failed
        // reply stops the spinner on that page even if the user has since switched tabs.
        final RefreshLayout requestRefresh = refreshLayout;
        ApiClient.send(ApiUrls.specialDiseaseOrderPageUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String result) {
                // The tab changed while the request was in flight, so the reply belongs to another
                // status and is dropped without touching the current page's list.
                if (order_status != curState) {
                    requestRefresh.finishRefresh(false);
                    requestRefresh.finishLoadMore(false);
                    return;
                }
                try {
                    // A malformed body throws JSONException here and ends in the catch block,
                    // which shows the time_out toast.
                    JSONObject jsonObject = new LenientJsonObject(result);
                    if (jsonObject.optBoolean("success")) {
                        // If mOrderAdapter is null, the whole list update, including the
                        // empty-state toggle and the spinner finish calls, is skipped.
                        if (mOrderAdapter != null) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            if (object != null) {
                                JSONArray array = object.optJSONArray("records");
                                if (array != null) {
                                    // Each record becomes a Profile. level receives order_status,
                                    // which the adapter's status label and the onContactDoctor
                                    // argument both read.
                                    List<Profile> list = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject order = array.optJSONObject(i);
                                        Profile newsModel = new Profile();
                                        newsModel.orderId = order.optString("id");
                                        newsModel.doctorName = order.optString("doctor_name");
                                        newsModel.doctorId = order.optInt("doctor_id");
                                        newsModel.count = order.optInt("buy_days");
                                        newsModel.expireTime = order.optLong("expire_time");
                                        newsModel.money = (float) order.optDouble("money");
                                        newsModel.orderTitle = order.optString("order_title");
                                        newsModel.payTime = order.optLong("pay_time");
                                        newsModel.orderIcon = order.optString("order_icon");
                                        newsModel.level = order.optInt("order_status");
                                        newsModel.createTime = order.optLong("create_time");
                                        newsModel.dietitianId = order.optString("dietitian_id");
                                        newsModel.pkgShowType = order.optInt("pkg_show_type");
                                        list.add(newsModel);
                                    }
                                    // Load-more appends to what is already shown; a refresh or a
                                    // first load replaces the whole list.
                                    if (pulldown) {
                                        mOrderAdapter.addAll(list);
                                    } else {
                                        mOrderAdapter.reset(list);
                                    }
                                }
                                // curPage is the page just loaded. Example: with pages 3, loading
                                // page 1 gives 1 < 3, so load-more stays on and curPage becomes 2
                                // for the next call; loading page 3 gives 3 >= 3, so no more data.
                                // A missing pages value reads as 0, which also stops load-more.
                                if (curPage >= object.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                // Advances only when a data object was present, so a reply without
                                // data repeats the same page on the next load-more.
                                curPage++;
                            }
                            // An empty result shows the empty text and turns load-more off; any
                            // rows bring the list back and turn load-more on again.
                            if (mOrderAdapter.getItemCount() == 0) {
                                rvOrderList.setVisibility(View.GONE);
                                tvOrderNull.setVisibility(View.VISIBLE);
                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                rvOrderList.setVisibility(View.VISIBLE);
                                tvOrderNull.setVisibility(View.GONE);
                                refreshLayout.setEnableLoadMore(true);
                            }
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        // Shows the server's msg when it is non-empty and falls back to the
                        // time_out string otherwise.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(DiseaseOrderActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(DiseaseOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(DiseaseOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // Runs on every outcome of onSuccess, except the early return for a stale
                    // status, and is called even when the request did not show the dialog.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Network or transport failure: a generic toast, the dialog is closed, and the
                // spinner stops on the page that issued the request.
                DialogUtils.showToast(DiseaseOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                requestRefresh.finishRefresh(false);
                requestRefresh.finishLoadMore(false);
            }
        }, new RequestParams(paramList).toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the onBuy screen returns OK, the current tab is emptied and reloaded from page 1
        // with the loading dialog.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == Activity.RESULT_OK) {
            mOrderAdapter.clear();
            requestOrder(curState, true, false);
        }
    }
}
