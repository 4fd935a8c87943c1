/*
 * Lists orders in five ViewPager tabs, each with its own RecyclerView, adapter and pull-to-refresh
 * layout, kept in step with a RadioGroup. The fields rvOrderList, tvOrderNull, refreshLayout and
 * mOrderAdapter are repointed to the selected tab's objects, and curState holds that tab's status
 * filter. requestOrder pages through the server list and fills the current adapter, while per-row
 * actions delete an order, confirm receipt or start a repayment. Repayment passes server-built
 * parameters to the WeChat or Alipay SDK. The result returns either through mHandler (Alipay,
 * posted from a worker thread) or through PayReceiver (an ACTION_PAY broadcast), and both paths
 * set orderStatus 1 on the row at repayPosition.
 */
package com.dornezo.yunyutong.user.ui.order.blood;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayResult;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.BloodOrder;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import util.ViewUtils;

public class BloodOrderActivity extends BaseActivity {
    /**
     * Repointed by initView and onPageSelected to the selected tab's views; requestOrder updates
     * whatever these fields point at when its response arrives, not the tab that was showing when
     * the request started.
     */
    private RecyclerView rvOrderList;
    /**
     * Adapter of the selected tab; the instance built in onCreate is replaced in initView by the
     * first tab's adapter.
     */
    private BloodOrderAdapter mOrderAdapter;
    private RefreshLayout refreshLayout;
    private TextView tvOrderNull;

    private ViewPager vpOrder;
    private RadioGroup rgOrderMenu;

    /**
     * Message code used to carry the Alipay result map from the worker thread in alipay to
     * mHandler.
     */
    private static final int MESSAGE_ALI_PAY = 2011;
    /**
     * One adapter per tab, index-aligned with listOrderView and with pager positions 0 to 4.
     */
    private List<BloodOrderAdapter> listOrderAdapter;

    private List<View> listOrderView;
    /**
     * Only a result with this request code and RESULT_OK makes onActivityResult reload the current
     * tab.
     */
    private final int REQUEST_CODE_DETAIL = 2201;


    /**
     * Status filter of the selected tab: -1 for tab 0, which sends no query_status, and 0 to 3 for
     * tabs 1 to 4.
     */
    private int curState = -1;
    /**
     * Row index, in the current adapter, of the order being repaid; -1 until a repay starts, and
     * read later by checkPayStatus.
     */
    private int repayPosition = -1;

    private IWXAPI msgApi;
    /**
     * Action and boolean extra that PayReceiver listens for to learn the WeChat payment outcome.
     */
    public static final String ACTION_PAY = "com.dornezo.yunyutong.user.ACTION_PAY";
    public static final String INTENT_PAY_RESULT = "intent_pay_result";
    public PayReceiver payReceiver;

