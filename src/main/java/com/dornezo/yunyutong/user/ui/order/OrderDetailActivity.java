/*
 * Shows one order's details and, while the order is unpaid, the controls to pay for it. The order
 * comes in the launching intent. onCreate binds the views and adapters, names the service and
 * calls requestOrderDetail. That method chooses one of two endpoints by whether orderStatus is -1,
 * writes the response into the shared orderModel, then calls bindOrderDetail to build the status
 * texts, both row lists and the pay layout's visibility. A payment result can arrive as message 11
 * on payResultHandler or as an ACTION_PAY broadcast, and a success on either path goes to
 * handlePaySuccess.
 */
package com.dornezo.yunyutong.user.ui.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.model.OrderChargeItem;
import com.dornezo.yunyutong.user.model.OrderDetailRow;
import com.dornezo.yunyutong.user.model.OrderModel;
import app.net.HttpCallback;
import com.dornezo.yunyutong.user.net.HttpClient;
import com.dornezo.yunyutong.user.net.JsonResponse;
import com.dornezo.yunyutong.user.net.RequestParams;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.ToastUtils;
import com.dornezo.yunyutong.user.util.StringUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import e.j.a.a.f.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity {

    /**
     * The views and adapters below are assigned in onCreate and read by the static
     * bindOrderDetail, which runs from network callbacks only after onCreate has bound them all.
     */
    public RecyclerView useInfoList;
    public RecyclerView orderDataList;
    public UseInfoAdapter useInfoAdapter;
    public OrderDataAdapter orderDataAdapter;
    public TextView statusView;
    public TextView statusDescView;
    public ImageView statusIcon;
    public TextView orderNameView;
    public TextView blueToothCodeView;
    public TextView hospitalView;
    public RadioGroup payMethodGroup;
    public TextView payButton;
    public LinearLayout payLayout;
    /**
     * Created once in onCreate and cast to the same type again in sendWechatPayRequest before a
     * request object is passed to it.
     */
    public c_2 wxApi;

    /**
     * Read from the intent extra and mutable: the network callbacks overwrite its fields, then
     * bindOrderDetail reads them back. A missing extra would make onCreate throw when it reads
     * serviceType.
     */
    public OrderModel orderModel;
    /**
     * handlePaySuccess wraps this value in RequestParams for the status check, so it has to hold
     * the paid order's number before either success path runs.
     */
    public String payOrderNo;
    public String pendingOrderNo;
    public int requestCode;
    // 支付结果广播接收器
    public PayResultReceiver payResultReceiver;

    // 内部是否进行了数据更新操作
    public boolean resultChanged = false;

    /**
     * The Handler is built with no Looper argument during field initialisation, so it binds to the
     * Looper of the thread that creates the activity. handleMessage therefore runs on that thread
     * and may touch views.
     */
    @SuppressLint("HandlerLeak")
    public Handler payResultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only what == 11 is handled. Any other message is ignored, and obj is expected to be
            // a Map of String to String.
            if (message.what == 11) {
                @SuppressWarnings("unchecked")
                Map<String, String> result = (Map<String, String>) message.obj;
                String resultStatus = null;
                String memo = null;
                // A null map leaves resultStatus null. TextUtils.equals(null, "9000") is false, so
                // the failure dialog is shown with a null memo.
                if (result != null) {
                    // Map keys are unique, so each of resultStatus and memo is assigned at most
                    // once, whatever order the keys come in.
                    for (String key : result.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultStatus = result.get(key);
                            continue;
                        }
                        if (TextUtils.equals(key, "result")) {
                            String resultInfo = result.get(key);
                            continue;
                        }
                        if (TextUtils.equals(key, "memo")) {
                            memo = result.get(key);
                        }
                    }
                }
                // 9000 表示支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // Goes through the same static path as the broadcast receiver, so both ways of
                    // reporting success behave the same.
                    OrderDetailActivity.handlePaySuccess(OrderDetailActivity.this);
                } else {
                    // Any status other than the success code, for example "6001", shows the memo
                    // text in a dialog with an empty title.
                    ToastUtils.showMessageDialog(OrderDetailActivity.this, "", memo, Toast.LENGTH_SHORT);
                }
            }
        }
    };

    /**
     * Stores the order under "intent_order_model", the key onCreate reads back. The caller passes
     * requestCode so it can receive the RESULT_OK that onBackPressed may set.
     */
    public static void startOrderDetail(Activity activity, OrderModel orderModel, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_order_model", orderModel);
        startActivityWithResult(activity, OrderDetailActivity.class, intent, requestCode, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before setContentView. Nothing from the layout is needed here.
        wxApi = e.d.a.a.a0.d_2.D(this, null);
        ((e.j.a.a.f.b_2) wxApi).f("YOUR_WECHAT_APP_ID");
        orderModel = getIntent().getParcelableExtra("intent_order_model");
        // setContentView has to come before every findViewById below, or each lookup would return
        // null.
        setContentView(R.layout.activity_order_detail);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new TitleBarBackListener(this));
        useInfoList = findViewById(R.id.rvOrderUseInfo);
        orderDataList = findViewById(R.id.rvOrderData);
        statusView = findViewById(R.id.tvOrderStatus);
        statusDescView = findViewById(R.id.tvOrderStatusDesc);
        statusIcon = findViewById(R.id.ivOrderStatus);
        orderNameView = findViewById(R.id.tvOrderName);
        blueToothCodeView = findViewById(R.id.tvBlueToothCode);
        hospitalView = findViewById(R.id.tvHospital);
        payMethodGroup = findViewById(R.id.rgPayMethod);
        payButton = findViewById(R.id.tvPay);
        payLayout = findViewById(R.id.layoutPay);
        // Makes the status title bold through its Paint, without a bold typeface in the layout.
        statusView.getPaint().setFakeBoldText(true);

        useInfoAdapter = new UseInfoAdapter(this);
        orderDataAdapter = new OrderDataAdapter(this);
        useInfoList.setAdapter(useInfoAdapter);
        useInfoList.setLayoutManager(new LinearLayoutManager(useInfoList.getContext(), RecyclerView.VERTICAL, false));
        orderDataList.setAdapter(orderDataAdapter);
        orderDataList.setLayoutManager(new LinearLayoutManager(orderDataList.getContext(), RecyclerView.VERTICAL, false));
        // Both lists are vertical LinearLayoutManagers. Only the order-info list gets the extra
        // item decoration.
        orderDataList.addItemDecoration(new OrderItemDecoration(this));

        // Service types 0 to 3 each map to one name string. Any other value leaves the name view
        // with its layout default.
        int serviceType = orderModel.serviceType;
        if (serviceType == 0) {
            orderNameView.setText(R.string.guard_service);
        } else if (serviceType == 1) {
            orderNameView.setText(R.string.service_interpret);
        } else if (serviceType == 2) {
            orderNameView.setText(R.string.service_renew);
        } else if (serviceType == 3) {
            orderNameView.setText(R.string.service_material);
        }

        // Called only after the adapters are attached, because the success callback calls
        // bindOrderDetail, which feeds both adapters.
        requestOrderDetail();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dornezo.yunyutong.user.ACTION_PAY");
        payResultReceiver = new PayResultReceiver();
        // RECEIVER_NOT_EXPORTED stops other apps from delivering this action to the receiver. The
        // registration is paired with the unregister in onDestroy.
        ContextCompat.registerReceiver(this, payResultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is reported only when resultChanged is true. Otherwise the caller sees the
        // default result.
        if (resultChanged)
            setResult(RESULT_OK);
        // The activity finishes through appManager, not super.onBackPressed, so setResult has to
        // run before this line.
        appManager.finishActivity();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered, before the base class tears the
        // activity down.
        unregisterReceiver(payResultReceiver);
        super.onDestroy();
    }

    /**
     * 请求订单详情接口数据。针对有账单信息和无账单信息（退单）订单类型
     */
    public final void requestOrderDetail() {
        // Per the Javadoc, orderStatus -1 marks a refunded order. Those orders use the refund
        // endpoint and carry no charge-item list.
        if (orderModel.orderStatus != -1) {
            // Both endpoints send the order id wrapped in RequestParams. A transport failure only
            // shows the time_out toast and leaves the screen as onCreate set it.
            HttpClient.get("https://api.example/app-web/user/app/fhm/order/manager/userOrderQueryDetail.do", new HttpCallback() {
                @Override
                public void onFailure(Throwable error, String msg) {
                    ToastUtils.showToast(OrderDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(String content) {
                    try {
                        // Malformed content makes the JsonResponse constructor throw
                        // JSONException. The catch below turns that into the same time_out toast
                        // used for network failures.
                        JSONObject response = new JsonResponse(content);
                        if (response.optBoolean("success")) {
                            JSONObject jsonData = response.optJSONObject("data");
                            // If success is true but data is missing, nothing is bound and no
                            // message is shown.
                            if (jsonData != null) {
                                orderModel.bluetoothCode = jsonData.optString("bluetooth_code");
                                orderModel.hospitalName = jsonData.optString("hospital_name");
                                JSONArray detailArray = jsonData.optJSONArray("orderDetailList");
                                // chargeItems is replaced only when the array is present.
                                // Otherwise the model keeps the list it arrived with, and
                                // bindOrderDetail calls size() on that list.
                                if (detailArray != null) {
                                    ArrayList<OrderChargeItem> chargeItemList = new ArrayList<>();
                                    for (int i = 0; i < detailArray.length(); i++) {
                                        JSONObject jsonItem = detailArray.optJSONObject(i);
                                        // Entries that are not objects are skipped. Missing
                                        // integer fields in an entry become 0 through optInt.
                                        if (jsonItem != null) {
                                            OrderChargeItem chargeItem = new OrderChargeItem();
                                            chargeItem.itemType = jsonItem.optInt("pay_item");
                                            chargeItem.amount = jsonItem.optInt("amount");
                                            chargeItem.money = (float) jsonItem.optDouble("money");
                                            chargeItem.orderDetailId = jsonItem.optString("order_detail_id");
                                            chargeItem.payChannel = jsonItem.optInt("pay_channel");
                                            chargeItem.unitPrice = (float) jsonItem.optDouble("unit_price");
                                            chargeItemList.add(chargeItem);
                                        }
                                    }
                                    // The whole list is replaced, not merged, so a later refresh
                                    // cannot duplicate items.
                                    orderModel.chargeItems = chargeItemList;
                                }
                                bindOrderDetail(OrderDetailActivity.this);
                            }
                        } else {
                            // A failed response with an empty or missing msg is dropped silently.
                            // Only a non-empty message opens a dialog.
                            if (!TextUtils.isEmpty(response.optString("msg"))) {
                                ToastUtils.showMessageDialog(OrderDetailActivity.this, "",
                                        response.optString("msg"), Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (JSONException e) {
                        ToastUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                                Toast.LENGTH_SHORT);
                    }
                }
            }, new RequestParams(orderModel.orderId).toString(), true);
        } else {
            // The refund endpoint adds use_days and refunded_money to the model. The model keeps
            // the shouldRefund value it already held, and bindOrderDetail shows that value.
            HttpClient.get("https://api.example/app-web/user/app/fhm/order/manager/userQueryRefundOrderInfo.do", new HttpCallback() {

                @Override
                public void onFailure(Throwable error, String msg) {
                    ToastUtils.showToast(OrderDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(String content) {
                    try {
                        JSONObject response = new JsonResponse(content);
                        if (response.optBoolean("success")) {
                            JSONObject jsonData = response.optJSONObject("data");
                            if (jsonData != null) {
                                orderModel.bluetoothCode = jsonData.optString("bluetooth_code");
                                orderModel.hospitalName = jsonData.optString("hospital_name");
                                orderModel.useDays = jsonData.optInt("use_days");
                                orderModel.refundedMoney = (float) jsonData.optDouble("refunded_money");
                                // Binding happens only after all four refund fields are written,
                                // so the refund rows read fresh values.
                                bindOrderDetail(OrderDetailActivity.this);
                            }
                        } else {
                            if (!TextUtils.isEmpty(response.optString("msg"))) {
                                ToastUtils.showMessageDialog(OrderDetailActivity.this, "",
                                        response.optString("msg"), Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (JSONException e) {
                        ToastUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                                Toast.LENGTH_SHORT);
                    }
                }
            }, new RequestParams(orderModel.orderId).toString(), true);
        }
    }

    /**
     * Shows the success message first, then posts payOrderNo to the status-check endpoint.
     * CheckPayStatusCallback holds the activity to handle the reply.
     */
    public static void handlePaySuccess(OrderDetailActivity activity) {
        ToastUtils.showSuccessMessage(activity, R.string.pay_success, false,
                null);
        HttpClient.post("https://api.example/app-web/user/app/fhm/open/monitor/service/checkOrderPayStatus.do",
                new CheckPayStatusCallback(activity),
                new RequestParams(activity.payOrderNo).toString());
    }

    /**
     * 填充订单信息并显示
     *
     * @param orderDetailActivity 当前订单详情页面
     */
    public static void bindOrderDetail(OrderDetailActivity orderDetailActivity) {
        // 订单状态
        int status = orderDetailActivity.orderModel.orderStatus;
        // For a refunded order the displayed status switches to refundStatus: 2 shows the refund
        // title, 0 the pending one, and 1 the part-refund title with the full-refund description
        // and icon. Any other refundStatus leaves all three views as they were.
        if (status == -1) {
            // 退单订单
            status = orderDetailActivity.orderModel.refundStatus;
            if (status == 2) {
                orderDetailActivity.statusView.setText(R.string.order_status_refund);
                orderDetailActivity.statusDescView.setText(R.string.order_status_refund_des);
                orderDetailActivity.statusIcon.setBackgroundResource(R.mipmap.order_status_complete);
            } else if (status == 0) {
                orderDetailActivity.statusView.setText(R.string.order_status_unrefund);
                orderDetailActivity.statusDescView.setText(R.string.order_status_unrefund_des);
                orderDetailActivity.statusIcon.setBackgroundResource(R.mipmap.order_status_wait);
            } else if (status == 1) {
                orderDetailActivity.statusView.setText(orderDetailActivity.getString(R.string.order_status_part_refund));
                orderDetailActivity.statusDescView.setText(R.string.order_status_refund_des);
                orderDetailActivity.statusIcon.setBackgroundResource(R.mipmap.order_status_complete);
            }
        } else if (status == 1) {
            orderDetailActivity.statusView.setText(R.string.order_status_paid);
            orderDetailActivity.statusDescView.setText(R.string.order_status_paid_des);
            orderDetailActivity.statusIcon.setBackgroundResource(R.mipmap.order_status_complete);
        } else if (status == 0) {
            orderDetailActivity.statusView.setText(R.string.order_status_unpaid);
            orderDetailActivity.statusDescView.setText(R.string.order_status_unpay_des);
            orderDetailActivity.statusIcon.setBackgroundResource(R.mipmap.order_status_wait);
        }
        // The label is joined directly to the value. A bluetooth_code "A1" gives the label text
        // followed by "A1", and a key missing from the response adds nothing after the label.
        orderDetailActivity.blueToothCodeView.setText(orderDetailActivity.getString(R.string.bluetooth_code)
                + orderDetailActivity.orderModel.bluetoothCode);
        orderDetailActivity.hospitalView.setText(orderDetailActivity.getString(R.string.hospital_info)
                + orderDetailActivity.orderModel.hospitalName);
        // 封装订单使用明细和账单明细信息
        List<OrderDetailRow> useInfoList = new ArrayList<>();
        // 退单不显示账单信息，直接显示使用时长、应退金额和已退金额
        if (orderDetailActivity.orderModel.orderStatus != -1) {
            // Each charge item adds rows by its itemType. Types outside 0 to 3 add none, and every
            // non-refund order still gets the total row.
            List<OrderChargeItem> chargeItems = orderDetailActivity.orderModel.chargeItems;
            for (int i = 0; i < chargeItems.size(); i++) {
                OrderChargeItem item = chargeItems.get(i);
                OrderDetailRow tempRow;
                int itemType = item.itemType;
                // For rent, chargeType 0 lists use time before rent money, and any other
                // chargeType lists rent before days. For example, amount 7 and money 30.0 give
                // "7天" and "￥30.0", because appending a float keeps one decimal.
                if (itemType == 0) {
                    // 0租金
                    if (orderDetailActivity.orderModel.chargeType == 0) {
                        tempRow = new OrderDetailRow();
                        tempRow.title = orderDetailActivity.getString(R.string.use_time);
                        tempRow.value = item.amount + "天";
                        useInfoList.add(tempRow);
                        tempRow = new OrderDetailRow();
                        tempRow.title = orderDetailActivity.getString(R.string.rent_money);
                        tempRow.value = new StringBuilder("\uffe5")
                                .append(item.money)
                                .toString();
                        useInfoList.add(tempRow);
                    } else {
                        tempRow = new OrderDetailRow();
                        tempRow.title = orderDetailActivity.getString(R.string.rent_money);
                        tempRow.value = new StringBuilder("\uffe5")
                                .append(item.money)
                                .toString();
                        useInfoList.add(tempRow);
                        tempRow = new OrderDetailRow();
                        tempRow.title = orderDetailActivity.getString(R.string.days);
                        tempRow.value = item.amount + "天";
                        useInfoList.add(tempRow);
                    }
                } else if (itemType == 1) {
                    // A deposit item adds one money row, built from money, not unitPrice.
                    tempRow = new OrderDetailRow();
                    tempRow.title = orderDetailActivity.getString(R.string.deposit_money);
                    tempRow.value = new StringBuilder("\uffe5")
                            .append(item.money)
                            .toString();
                    useInfoList.add(tempRow);
                } else if (itemType == 2) {
                    // An interpret item gives a per-use price and a count. For example, unitPrice
                    // 15.0 and amount 2 give "15.0元/次" and "2次".
                    tempRow = new OrderDetailRow();
                    tempRow.title = orderDetailActivity.getString(R.string.interpret_service);
                    tempRow.value = item.unitPrice + "元/次";
                    useInfoList.add(tempRow);
                    tempRow = new OrderDetailRow();
                    tempRow.title = orderDetailActivity.getString(R.string.count);
                    tempRow.value = item.amount + "次";
                    useInfoList.add(tempRow);
                } else if (itemType == 3) {
                    // A material item gives a unit price and a quantity, for example "8.5元" and
                    // "3支".
                    tempRow = new OrderDetailRow();
                    tempRow.title = orderDetailActivity.getString(R.string.material_unit_price);
                    tempRow.value = item.unitPrice + "元";
                    useInfoList.add(tempRow);
                    tempRow = new OrderDetailRow();
                    tempRow.title = orderDetailActivity.getString(R.string.amount);
                    tempRow.value = item.amount + "支";
                    useInfoList.add(tempRow);
                }
            }
            // The highlighted total comes from orderModel.totalMoney and is not summed from the
            // rows above, so it shows whatever the model holds.
            OrderDetailRow tempRow = new OrderDetailRow();
            tempRow.isHighlight = true;
            tempRow.title = orderDetailActivity.getString(R.string.total);
            tempRow.value = new StringBuilder("\uffe5")
                    .append(orderDetailActivity.orderModel.totalMoney)
                    .toString();
            useInfoList.add(tempRow);
        } else {
            // Refunded orders show exactly three rows: use days, the amount due back, and the
            // refunded amount, which is highlighted.
            OrderDetailRow tempRow = new OrderDetailRow();
            tempRow.title = orderDetailActivity.getString(R.string.use_time);
            tempRow.value = orderDetailActivity.orderModel.useDays + "天";
            useInfoList.add(tempRow);
            tempRow = new OrderDetailRow();
            tempRow.title = orderDetailActivity.getString(R.string.should_refund);
            tempRow.value = new StringBuilder("\uffe5")
                    .append(orderDetailActivity.orderModel.shouldRefund)
                    .toString();
            useInfoList.add(tempRow);
            tempRow = new OrderDetailRow();
            tempRow.isHighlight = true;
            tempRow.title = orderDetailActivity.getString(R.string.already_refund);
            tempRow.value = new StringBuilder("\uffe5")
                    .append(orderDetailActivity.orderModel.refundedMoney)
                    .toString();
            useInfoList.add(tempRow);
        }
        // The freshly built list is handed over whole, so a rebind shows only the current rows.
        orderDetailActivity.useInfoAdapter.setData(useInfoList);
        // 封装订单基本信息
        List<String> orderInfoList = new ArrayList<>();
        // Each info line is added only when its value is present. Empty codes and zero timestamps
        // are treated as absent, so an unpaid order usually has no pay-time line.
        if (!StringUtils.isEmpty(orderDetailActivity.orderModel.orderCode)) {
            orderInfoList.add(orderDetailActivity.getString(R.string.order_code)
                    + orderDetailActivity.orderModel.orderCode);
        }
        if (!StringUtils.isEmpty(orderDetailActivity.orderModel.serviceCode)) {
            orderInfoList.add(orderDetailActivity.getString(R.string.service_code_)
                    + orderDetailActivity.orderModel.serviceCode);
        }
        // Timestamps are passed to d_2.e0 with the pattern "yyyy-MM-dd HH:mm" before being
        // appended.
        if (orderDetailActivity.orderModel.payTime != 0) {
            orderInfoList.add(orderDetailActivity.getString(R.string.order_pay_time)
                    + e.d.a.a.a0.d_2.e0(orderDetailActivity.orderModel.payTime,
                    "yyyy-MM-dd HH:mm"));
        }
        if (orderDetailActivity.orderModel.rebackTime != 0) {
            orderInfoList.add(orderDetailActivity.getString(R.string.reback_time)
                    + e.d.a.a.a0.d_2.e0(orderDetailActivity.orderModel.rebackTime,
                    "yyyy-MM-dd HH:mm"));
        }
        if (orderDetailActivity.orderModel.refundTime != 0) {
            orderInfoList.add(orderDetailActivity.getString(R.string.refund_time)
                    + e.d.a.a.a0.d_2.e0(orderDetailActivity.orderModel.refundTime,
                    "yyyy-MM-dd HH:mm"));
        }
        // payChannel -1 omits the pay-method line. 0 and 1 map to their named strings, and any
        // other value, for example 2, falls through to the offline label.
        if (orderDetailActivity.orderModel.payChannel != -1) {
            int payChannel = orderDetailActivity.orderModel.payChannel;
            String payMethod;
            if (payChannel == 0)
                payMethod = orderDetailActivity.getString(R.string.wechat_pay);
            else if (payChannel == 1)
                payMethod = orderDetailActivity.getString(R.string.alipay_pay);
            else
                payMethod = orderDetailActivity.getString(R.string.offline_pay);
            orderInfoList.add(orderDetailActivity.getString(R.string.pay_method_) + payMethod);
        }
        // The info rows go to the second adapter, which draws them with the item decoration added
        // in onCreate.
        orderDetailActivity.orderDataAdapter.setData(orderInfoList);
        // 显示或隐藏支付布局
        if (orderDetailActivity.orderModel.orderStatus == 0) {
            orderDetailActivity.payLayout.setVisibility(View.VISIBLE);
            // 显示支付
            orderDetailActivity.payMethodGroup.setOnCheckedChangeListener(
                    new PayMethodCheckListener(
                            orderDetailActivity));
            // The listener is attached before check(), so the default selection reaches it. On a
            // later rebind with the same button already checked, RadioGroup fires no callback.
            orderDetailActivity.payMethodGroup.check(R.id.rbWechatPay);
            // Every bind replaces the click listener, so repeated binds do not stack handlers.
            orderDetailActivity.payButton.setOnClickListener(new PayClickListener(
                    orderDetailActivity));
        } else {
            orderDetailActivity.payLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 发起微信支付请求
     *
     * @param orderDetailActivity 订单明细页面
     * @param json                包含预支付id等信息的json数据
     */
    public static void sendWechatPayRequest(OrderDetailActivity orderDetailActivity, JSONObject json) {
        // Copies seven string fields from the json into the request by key. The request is then
        // passed to the object held in wxApi.
        e.j.a.a.e.b_2 request = new e.j.a.a.e.b_2();
        request.c = json.optString("appid");
        request.d = json.optString("partnerid");
        request.e = json.optString("prepayid");
        request.h = json.optString("package");
        request.f = json.optString("noncestr");
        request.g = json.optString("timestamp");
        request.i = json.optString("sign");
        ((e.j.a.a.f.b_2) orderDetailActivity.wxApi).g(request);
    }

    /**
     * 支付结果返回广播接收器
     */
    public class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a true intent_pay_result triggers success. A false or missing extra is ignored
            // without a message, unlike the handler path, which shows memo on failure.
            if (intent.getAction().equals("com.dornezo.yunyutong.user.ACTION_PAY")
                    && intent.getBooleanExtra("intent_pay_result", false)) {
                OrderDetailActivity.handlePaySuccess(OrderDetailActivity.this);
            }
        }
    }
}
