/*
 * Shows the user's guard-service orders in four swipeable pages: all orders, unpaid, paid and
 * refund records. Each page is pre-inflated with its own list, empty-state text, refresh layout
 * and OrderAdapter, and OrderPager serves these views to the ViewPager. The RadioGroup and the
 * ViewPager drive each other, and selecting a page clears its adapter and loads page 1.
 * requestOrder and requestRefundOrder share curPage, curState and the current-page view fields, so
 * each response is applied to whichever page is active. Tapping a card opens OrderDetailActivity,
 * and a RESULT_OK from it reloads the current page.
 */
package com.dornezo.yunyutong.user.ui.order.guard;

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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.Measurement;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import util.ViewUtils;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity {
    private ViewPager vpOrder;

    /**
     * Pre-inflated page views, indexed by pager position 0 to 3; OrderPager reads from this list.
     */
    private List<View> listOrderView;
    /**
     * One adapter per page, at the same index as its view in listOrderView.
     */
    private List<OrderAdapter> listOrderAdapter;

    /**
     * rvOrderList, tvOrderNull and refreshLayout always point at the views of the currently
     * selected page, and both request methods write their results into them.
     */
    private RecyclerView rvOrderList;
    private TextView tvOrderNull;
    private RefreshLayout refreshLayout;
    private RadioGroup rgOrderMenu;

    /**
     * The adapter of the selected page; a response is applied only if this is still the adapter
     * that was current when the request was sent.
     */
    private OrderAdapter mOrderAdapter;

    /**
     * Value sent as pay_status for the pager page: -1 for all (no filter), 0 unpaid, 1 paid, and 2
     * on the refund page, where it is not sent because the refund request takes no status.
     */
    private int curState = -1;

    private void initView() {
        setContentView(R.layout.activity_order);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        vpOrder = (ViewPager) findViewById(R.id.vpOrder);
        listOrderView = new ArrayList<>();
        listOrderAdapter = new ArrayList<>();
        // Builds the four pages. Each page's refresh and load-more listeners check the pager's
        // current item rather than the loop index, so page 3 uses the refund endpoint and the
        // others use the order endpoint filtered by curState.
        for (int i = 0; i < 4; i++) {
            View rootView = LayoutInflater.from(this).inflate(R.layout.fragment_order, null, false);
            final OrderAdapter orderAdapter = new OrderAdapter(this);
            orderAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                @Override
                public void OnClick(int position) {
                    // The cast holds because both request methods fill the adapters with
                    // Measurement objects.
                    Measurement item = (Measurement) orderAdapter.getItem(position);
                    OrderDetailActivity.launch(OrderActivity.this, item, REQUEST_CODE_DETAIL);
                }
            });
            listOrderAdapter.add(orderAdapter);

            // These fields are overwritten on every pass, so after the loop they point at page 3's
            // views until they are reset below.
            rvOrderList = (RecyclerView) rootView.findViewById(R.id.rvOrderList);
            tvOrderNull = (TextView) rootView.findViewById(R.id.tvOrderNull);
            refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshlayout) {
                    if (vpOrder.getCurrentItem() == 3) {
                        requestRefundOrder(false, false);
                    } else {
                        requestOrder(curState, false, false);
                    }
                }
            });

            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshlayout) {
                    if (vpOrder.getCurrentItem() == 3) {
                        requestRefundOrder(false, true);
                    } else {
                        requestOrder(curState, false, true);
                    }
                }
            });

            rvOrderList.setAdapter(orderAdapter);
            ViewUtils.setupLinearLayoutManager(1, false, rvOrderList);
            rvOrderList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds a 10 dp gap under every card.
                    outRect.bottom = AppUtils.dpToPx(OrderActivity.this, 10F);
                }
            });

            listOrderView.add(rootView);
        }

        vpOrder.setAdapter(new OrderPager());
        // This runs before the page-change listener is attached, and 0 is already the current
        // item, so no load is triggered here; onCreate sends the first request itself.
        vpOrder.setCurrentItem(0);

        // Points the current-page fields back at page 0, undoing the loop's leftover page 3
        // references.
        mOrderAdapter = listOrderAdapter.get(0);
        rvOrderList = (RecyclerView) listOrderView.get(0).findViewById(R.id.rvOrderList);
        tvOrderNull = (TextView) listOrderView.get(0).findViewById(R.id.tvOrderNull);
        refreshLayout = (RefreshLayout) listOrderView.get(0).findViewById(R.id.refreshLayout);

        vpOrder.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                View rootView = listOrderView.get(position);
                rvOrderList = (RecyclerView) rootView.findViewById(R.id.rvOrderList);
                tvOrderNull = (TextView) rootView.findViewById(R.id.tvOrderNull);
                refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
                mOrderAdapter = listOrderAdapter.get(position);
                // Empties the new page before reloading, so stale rows are not shown while the
                // request is in flight.
                mOrderAdapter.clear();
                if (position == 0) {
                    // Syncing the RadioGroup here triggers its listener, which calls
                    // setCurrentItem with the page that is already selected. That call does not
                    // select a page again, so the loop stops.
                    rgOrderMenu.check(R.id.rbOrderAll);
                    curState = -1;
                    requestOrder(-1, true, false);
                } else if (position == 1) {
                    rgOrderMenu.check(R.id.rbOrderUnpaid);
                    curState = 0;
                    requestOrder(0, true, false);
                } else if (position == 2) {
                    rgOrderMenu.check(R.id.rbOrderPaid);
                    curState = 1;
                    requestOrder(1, true, false);
                } else if (position == 3) {
                    curState = 2;
                    rgOrderMenu.check(R.id.rbOrderRefund);
                    requestRefundOrder(true, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // rgOrderMenu is assigned after the page listener is attached, but that listener only
        // fires on later user action, so the field is set by then.
        rgOrderMenu = (RadioGroup) findViewById(R.id.rgOrderMenu);
        rgOrderMenu.check(R.id.rbOrderAll);
        rgOrderMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to a page by its child index, so the buttons must be
                // RadioButtons in the same order as the pages: all, unpaid, paid, refund.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) group.getChildAt(i);
                    if (rb.isChecked()) {
                        vpOrder.setCurrentItem(i);
                    }
                }
            }
        });
    }

    /**
     * Loads one page of orders into the current adapter. A refresh restarts at page 1 and replaces
     * the list, while load-more keeps curPage and appends. state -1 sends no pay_status filter.
     */
    private void requestOrder(final int state, boolean isShowLoading, final boolean isLoadMore) {
        if (isShowLoading) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        // For load-more, curPage already holds the next page number, because every successful
        // response increments it.
        if (!isLoadMore) {
            curPage = 1;
        }

        ArrayList<HttpParam> list = new ArrayList<>();
        list.add(new HttpParam("page", curPage));
        list.add(new HttpParam("pageSize", pageSize));
        if (state != -1) {
            list.add(new HttpParam("pay_status", state));
        }

        // Captured so a response that arrives after the user has switched pages is ignored rather
        // than written into the wrong list.
        final OrderAdapter requestAdapter = mOrderAdapter;
        ApiClient.send(ApiUrls.managerUserOrderQueryPageUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonMain = new LenientJsonObject(content);
                    // When success is false, the server's msg is shown, or the time_out string if
                    // msg is empty.
                    if (!jsonMain.optBoolean("success")) {
                        if (!TextUtils.isEmpty(jsonMain.optString("msg"))) {
                            DialogUtils.showToast(OrderActivity.this, jsonMain.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(OrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    } else {
                        // The response is applied only while an adapter is set and it is still the
                        // page the request was sent for.
                        if (mOrderAdapter != null && mOrderAdapter == requestAdapter) {
                            JSONObject jsonData = jsonMain.optJSONObject("data");
                            if (jsonData != null) {
                                JSONArray jsonArray = jsonData.optJSONArray("records");
                                if (jsonArray != null) {
                                    List<Measurement> list = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject json = jsonArray.optJSONObject(i);

                                        Measurement measurement = new Measurement();
                                        measurement.orderId = json.optString("order_id");
                                        measurement.serviceId = json.optString("service_id");
                                        measurement.orderNo = json.optString("order_no");
                                        measurement.serviceCode = json.optString("service_code");
                                        // pay_status is kept in startIndex with -1 when it is
                                        // missing. OrderAdapter renders any record with startIndex
                                        // -1 in its refund layout.
                                        measurement.startIndex = json.optInt("pay_status", -1);

                                        measurement.level = json.optInt("order_type");
                                        measurement.totalMoney = (float) json.optDouble("total_money");

                                        measurement.createTime = json.optLong("create_time");
                                        measurement.payTime = json.optLong("pay_time");

                                        measurement.serviceItem = json.optInt("service_item");
                                        measurement.totalPayMoney = (float) json.optDouble("total_pay_money");
                                        measurement.onlinePayMoney = (float) json.optDouble("online_pay_money");
                                        measurement.offlinePayMoney = (float) json.optDouble("offline_pay_money");
                                        measurement.payMethod = json.optInt("pay_method", -1);
                                        measurement.hospitalInterpretChargeType = json.optInt("hospital_interpret_charge_type");

                                        list.add(measurement);
                                    }

                                    // Load-more appends to the list; a refresh replaces it.
                                    if (isLoadMore) {
                                        mOrderAdapter.addAll(list);
                                    } else {
                                        mOrderAdapter.reset(list);
                                    }
                                }

                                // pages is the total page count. For example, with pages = 3,
                                // loading page 3 gives 3 >= 3 and turns on no-more-data. A missing
                                // pages reads as 0, which always ends paging.
                                if (curPage >= jsonData.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                // Advances even when records is missing, so the next load-more
                                // asks for the following page.
                                curPage++;
                            }

                            // An empty list swaps the list for the empty-state text and disables
                            // load-more, so the user can only pull to refresh.
                            if (mOrderAdapter.getItemCount() == 0) {
                                rvOrderList.setVisibility(View.GONE);
                                tvOrderNull.setVisibility(View.VISIBLE);
                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                rvOrderList.setVisibility(View.VISIBLE);
                                tvOrderNull.setVisibility(View.GONE);
                                refreshLayout.setEnableLoadMore(true);
                            }
                            // Both indicators are finished because this one callback serves both
                            // pull-to-refresh and load-more.
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(OrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // Runs on every outcome of onSuccess, including exceptions, so the loading
                    // dialog opened by isShowLoading is always closed.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                DialogUtils.showToast(OrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                // Passing false marks the refresh or load-more as failed. curPage is not advanced,
                // so a retry asks for the same page.
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Same flow as requestOrder against the refund endpoint, with no status filter. Refund fields
     * are mapped into the Measurement fields that OrderAdapter reads for refund cards.
     */
    private void requestRefundOrder(boolean isShowLoading, final boolean isLoadMore) {
        if (isShowLoading) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        if (!isLoadMore) {
            curPage = 1;
        }

        ArrayList<HttpParam> list = new ArrayList<>();
        list.add(new HttpParam("page", curPage));
        list.add(new HttpParam("pageSize", pageSize));

        final OrderAdapter requestAdapter = mOrderAdapter;
        ApiClient.send(ApiUrls.managerRefundOrderPageUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonMain = new LenientJsonObject(content);
                    if (!jsonMain.optBoolean("success")) {
                        if (!TextUtils.isEmpty(jsonMain.optString("msg"))) {
                            DialogUtils.showToast(OrderActivity.this, jsonMain.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(OrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    } else {
                        if (mOrderAdapter != null && mOrderAdapter == requestAdapter) {
                            JSONObject jsonData = jsonMain.optJSONObject("data");
                            if (jsonData != null) {
                                JSONArray jsonArray = jsonData.optJSONArray("records");
                                if (jsonArray != null) {
                                    List<Measurement> list = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject json = jsonArray.optJSONObject(i);

                                        Measurement measurement = new Measurement();
                                        // The refund id and refund number go into orderId and
                                        // orderNo, so the card's order-number line and the detail
                                        // screen receive the refund identifiers.
                                        measurement.orderId = json.optString("refund_order_id");
                                        measurement.serviceId = json.optString("service_id");
                                        measurement.orderNo = json.optString("refund_order_no");
                                        measurement.serviceCode = json.optString("service_code");

                                        measurement.rebackTime = json.optLong("reback_time");
                                        measurement.refundMethod = json.optInt("refund_method");
                                        measurement.refundMoney = (float) json.optDouble("refund_money");
                                        measurement.refundStatus = json.optInt("refund_status");
                                        measurement.refundTime = json.optLong("refund_time");

                                        // serviceItem 0 makes the card title show the guard-service
                                        // name.
                                        measurement.serviceItem = 0;

                                        list.add(measurement);
                                    }

                                    if (isLoadMore) {
                                        mOrderAdapter.addAll(list);
                                    } else {
                                        mOrderAdapter.reset(list);
                                    }
                                }

                                if (curPage >= jsonData.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                curPage++;
                            }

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
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(OrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                DialogUtils.showToast(OrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Passed to OrderDetailActivity.launch from each card click and matched in onActivityResult.
     */
    private final int REQUEST_CODE_DETAIL = 1201;
    private final int REQUEST_CODE_PAY = 1202;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the detail screen reloads the current page from page 1 with the loading
        // dialog, routing by pager position as the refresh listeners do.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == RESULT_OK) {
            mOrderAdapter.clear();
            if (vpOrder.getCurrentItem() == 3) {
                requestRefundOrder(true, false);
            } else {
                requestOrder(curState, true, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This adapter is replaced by page 0's adapter inside initView. The first load then
        // fetches all orders, because curState starts at -1.
        mOrderAdapter = new OrderAdapter(this);
        initView();
        requestOrder(curState, true, false);
    }

    /**
     * Serves the pre-inflated views without recreating them. instantiateItem returns the view
     * itself as the page key, so isViewFromObject is an identity check. destroyItem only detaches
     * the view, and the list keeps it with its adapter contents for reuse.
     */
    public class OrderPager extends PagerAdapter {

        private OrderPager() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listOrderView.get(position));
            return listOrderView.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listOrderView.get(position));
        }

        @Override
        public int getCount() {
            return listOrderView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