    /**
     * The handler is built while the activity is constructed on the main thread, so handleMessage
     * runs there and can touch views even though alipay posts from a worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ALI_PAY:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        checkPayStatus(ApiUrls.alipayQueryByOrderNoUrl);
                    } else {
                        // Any other status only shows the memo text, and the row keeps its old
                        // status.
                        DialogUtils.showToast(BloodOrderActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the detail screen returns RESULT_OK, the current tab is emptied and reloaded from
        // page 1, with the loading dialog shown.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == Activity.RESULT_OK) {
            mOrderAdapter.clear();
            requestOrder(curState, true, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // msgApi must exist before any repay reaches wechatPay, which sends its request through
        // it.
        msgApi = WXAPIFactory.createWXAPI(this, null);

        // 将该app注册到微信
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        // initView has to build the tab views before requestOrder runs, because the response
        // handler writes into refreshLayout, rvOrderList and tvOrderNull.
        mOrderAdapter = new BloodOrderAdapter(this);
        initView();
        // The first load uses curState -1, so tab 0 is filled without a status filter.
        requestOrder(curState, true, false);


        initBroadcast();
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in initBroadcast.
        unregisterReceiver(payReceiver);
        // Drops Alipay result messages still queued, so handleMessage does not run checkPayStatus
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void alipay(final String orderInfo) {
        // payV2 blocks until the payment flow ends, so it runs on its own thread and hands its
        // result map back to mHandler.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(BloodOrderActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = MESSAGE_ALI_PAY;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Takes the order at repayPosition from the current tab's adapter, sets its orderStatus to 1
     * in memory and writes it back with set; no reload is done here.
     */
    private void checkPayStatus(String url) {
        BloodOrder model = (BloodOrder) mOrderAdapter.getItem(repayPosition);
        model.orderStatus = 1;
        mOrderAdapter.set(repayPosition, model);
    }


    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PAY);
        payReceiver = new PayReceiver();
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, intentFilter);
        }
    }


    private void initView() {
        setContentView(R.layout.activity_blood_order);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vpOrder = findViewById(R.id.vpOrder);
        listOrderView = new ArrayList<>();
        listOrderAdapter = new ArrayList<>();

        // Five pages are built; this count must match the five radio buttons and the five position
        // cases in onPageSelected.
        for (int i = 0; i < 5; i++) {
            View orderView = LayoutInflater.from(this).inflate(R.layout.fragment_order, null, false);
            // Declared final so each listener below acts on its own tab's adapter, not on
            // whichever adapter mOrderAdapter holds at click time.
            final BloodOrderAdapter orderAdapter = new BloodOrderAdapter(this);
            orderAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                @Override
                public void OnClick(int position) {
                    BloodOrderDetailActivity.launch(BloodOrderActivity.this, (BloodOrder) orderAdapter.getItem(position), 0);
                }
            });
            orderAdapter.setMoreItemClickListener(new BloodOrderAdapter.OnMoreItemClickListener() {
                @Override
                public void onRepay(int position) {
                    // 重新支付
                    repayPosition = position;
                    requestRepay(orderAdapter, position);
                }

                @Override
                public void onDelete(int position) {
                    requestDelete(orderAdapter, position);
                }

                @Override
                public void onReceipt(int position) {

                    requestReceipt(orderAdapter, position);
                }
            });
            listOrderAdapter.add(orderAdapter);

            // These fields are overwritten on every pass; after the loop they point at the last
            // tab until they are reset to tab 0 below.
            rvOrderList = orderView.findViewById(R.id.rvOrderList);
            tvOrderNull = orderView.findViewById(R.id.tvOrderNull);
            refreshLayout = orderView.findViewById(R.id.refreshLayout);

            // Both listeners call requestOrder with curState, so they load into the views and
            // adapter that the shared fields currently point at.
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshlayout) {
                    requestOrder(curState, false, false);
                }
            });

            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshlayout) {
                    requestOrder(curState, false, true);
                }
            });
            rvOrderList.setAdapter(orderAdapter);
            ViewUtils.setupLinearLayoutManager(1, false, rvOrderList);

            rvOrderList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds a 10dp gap, converted to pixels, below every item.
                    outRect.bottom = AppUtils.dpToPx(BloodOrderActivity.this, 10.0F);
                }
            });
            listOrderView.add(orderView);
        }

        vpOrder.setAdapter(new OrderPager());
        // The page is set before the page-change listener is attached, so this call cannot trigger
        // a second load next to the one in onCreate.
        vpOrder.setCurrentItem(0);
        // Repoints the shared fields at tab 0, since the loop left them on tab 4.
        mOrderAdapter = listOrderAdapter.get(0);
        rvOrderList = listOrderView.get(0).findViewById(R.id.rvOrderList);
        tvOrderNull = listOrderView.get(0).findViewById(R.id.tvOrderNull);
        refreshLayout = listOrderView.get(0).findViewById(R.id.refreshLayout);

        vpOrder.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Repoints the shared fields to the new tab, clears its old rows, maps the
                // position to a status and reloads page 1. For example, position 2 checks
                // rbOrderUnreceived, sets curState to 1 and requests with query_status 1.
                View orderView = listOrderView.get(position);
                rvOrderList = orderView.findViewById(R.id.rvOrderList);
                tvOrderNull = orderView.findViewById(R.id.tvOrderNull);
                refreshLayout = orderView.findViewById(R.id.refreshLayout);
                mOrderAdapter = listOrderAdapter.get(position);
                // The list is emptied before the request, so rows from an earlier visit do not
                // show while the new page loads.
                mOrderAdapter.clear();
                if (position == 0) {
                    rgOrderMenu.check(R.id.rbOrderAll);
                    curState = -1;
                } else if (position == 1) {
                    rgOrderMenu.check(R.id.rbOrderUnpaid);
                    curState = 0;
                } else if (position == 2) {
                    rgOrderMenu.check(R.id.rbOrderUnreceived);
                    curState = 1;
                } else if (position == 3) {
                    rgOrderMenu.check(R.id.rbOrderComplete);
                    curState = 2;
                } else if (position == 4) {
                    rgOrderMenu.check(R.id.rbOrderCanceled);
                    curState = 3;
                }
                requestOrder(curState, true, false);
            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Assigned after the page listener is registered; that listener reads rgOrderMenu only
        // when a page is selected later.
        rgOrderMenu = findViewById(R.id.rgOrderMenu);
        rgOrderMenu.check(R.id.rbOrderAll);
        rgOrderMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio button i selects pager page i, and every child is cast to RadioButton, so
                // the group must hold only RadioButtons, in tab order.
                for (int i = 0; i < group.getChildCount(); i++) {
                    final RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton.isChecked()) {
                        vpOrder.setCurrentItem(i);
                    }
                }
            }
        });
    }

    /**
     * Sends the order id of the row; on success it removes that row by the position captured at
     * click time. On any failure it shows the server message or the time-out text.
     */
    private void requestDelete(final BloodOrderAdapter orderAdapter, final int position) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.sugarGoodsDeleteOrderUrl, new MainLooperHandler() {
            @Override public void onFailure(Throwable throwable, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override public void onSuccess(String s) {
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        orderAdapter.remove(position);
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BloodOrderActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(((BloodOrder) orderAdapter.getItem(position)).id, true).toString(), true);


    }

    /**
     * Loads one page of orders for status into the current tab. showDialog shows the loading
     * dialog, and isAdd appends the results instead of replacing the list.
     */
    private void requestOrder(int status, boolean showDialog, boolean isAdd) {
        if (showDialog) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        // A refresh or tab switch starts over at page 1, while load-more keeps the curPage value
        // already advanced by the last success.
        if (!isAdd) {
            curPage = 1;
        }
        final ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("page", curPage));
        params.add(new HttpParam("pageSize", pageSize));
        // Status -1 leaves the filter out, so the server returns orders of every status.
        if (status != -1) {
            params.add(new HttpParam("query_status", status));
        }
        ApiClient.send(ApiUrls.sugarGoodsRecordQueryUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        // Responses for a tab that is no longer selected are dropped. For example,
                        // a status 0 request that returns after the user moved to the tab with
                        // curState 2 is ignored.
                        if (mOrderAdapter != null && status == curState) {
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                JSONArray jsonArray = data.optJSONArray("records");
                                if (jsonArray != null) {
                                    JSONObject recordJson;
                                    final ArrayList<BloodOrder> orderList = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        recordJson = jsonArray.optJSONObject(i);
                                        BloodOrder model = new BloodOrder();
                                        model.name = recordJson.optString("name");
                                        // optDouble gives NaN for a missing key, so a missing
                                        // money field becomes a NaN float; optInt and optLong give
                                        // 0.
                                        model.totalMoney = (float) recordJson.optDouble("total_money");
                                        model.address = recordJson.optString("address");
                                        model.createTime = recordJson.optLong("create_time");
                                        model.updateTime = recordJson.optLong("update_time");
                                        model.bloodSugarMeterImage = recordJson.optString("blood_sugar_meter_image");
                                        model.bloodSugarMeterTitle = recordJson.optString("blood_sugar_meter_title");
                                        model.depositMoney = (float) recordJson.optDouble("deposit_money");
                                        model.id = recordJson.optString("id");
                                        model.orderNo = recordJson.optString("order_no");
                                        model.orderStatus = recordJson.optInt("order_status");
                                        model.testPaperTitle = recordJson.optString("test_paper_title");
                                        model.testPaperImage = recordJson.optString("test_paper_image");
                                        model.testPaperMoney = (float) recordJson.optDouble("test_paper_money");

                                        model.payMethod = recordJson.optInt("pay_method");
                                        model.payTime = recordJson.optLong("pay_time");
                                        model.mobile = recordJson.optString("mobile");
                                        model.orderTitle = recordJson.optString("order_title");
                                        model.buttonShowStatus = recordJson.optInt("button_show_status");
                                        // 物流单号
                                        model.expressNo = recordJson.optString("express_no");

                                        orderList.add(model);
                                    }
                                    // Load-more appends the records; a refresh or first load
                                    // replaces the list.
                                    if (isAdd) {
                                        mOrderAdapter.addAll(orderList);
                                    } else {
                                        mOrderAdapter.reset(orderList);
                                    }
                                }
                                // Paging example with pages 3: the first load has curPage 1, so
                                // more data stays allowed and curPage becomes 2. The next load has
                                // curPage 2, so curPage becomes 3. The load after that has 3 >= 3,
                                // so no-more-data is set.
                                if (curPage >= data.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                // curPage advances whenever data is present, even if records is
                                // missing.
                                curPage++;
                            }
                            // An empty adapter hides the list, shows the empty label and turns off
                            // load-more, so pull-up cannot request past an empty first page.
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
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BloodOrderActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        // On failure both animations end as unsuccessful and curPage is left
                        // unchanged, so a retry asks for the same page.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);

            }
        }, new RequestParams(params).toString(), true);
    }

    /**
     * Confirms receipt of the row's order; on success it sets orderStatus 3 in memory and writes
     * the row back with set, without reloading the list.
     */
    private void requestReceipt(final BloodOrderAdapter orderAdapter, final int position) {
        final BloodOrder model = (BloodOrder) orderAdapter.getItem(position);
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.sugarGoodsReceiveUrl, new MainLooperHandler() {
            @Override public void onFailure(Throwable throwable, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override public void onSuccess(String s) {
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        model.orderStatus = 3;
                        orderAdapter.set(position, model);
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BloodOrderActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(model.id, true).toString(), true);
    }

    /**
     * Asks the server to start payment for the row's order, then hands the returned data to the
     * SDK that matches the order's payMethod.
     */
    private void requestRepay(final BloodOrderAdapter orderAdapter, int position) {
        final BloodOrder model = (BloodOrder) orderAdapter.getItem(position);
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.sugarGoodsRepayOrderUrl, new MainLooperHandler() {
            @Override public void onSuccess(String s) {
                try {
                    JSONObject json = new LenientJsonObject(s);
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // payMethod 0 uses WeChat with the payment_param object; any other
                            // value uses Alipay with the alipay_body string.
                            if (model.payMethod == 0) {
                                //微信
                                wechatPay(data.optJSONObject("payment_param"));
                            } else {
                                alipay(data.optString("alipay_body"));
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BloodOrderActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override public void onFailure(Throwable throwable, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BloodOrderActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(model.id, true).toString(), true);
    }


    /**
     * Copies seven fields from the server's payment_param into a PayReq and sends it through
     * msgApi. The outcome is handled by PayReceiver when an ACTION_PAY broadcast arrives.
     */
    private void wechatPay(JSONObject paramJson) {
        PayReq req = new PayReq();
        req.appId = paramJson.optString("appid");
        req.partnerId = paramJson.optString("partnerid");
        req.prepayId = paramJson.optString("prepayid");
        req.packageValue = paramJson.optString("package");
        req.nonceStr = paramJson.optString("noncestr");
        req.timeStamp = paramJson.optString("timestamp");
        req.sign = paramJson.optString("sign");
        msgApi.sendReq(req);
    }


    /**
     * Serves the five prebuilt tab views as pager pages, in listOrderView order.
     */
    public class OrderPager extends PagerAdapter {
        private OrderPager() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listOrderView.get(position));
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            return listOrderView.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is taken out of the container but kept in listOrderView, so the tab and its
            // adapter can be added again when the page returns.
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


    public class PayReceiver extends BroadcastReceiver {
        private PayReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BloodOrderActivity.ACTION_PAY)) {
                // A missing extra reads as false, and a false result leaves the row unchanged.
                boolean result = intent.getBooleanExtra(BloodOrderActivity.INTENT_PAY_RESULT, false);
                if (result) {
                    checkPayStatus(ApiUrls.wechatUserQueryByOrderNoUrl);
                }
            }
        }
    }

}
