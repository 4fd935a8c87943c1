/*
 * Shows one order passed in through the launch intent, fills in its remaining fields from the
 * server, and for an unpaid order lets the user pay with WeChat or Alipay. onCreate reads the
 * order into orderModel, binds views, fetches details and registers the pay receiver.
 * requestOrderDetail chooses an endpoint by orderModel.startIndex, writes the response into
 * orderModel and calls refreshLayout, which rebuilds both lists and the pay panel from that model.
 * The pay button calls requestPay or requestRenew, which get payment parameters and start an SDK;
 * Alipay results come back through mHandler and completed-payment broadcasts through PayReceiver,
 * and both call checkPayStatus. When the server confirms payment, checkPayStatus marks the order
 * paid and fetches it again, and onBackPressed then returns RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.order.guard;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayResult;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.Measurement;
import app.model.NameValue;
import app.model.SampleRecord;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import util.TextBuilder;

import util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class OrderDetailActivity extends BaseActivity {
    
    /**
     * Message code that marks an Alipay result posted from the payment thread to mHandler;
     * handleMessage ignores any other code.
     */
    private static final int MESSAGE_ALI_PAY = 11;
    private RecyclerView rvUseInfo;
    private RecyclerView rvOrderData;
    private OrderUseInfoAdapter useInfoAdapter;
    private OrderDataAdapter dataAdapter;
    /**
     * The order on screen, read from the intent in onCreate and changed in place by the network
     * callbacks; startIndex acts as its status here: 1 paid, 0 unpaid, -1 refund view.
     */
    private Measurement orderModel;
    private TextView tvOrderStatus;
    private TextView tvOrderStatusDesc;
    private ImageView ivOrderStatus;
    private TextView tvOrderName;
    private TextView tvBlueToothCode;
    private TextView tvHospital;
    private LinearLayout layoutPay;
    private RadioGroup rgPayMethod;
    private TextView tvPay;
    private String orderNo;
    /**
     * Order id returned by the last pay or renew request; checkPayStatus sends it, so it must be
     * stored before a payment result is processed.
     */
    private String orderId;
    /**
     * 0 for WeChat and 1 for Alipay, set by the radio group listener; it is sent to the server and
     * also decides which SDK the pay response is handed to.
     */
    private int payMethod;
    public PayReceiver payReceiver;
    /**
     * Set only after the server confirms payment in checkPayStatus; onBackPressed reads it to
     * decide the activity result.
     */
    private boolean isPaid = false;
    /**
     * Created and registered in onCreate before any pay button can be pressed; wechatPay sends its
     * request through it.
     */
    private IWXAPI msgApi;
    
    /**
     * Created during field initialisation on the main thread, so messages sent from the Alipay
     * worker thread are handled on the main thread, where the toast and status check may touch the
     * UI.
     */
    @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ALI_PAY) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>)msg.obj);
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // An SDK-side success only starts a server check; the order is shown as paid
                    // only if that check confirms it.
                    checkPayStatus();
                } else {
                    // Any other status, including a user cancel, only shows the memo text from the
                    // SDK result and leaves the order unpaid.
                    DialogUtils.showToast(OrderDetailActivity.this, payResult.getMemo(),
                        Toast.LENGTH_SHORT);
                }
            }
        }
    };
    
    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread and hands its result to
     * mHandler instead of touching views itself.
     */
    private void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            
            @Override public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(OrderDetailActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = MESSAGE_ALI_PAY;
                msg.obj = result;
                // Posting to mHandler moves the result back to the main thread; onDestroy removes
                // any message still pending.
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    
    /**
     * 检查订单支付状态
     */
    private void checkPayStatus() {
        // Loading dialog stays up while the status request runs; onFailure dismisses it, and
        // onSuccess dismisses it in its finally block.
        DialogUtils.showLoadingDialog(this, R.string.checking_order, false, null);
        ApiClient.send(ApiUrls.serviceCheckOrderPayStatusUrl, new MainLooperHandler() {
            
            @Override public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                    Toast.LENGTH_SHORT);
            }
            
            @Override public void onSuccess(String content) {
                try {
                    JSONObject resp = new LenientJsonObject(content);
                    // "success" only says the request was handled; the nested boolean "data" says
                    // whether the order is paid, and false gives the check-failed toast.
                    if (resp.optBoolean("success")) {
                        if (resp.optBoolean("data")) {
                            isPaid = true;
                            // Setting startIndex to 1 first makes requestOrderDetail use the
                            // normal detail endpoint and makes the refresh show the paid status
                            // and hide the pay panel.
                            orderModel.startIndex = 1;
                            requestOrderDetail();
                        } else {
                            DialogUtils.showToast(OrderDetailActivity.this, R.string.check_order_fail,
                                Toast.LENGTH_SHORT);
                        }
                    } else {
                        DialogUtils.showToast(OrderDetailActivity.this, resp.optString("msg"),
                            Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                        Toast.LENGTH_SHORT);
                } finally {
                    // Runs on every onSuccess path, including a JSON parse error, so the dialog
                    // never stays open after a response.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(orderId, true).toString(), true);
    }
    
    /**
     * 广播接收者用于监听支付是否成功
     */
    public class PayReceiver extends BroadcastReceiver {
        
        /**
         * Private, so initBroadcast is the only place a receiver is made.
         */
        private PayReceiver() {}
        
        @Override public void onReceive(Context context, Intent intent) {
            // Only the app's pay action is handled; the filter registers just this action.
            if (intent.getAction().equals("com.dornezo.yunyutong.user.ACTION_PAY")) {
                // A missing extra reads as false, so such a broadcast is ignored instead of
                // starting a status check.
                boolean flag = intent.getBooleanExtra("intent_pay_result", false);
                if (flag) {
                    checkPayStatus();
                }
            }
        }
    }
    
    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dornezo.yunyutong.user.ACTION_PAY");
        payReceiver = new PayReceiver();
        // On API 33 and later the receiver is registered as not exported, as the platform requires
        // a flag there; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, intentFilter);
        }
    }
    
    /**
     * Must run after orderModel is set, because the title below reads orderModel.serviceItem.
     */
    private void initView() {
        setContentView(R.layout.activity_order_detail);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        rvUseInfo = findViewById(R.id.rvOrderUseInfo);
        rvOrderData = findViewById(R.id.rvOrderData);
        tvOrderStatus = findViewById(R.id.tvOrderStatus);
        tvOrderStatusDesc = findViewById(R.id.tvOrderStatusDesc);
        ivOrderStatus = findViewById(R.id.ivOrderStatus);
        tvOrderName = findViewById(R.id.tvOrderName);
        tvBlueToothCode = findViewById(R.id.tvBlueToothCode);
        tvHospital = findViewById(R.id.tvHospital);
        rgPayMethod = findViewById(R.id.rgPayMethod);
        tvPay = findViewById(R.id.tvPay);
        layoutPay = findViewById(R.id.layoutPay);
        tvOrderName.getPaint().setFakeBoldText(true);
        tvOrderStatus.getPaint().setFakeBoldText(true);
        TextView tvOrderData = findViewById(R.id.tvOrderData);
        tvOrderData.getPaint().setFakeBoldText(true);
        useInfoAdapter = new OrderUseInfoAdapter(this);
        dataAdapter = new OrderDataAdapter(this);
        rvUseInfo.setAdapter(useInfoAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvUseInfo);
        rvOrderData.setAdapter(dataAdapter);
        ViewUtils.setupLinearLayoutManager(1, false, rvOrderData);
        // Adds a 10dp top offset to every order-data row except the first, so the gap appears only
        // between rows and not above the list.
        rvOrderData.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                                 RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = AppUtils.dpToPx(OrderDetailActivity.this, 10.0F);
                }
            }
        });
        // serviceItem values 0 to 5 each pick a title string; any other value leaves whatever text
        // the layout sets.
        if (orderModel.serviceItem == 0) {
            tvOrderName.setText(R.string.guard_service);
        } else if (orderModel.serviceItem == 1) {
            tvOrderName.setText(R.string.service_interpret);
        } else if (orderModel.serviceItem == 2) {
            tvOrderName.setText(R.string.service_renew);
        } else if (orderModel.serviceItem == 3) {
            tvOrderName.setText(R.string.service_material);
        } else if (orderModel.serviceItem == 4) {
            tvOrderName.setText(R.string.guard_medical_cummerbund);
        } else if (orderModel.serviceItem == 5) {
            tvOrderName.setText(R.string.guard_medical_combo);
        }
    }
    
    /**
     * 启动本Activity的方法
     *
     * @param activity 上下文
     * @param model the model
     * @param requestCode the request code
     */
    public static void launch(Activity activity, Measurement model, int requestCode) {
        // The model is stored under the same key onCreate reads; with requestCode the caller
        // receives RESULT_OK after a confirmed payment.
        Intent intent = new Intent();
        intent.putExtra("intent_order_model", model);
        launch(activity, intent, OrderDetailActivity.class, requestCode);
    }
    
    /**
     * Rebuilds all order views from orderModel and may run several times, once per detail
     * response; it returns early if the views are not bound yet.
     */
    private void refreshLayout() {
        if (tvOrderStatus == null) {
            return;
        }
        // startIndex 1, 0 and -1 choose the status text and icon; any other value leaves the
        // status views as they were.
        if (orderModel.startIndex == 1) {
            tvOrderStatus.setText(R.string.order_status_paid);
            tvOrderStatusDesc.setText(R.string.order_status_paid_des);
            ivOrderStatus.setBackgroundResource(R.mipmap.order_status_complete);
        } else if (orderModel.startIndex == 0) {
            tvOrderStatus.setText(R.string.order_status_unpaid);
            tvOrderStatusDesc.setText(R.string.order_status_unpay_des);
            ivOrderStatus.setBackgroundResource(R.mipmap.order_status_wait);
        } else if (orderModel.startIndex == -1) {
            // 状态为 -1 时按退款状态显示
            if (orderModel.refundStatus == 2) {
                tvOrderStatus.setText(R.string.order_status_refund);
                tvOrderStatusDesc.setText(R.string.order_status_refund_des);
                ivOrderStatus.setBackgroundResource(R.mipmap.order_status_complete);
            } else if (orderModel.refundStatus == 0) {
                tvOrderStatus.setText(R.string.order_status_unrefund);
                tvOrderStatusDesc.setText(R.string.order_status_unrefund_des);
                ivOrderStatus.setBackgroundResource(R.mipmap.order_status_wait);
            } else if (orderModel.refundStatus == 1) {
                tvOrderStatus.setText(getString(R.string.order_status_part_refund));
                tvOrderStatusDesc.setText(R.string.order_status_refund_des);
                ivOrderStatus.setBackgroundResource(R.mipmap.order_status_complete);
            }
        }
        tvBlueToothCode.setText(getString(R.string.bluetooth_code) + orderModel.bluetoothCode);
        tvHospital.setText(getString(R.string.hospital_info) + orderModel.hospitalName);
        List<NameValue> useInfoList = new ArrayList<>();
        // Reused for every row; the last one built in either branch is added after the if/else, so
        // the checked total or already-refunded row is always the final row.
        NameValue item = null;
        // Outside the refund view each order record adds rows by payItem; a record can match one
        // of payItem 0 or 1 and, separately, one of 2 to 4.
        if (orderModel.startIndex != -1) {
            List<SampleRecord> records = orderModel.orderDetails;
            for (int i = 0; i < records.size(); i++) {
                SampleRecord record = records.get(i);
                if (record.payItem == 0) {
                    // level 0 shows use time then rent; other levels show rent then days. Example:
                    // level 0, not full pregnancy, amount 30, money 199 gives "30天" and then
                    // "￥199.0", since money is a float.
                    if (orderModel.level == 0) {
                        item = new NameValue();
                        item.name = getString(R.string.use_time);
                        if (orderModel.fullPregnant) {
                            item.value = getString(R.string.full_pregnant);
                        } else {
                            item.value = TextBuilder.appendAndBuild(new StringBuilder(), record.amount, "天");
                        }
                        useInfoList.add(item);
                        item = new NameValue();
                        item.name = getString(R.string.rent_money);
                        item.value = TextBuilder.newStringBuilder("￥").append(record.money).toString();
                        useInfoList.add(item);
                    } else {
                        item = new NameValue();
                        item.name = getString(R.string.rent_money);
                        item.value = TextBuilder.newStringBuilder("￥").append(record.money).toString();
                        useInfoList.add(item);
                        item = new NameValue();
                        item.name = getString(R.string.days);
                        item.value = TextBuilder.appendAndBuild(new StringBuilder(), record.amount, "天");
                        useInfoList.add(item);
                    }
                } else if (record.payItem == 1) {
                    item = new NameValue();
                    item.name = getString(R.string.deposit_money);
                    item.value = TextBuilder.newStringBuilder("￥").append(record.money).toString();
                    useInfoList.add(item);
                }
                // For serviceItem 0 each extra is one row with the count in its name, for example
                // amount 3 gives the interpret name followed by "（3次)". Other service types split
                // it into a unit-price row and a count row.
                if (orderModel.serviceItem == 0) {
                    if (record.payItem == 2) {
                        item = new NameValue();
                        item.name = TextBuilder.appendAndBuild(new StringBuilder().append(
                            getString(R.string.interpret_service)).append("（"), record.amount, "次)");
                        item.value = TextBuilder.newStringBuilder("￥").append(record.money).toString();
                        useInfoList.add(item);
                    } else if (record.payItem == 3) {
                        item = new NameValue();
                        item.name = TextBuilder.appendAndBuild(new StringBuilder().append(
                            getString(R.string.coupling_agent)).append("（"), record.amount, "支)");
                        item.value = TextBuilder.newStringBuilder("￥").append(record.money).toString();
                        useInfoList.add(item);
                    } else if (record.payItem == 4) {
                        item = new NameValue();
                        item.name = TextBuilder.appendAndBuild(new StringBuilder().append(
                            getString(R.string.buy_cummerbund)).append("（"), record.amount, "包)");
                        item.value = TextBuilder.newStringBuilder("￥").append(record.money).toString();
                        useInfoList.add(item);
                    }
                } else {
                    // Other service types show the unit price and the count as two rows; unitPrice
                    // 20 and amount 3 give "20.0元/次" and "3次".
                    if (record.payItem == 2) {
                        item = new NameValue();
                        item.name = getString(R.string.interpret_service);
                        item.value = record.unitPrice + "元/次";
                        useInfoList.add(item);
                        item = new NameValue();
                        item.name = getString(R.string.count);
                        item.value = TextBuilder.appendAndBuild(new StringBuilder(), record.amount, "次");
                        useInfoList.add(item);
                    } else if (record.payItem == 3) {
                        item = new NameValue();
                        item.name = getString(R.string.material_unit_price);
                        item.value = record.unitPrice + "元";
                        useInfoList.add(item);
                        item = new NameValue();
                        item.name = getString(R.string.amount);
                        item.value = TextBuilder.appendAndBuild(new StringBuilder(), record.amount, "支");
                        useInfoList.add(item);
                    } else if (record.payItem == 4) {
                        item = new NameValue();
                        item.name = getString(R.string.cummerbund_unit_price);
                        item.value = record.unitPrice + "元";
                        useInfoList.add(item);
                        item = new NameValue();
                        item.name = getString(R.string.amount);
                        item.value = TextBuilder.appendAndBuild(new StringBuilder(), record.amount, "包");
                        useInfoList.add(item);
                    }
                }
            }
            // Total row for the whole order, marked checked; it is added to the list after the
            // branch.
            item = new NameValue();
            item.checked = true;
            item.name = getString(R.string.total);
            item.value = TextBuilder.newStringBuilder("￥").append(orderModel.totalMoney).toString();
        } else {
            // The refund view shows use time, amount to refund and amount already refunded;
            // useDays and refundedMoney come from the refund-info request.
            item = new NameValue();
            item.name = getString(R.string.use_time);
            if (orderModel.fullPregnant) {
                item.value = getString(R.string.full_pregnant);
            } else {
                item.value = TextBuilder.appendAndBuild(new StringBuilder(), orderModel.useDays, "天");
            }
            useInfoList.add(item);
            item = new NameValue();
            item.name = getString(R.string.should_refund);
            item.value = TextBuilder.newStringBuilder("￥").append(orderModel.refundMoney).toString();
            useInfoList.add(item);
            item = new NameValue();
            item.checked = true;
            item.name = getString(R.string.already_refund);
            item.value = TextBuilder.newStringBuilder("￥").append(orderModel.refundedMoney).toString();
        }
        useInfoList.add(item);
        // Replaces the adapter contents with the rows just built, so repeated refreshes do not add
        // duplicate rows.
        useInfoAdapter.reset(useInfoList);
        List<String> orderDataList = new ArrayList<>();
        // Each order-data line is optional: an empty string or a zero time leaves it out, and
        // times are formatted as "yyyy-MM-dd HH:mm".
        if (!AppUtils.isEmptyOrNull(orderModel.orderNo)) {
            orderDataList.add(getString(R.string.order_code) + orderModel.orderNo);
        }
        if (!AppUtils.isEmptyOrNull(orderModel.serviceCode)) {
            orderDataList.add(getString(R.string.service_code_) + orderModel.serviceCode);
        }
        if (orderModel.payTime != 0L) {
            orderDataList.add(getString(R.string.order_pay_time) + DateUtils.formatDateTime(
                orderModel.payTime, "yyyy-MM-dd HH:mm"));
        }
        if (orderModel.rebackTime != 0L) {
            orderDataList.add(getString(R.string.reback_time) + DateUtils.formatDateTime(
                orderModel.rebackTime, "yyyy-MM-dd HH:mm"));
        }
        if (orderModel.refundTime != 0L) {
            orderDataList.add(getString(R.string.refund_time) + DateUtils.formatDateTime(
                orderModel.refundTime, "yyyy-MM-dd HH:mm"));
        }
        // payMethod -1 leaves the line out; 0, 1 and 2 map to WeChat, Alipay and offline, and any
        // other value is shown as free.
        if (orderModel.payMethod != -1) {
            String payMethod;
            if (orderModel.payMethod == 0) {
                payMethod = getString(R.string.wechat_pay);
            } else if (orderModel.payMethod == 1) {
                payMethod = getString(R.string.alipay_pay);
            } else if (orderModel.payMethod == 2) {
                payMethod = getString(R.string.offline_pay);
            } else {
                payMethod = getString(R.string.free);
            }
            orderDataList.add(getString(R.string.pay_method_) + payMethod);
        }
        dataAdapter.reset(orderDataList);
        // The pay panel is shown only for unpaid orders; listeners are set again on each refresh
        // and replace the earlier ones.
        if (orderModel.startIndex == 0) {
            layoutPay.setVisibility(View.VISIBLE);
            rgPayMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                
                @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rbWechatPay) {
                        payMethod = 0;
                    } else {
                        payMethod = 1;
                    }
                }
            });
            // Checked after the listener is set, so that a change of selection runs the listener
            // and WeChat (payMethod 0) becomes the default choice.
            rgPayMethod.check(R.id.rbWechatPay);
            tvPay.setOnClickListener(new View.OnClickListener() {
                
                @Override public void onClick(View v) {
                    // The dialog opened here is dismissed by the request callbacks started below.
                    DialogUtils.showLoadingDialog(OrderDetailActivity.this, R.string.getting_order);
                    // level 0 starts a new service payment by service id; other levels pay a
                    // renewal of the existing order id.
                    if (orderModel.level == 0) {
                        requestPay();
                    } else {
                        requestRenew();
                    }
                }
            });
        } else {
            layoutPay.setVisibility(View.GONE);
        }
    }
    
    /**
     * 请求订单详情接口
     */
    private void requestOrderDetail() {
        // The refund view (-1) uses the refund-info endpoint, and every other status uses the
        // normal detail endpoint.
        if (orderModel.startIndex != -1) {
            ApiClient.send(ApiUrls.managerOrderDetailUrl, new MainLooperHandler() {
                
                @Override public void onFailure(Throwable error, String content) {
                    DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                        Toast.LENGTH_SHORT);
                }
                
                @Override public void onSuccess(String content) {
                    try {
                        JSONObject resp = new LenientJsonObject(content);
                        if (resp.optBoolean("success")) {
                            JSONObject data = resp.optJSONObject("data");
                            if (data != null) {
                                orderModel.bluetoothCode = data.optString("bluetooth_code");
                                orderModel.hospitalName = data.optString("hospital_name");
                                orderModel.hospitalInterpretChargeType = data.optInt("hospital_interpret_charge_type");
                                JSONArray array = data.optJSONArray("orderDetailList");
                                // orderDetails is replaced only when the response holds a list;
                                // without one the previous records stay, and null entries in the
                                // array are skipped.
                                if (array != null) {
                                    List<SampleRecord> recordList = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject detail = array.optJSONObject(i);
                                        if (detail != null) {
                                            SampleRecord model = new SampleRecord();
                                            model.payItem = detail.optInt("pay_item");
                                            model.amount = detail.optInt("amount");
                                            model.money = (float) detail.optDouble("money");
                                            model.orderDetailId = detail.optString("order_detail_id");
                                            model.payChannel = detail.optInt("pay_channel");
                                            model.unitPrice = (float) detail.optDouble("unit_price");
                                            recordList.add(model);
                                        }
                                    }
                                    orderModel.orderDetails = recordList;
                                }
                                JSONObject pkgInfo = data.optJSONObject("pkg_info");
                                if (pkgInfo != null) {
                                    // pkg_info sets fullPregnant only when the value is 1; when
                                    // pkg_info is missing the earlier value stays.
                                    orderModel.fullPregnant = pkgInfo.optInt("is_full_pregnant", 0) == 1;
                                }
                                // The layout is redrawn only when "data" is present; a success
                                // with no data leaves the screen unchanged.
                                refreshLayout();
                            }
                        } else {
                            // On an unsuccessful response a toast is shown only if the server sent
                            // a non-empty message.
                            if (!TextUtils.isEmpty(resp.optString("msg"))) {
                                DialogUtils.showToast(OrderDetailActivity.this, resp.optString(
                                    "msg"), Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (JSONException e) {
                        // A body that cannot be parsed as JSON gives the same timeout toast as a
                        // network failure.
                        DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                            Toast.LENGTH_SHORT);
                    }
                }
            }, new RequestParams(orderModel.orderId, true).toString(), true);
        } else {
            ApiClient.send(ApiUrls.managerRefundOrderInfoUrl, new MainLooperHandler() {
                
                @Override public void onFailure(Throwable error, String content) {
                    DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                        Toast.LENGTH_SHORT);
                }
                
                @Override public void onSuccess(String content) {
                    try {
                        JSONObject resp = new LenientJsonObject(content);
                        if (resp.optBoolean("success")) {
                            JSONObject data = resp.optJSONObject("data");
                            if (data != null) {
                                orderModel.bluetoothCode = data.optString("bluetooth_code");
                                orderModel.hospitalName = data.optString("hospital_name");
                                orderModel.useDays = data.optInt("use_days");
                                // Only these four fields are refreshed for the refund view; other
                                // refund values shown come from the launch model.
                                orderModel.refundedMoney = (float)data.optDouble("refunded_money");
                                refreshLayout();
                            }
                        } else {
                            if (!TextUtils.isEmpty(resp.optString("msg"))) {
                                DialogUtils.showToast(OrderDetailActivity.this, resp.optString(
                                    "msg"), Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (JSONException e) {
                        DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                            Toast.LENGTH_SHORT);
                    }
                }
            }, new RequestParams(orderModel.orderId, true).toString(), true);
        }
    }
    
    /**
     * 请求费用
     */
    private void requestPay() {
        // Sends the chosen pay method and the service id; the response holds WeChat parameters
        // under payment_param or an Alipay order string under body.
        ApiClient.send(ApiUrls.servicePayUrl, new MainLooperHandler() {
            
            @Override public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                    Toast.LENGTH_SHORT);
            }
            
            @Override public void onSuccess(String content) {
                try {
                    JSONObject resp = new LenientJsonObject(content);
                    if (resp.optBoolean("success")) {
                        JSONObject data = resp.optJSONObject("data");
                        if (data != null) {
                            if (payMethod == 0) {
                                wechatPay(data.optJSONObject("payment_param"));
                            } else {
                                alipay(data.optString("body"));
                            }
                            // Stored for checkPayStatus, which sends orderId once a payment result
                            // comes back.
                            orderNo = data.optString("order_no");
                            orderId = data.optString("order_id");
                        }
                    } else {
                        if (!TextUtils.isEmpty(resp.optString("msg"))) {
                            DialogUtils.showToast(OrderDetailActivity.this, resp.optString(
                                "msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                        Toast.LENGTH_SHORT);
                } finally {
                    // Dismisses the loading dialog on every response path, including a parse
                    // error.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("pay_method", payMethod),
            new HttpParam("service_id", orderModel.serviceId)}).toString(), true);
    }
    
    /**
     * 请求续租
     */
    private void requestRenew() {
        // Sends the chosen pay method and the current order id; unlike requestPay, the Alipay
        // order string is read from alipay_body.
        ApiClient.send(ApiUrls.serviceRenewPayUrl, new MainLooperHandler() {
            
            @Override public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                    Toast.LENGTH_SHORT);
            }
            
            @Override public void onSuccess(String content) {
                try {
                    JSONObject resp = new LenientJsonObject(content);
                    if (resp.optBoolean("success")) {
                        JSONObject data = resp.optJSONObject("data");
                        if (data != null) {
                            // Dismisses the dialog before the pay SDK opens; the finally block
                            // calls dismiss again on every path.
                            DialogUtils.cancelLoadingDialog();
                            if (payMethod == 0) {
                                wechatPay(data.optJSONObject("payment_param"));
                            } else {
                                alipay(data.optString("alipay_body"));
                            }
                            orderNo = data.optString("order_no");
                            orderId = data.optString("order_id");
                        }
                    } else {
                        if (!TextUtils.isEmpty(resp.optString("msg"))) {
                            DialogUtils.showToast(OrderDetailActivity.this, resp.optString(
                                "msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(OrderDetailActivity.this, R.string.time_out,
                        Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("pay_method", payMethod), new HttpParam(
            "order_id", orderModel.orderId)}).toString(), true);
    }
    
    /**
     * 微信支付
     *
     * @param payment_param 传入的参数
     */
    private void wechatPay(JSONObject payment_param) {
        // Copies the server's payment fields one to one into a PayReq and hands it to the WeChat
        // API; no result is read here, and in this class only PayReceiver reacts to a completed
        // payment.
        PayReq req = new PayReq();
        req.appId = payment_param.optString("appid");
        req.partnerId = payment_param.optString("partnerid");
        req.prepayId = payment_param.optString("prepayid");
        req.packageValue = payment_param.optString("package");
        req.nonceStr = payment_param.optString("noncestr");
        req.timeStamp = payment_param.optString("timestamp");
        req.sign = payment_param.optString("sign");
        msgApi.sendReq(req);
    }
    
    @Override public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK only after a confirmed payment.
        if (isPaid) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WeChat API is set up first, so wechatPay can use it. orderModel is read before
        // initView and requestOrderDetail, because both read it.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        orderModel = getIntent().getParcelableExtra("intent_order_model");
        initView();
        requestOrderDetail();
        initBroadcast();
    }
    
    @Override public void onDestroy() {
        // Unregisters the receiver registered in onCreate and drops any pending Alipay message, so
        // no callback reaches a destroyed activity.
        unregisterReceiver(payReceiver);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
}
