/*
 * Lets the user pay for an order described by the InquiryCart passed in the launch intent, using
 * either WeChat Pay or Alipay. Tapping the pay button posts an order request whose URL and
 * parameters depend on payModel.quantity (0 to 4). The server response supplies either WeChat
 * PayReq fields or an Alipay order string. Alipay results return from a worker thread through
 * mHandler, and WeChat results arrive as an ACTION_PAY broadcast to PayReceiver. On success,
 * quantities 3 and 4 finish with RESULT_OK at once, while the others poll a status URL up to five
 * times before returning RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryBuyModel;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.NameValue;
import app.model.InquiryCart;
import app.model.SettingsRecord;

import util.ThreadHelper;

import api.ApiUrls;

import util.TextBuilder;

public class PayActivity extends BaseActivity {

    /**
     * PayReceiver only reacts to this action, and it treats a missing INTENT_PAY_RESULT extra as
     * false.
     */
    public static final String ACTION_PAY = "com.dornezo.yunyutong.user.ACTION_PAY";

    public static final String INTENT_PAY_RESULT = "intent_pay_result";

    /**
     * These extras are put on the result intent only by the quantity 2 success branch of
     * checkPayStatus.
     */
    public static final String INTENT_BUY_SUCCESS_TIPS = "intent_buy_success_tips";
    public static final String INTENT_ORDER_ID = "intent_order_id";

    /**
     * Registered in onCreate through initBroadcast and unregistered in onDestroy, so it lives
     * exactly as long as the activity.
     */
    public PayReceiver payReceiver;

    private IWXAPI msgApi;

    private NoScrollRecyclerView rvData;
    private RadioGroup rgPayMethod;

    private TextView tvCostNum;

    /**
     * 支付 相关
     */
    private InquiryCart payModel;
    private PayDataAdapter payDataAdapter;
    /**
     * Set only by the rgPayMethod listener. It decides which SDK handles the order response and,
     * for quantities 3 and 4, is re-encoded before sending.
     */
    private int payMethod = 0; //0:微信;1:支付宝
    /**
     * Both order fields are filled from the order response. checkPayStatus sends orderNo for
     * quantities 2 and 3 and orderId for the others, so a status query is meaningful only after
     * requestPay succeeded.
     */
    private String orderNo;
    private String orderId;

    /**
     * 支付宝 相关
     */
    private final int MESSAGE_ALI_PAY = 11;
    private final int MSG_SHOW_LOADING = 12;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ALI_PAY: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Resets the retry budget so every confirmed payment gets the full five
                        // status queries, even after an earlier poll used some of them up.
                        checkCountDown = 5;
                        // The same quantity routing as in PayReceiver, except quantity 2 queries
                        // the Alipay-specific URL here.
                        if (payModel.quantity == 2) {
                            checkPayStatus(ApiUrls.alipayQueryByOrderNoUrl);
                        } else if (payModel.quantity == 3 || payModel.quantity == 4) {
                            setResult(RESULT_OK);
                            onBackPressed();
                        } else {
                            checkPayStatus(ApiUrls.serviceCheckOrderPayStatusUrl);
                        }
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        DialogUtils.showToast(PayActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT);
                    }
                }
                break;
                case MSG_SHOW_LOADING: {
                    DialogUtils.showLoadingDialog(PayActivity.this, R.string.checking_order, false, null);
                }
                break;
            }
        }
    };
    /**
     *  剩余的订单支付状态查询次数
     */
    private int checkCountDown = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        // Must be present, because initView reads its price and items immediately afterwards.
        // launch() is the method that puts it under this key.
        payModel = (InquiryCart) getIntent().getParcelableExtra("intent_pay_model");

        initView();
        // Registered after initView so that no broadcast can reach the receiver before payModel
        // and the views are set up.
        initBroadcast();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(payReceiver);
        // Drops a pending Alipay result or loading message so that none is handled after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initView() {
        setContentView(R.layout.activity_pay);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rvData = (NoScrollRecyclerView) findViewById(R.id.rvData);

        findViewById(R.id.tvPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed by requestPay's callbacks, in onFailure or in the finally
                // block of onSuccess.
                DialogUtils.showLoadingDialog(PayActivity.this, R.string.getting_order);
                //请求支付
                requestPay();
            }
        });

        tvCostNum = (TextView) findViewById(R.id.tvCostNum);
        rgPayMethod = (RadioGroup) findViewById(R.id.rgPayMethod);
        // Prefixes the fullwidth yuan sign to the price as rounded to two decimals by
        // AppUtils.roundFloat.
        tvCostNum.setText(TextBuilder.newStringBuilder("\uffe5")
                .append(AppUtils.roundFloat(payModel.price, 2))
                .toString());
        tvCostNum.getPaint().setFakeBoldText(true);

        rgPayMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //支付方式 0:微信;1:支付宝
                if (checkedId == R.id.rbWechatPay) {
                    payMethod = 0;
                } else {
                    payMethod = 1;
                }
            }
        });
        // Checking the button in code fires the listener above, so payMethod starts at 0 to match
        // the default WeChat selection.
        rgPayMethod.check(R.id.rbWechatPay);

        payDataAdapter = new PayDataAdapter();
        rvData.setAdapter(payDataAdapter);
        rvData.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Each item is shown as a name/value row, and PayDataAdapter casts every item to
        // NameValue.
        payDataAdapter.addAll(payModel.items);
    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAY);
        payReceiver = new PayReceiver();
        // From Android 13 the flag form of registration is used. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, filter);
        }
    }

    /**
     * The caller gets RESULT_OK under requestCode when payment is confirmed. For quantity 2 the
     * result also carries the order id and success tips.
     */
    public static void launch(Activity activity, InquiryCart payModel, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_pay_model", payModel);
        BaseActivity.launch(activity, intent, PayActivity.class, requestCode);
    }

    /**
     * 请求支付
     */
    private void requestPay() {
        List<HttpParam> params = new ArrayList<>();
        // For a quantity outside 0 to 4, url stays empty and only pay_method is sent.
        String url = "";
        //支付方式 0:微信;1:支付宝
        params.add(new HttpParam("pay_method", payMethod));

        // Meaning of each quantity: 0 buys a service (remark is the service id), 1 renews an order
        // (remark is the order id), 2 orders from SettingsRecord, 3 creates an inquiry, and 4 buys
        // a monthly package (remark is the package id).
        if (payModel.quantity == 0) { //服务订单购买接口
            url = ApiUrls.servicePayUrl;
            params.add(new HttpParam("service_id", payModel.remark));
        } else if (payModel.quantity == 1) { //服务订单续费接口
            url = ApiUrls.serviceRenewPayUrl;
            params.add(new HttpParam("order_id", payModel.remark));
        } else if (payModel.quantity == 2) {
            url = ApiUrls.specialDiseaseOrderBuyBloodSugarUrl;
            SettingsRecord settingsRecord = payModel.provider;
            params.add(new HttpParam("buy_meter", settingsRecord.buyMeter));
            params.add(new HttpParam("buy_test_paper", settingsRecord.buyTestPaper));
            params.add(new HttpParam("doctor_id", settingsRecord.doctorId));
            params.add(new HttpParam("pay_method", payMethod));
            params.add(new HttpParam("pkg_id", settingsRecord.pkgId));
            params.add(new HttpParam("receive_type", settingsRecord.receiveType));
            // The receiver's address, mobile number and name are sent only when receiveType is 1.
            if (settingsRecord.receiveType == 1) {
                params.add(new HttpParam("receive_address", settingsRecord.receiveAddress));
                params.add(new HttpParam("receive_mobile", settingsRecord.receiveMobile));
                params.add(new HttpParam("receive_name", settingsRecord.receiveName));
            }
        } else if (payModel.quantity == 3) {//图文问诊购买接口
            url = ApiUrls.inquiryCreateUrl;
            InquiryBuyModel buyModel = payModel.buyModel;
            params.add(new HttpParam("content", buyModel.getContent()));
            params.add(new HttpParam("doctor_id", buyModel.getDoctorId()));
            params.add(new HttpParam("inquiry_type", buyModel.getInquiryType()));
            params.add(new HttpParam("mobile_no", buyModel.getPhone()));
            params.add(new HttpParam("pay_plat", 1));
            params.add(new HttpParam("images", buyModel.getListImage()));
            // The inquiry endpoints encode the method as 2 for WeChat and 3 for Alipay, instead of
            // the 0 or 1 used by the other endpoints.
            params.add(new HttpParam("pay_method", payMethod == 0 ? 2 : 3));
        } else if (payModel.quantity == 4) {
            url = ApiUrls.inquiryBuyMonthUrl;
            InquiryBuyModel buyModel = payModel.buyModel;
            params.add(new HttpParam("doctor_id", buyModel.getDoctorId()));
            params.add(new HttpParam("pay_method", payMethod == 0 ? 2 : 3));
            params.add(new HttpParam("pkg_id", payModel.remark));
            params.add(new HttpParam("pay_plat", 1));
        }
        ApiClient.send(url, new HttpCallback() {

            @Override
            public void onFailure(Throwable throwable, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    LenientJsonObject object = new LenientJsonObject(s);
                    // When success is false, the server's msg is shown if it is non-empty, and the
                    // generic time-out text otherwise.
                    if (!object.optBoolean("success")) {
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(PayActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    } else {
                        JSONObject dataObject = object.optJSONObject("data");
                        if (dataObject != null) {
                            // WeChat reads the payment_param object. Alipay reads a string stored
                            // under body for quantity 0 and under alipay_body for every other
                            // quantity.
                            if (payMethod == 0) {
                                //微信支付
                                wechatPay(dataObject.optJSONObject("payment_param"));
                            } else {
                                //支付宝支付
                                if (payModel.quantity == 0) { //服务订单购买接口
                                    alipay(dataObject.optString("body"));
                                } else {
                                    alipay(dataObject.optString("alipay_body"));
                                }
                            }
                            //保存订单号
                            orderNo = dataObject.optString("order_no");
                            orderId = dataObject.optString("order_id");
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Runs on every path, including after a failure toast or a JSONException, so
                    // the loading dialog started by the click never stays open.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(params).toString(), true);
    }

    /**
     * 微信
     */
    private void wechatPay(JSONObject object) {
        // Copies the server-signed fields into PayReq under their lowercase JSON keys. This
        // activity learns the outcome only through the ACTION_PAY broadcast handled by
        // PayReceiver.
        PayReq req = new PayReq();
        req.appId = object.optString("appid");
        req.partnerId = object.optString("partnerid");
        req.prepayId = object.optString("prepayid");
        req.packageValue = object.optString("package");
        req.nonceStr = object.optString("noncestr");
        req.timeStamp = object.optString("timestamp");
        req.sign = object.optString("sign");
        msgApi.sendReq(req);
    }

    /**
     * 支付宝
     */
    private void alipay(final String orderInfo) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its true argument
        // asks the SDK to show its own loading UI.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = MESSAGE_ALI_PAY;
                msg.obj = result;
                // Hands the result map back to mHandler, which casts msg.obj to Map<String,
                // String> for PayResult.
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Retries run on a ThreadHelper background thread that sleeps 1000 ms and then calls this
     * method again. For that reason the loading dialog is requested through mHandler rather than
     * shown directly. Example: after five failed answers the budget reaches 0, the dialog closes
     * and a toast appears.
     */
    private void checkPayStatus(final String url) {
        checkCountDown--;
        mHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        ApiClient.send(url, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable, String s) {
                // A network failure also consumes one query from the budget, and the query is
                // retried until the budget is spent.
                if (checkCountDown <= 0) {
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showToast(PayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } else {
                    //重新请求
                    ThreadHelper.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                checkPayStatus(url);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(String s) {
                // 已确认支付成功时不再重新请求
                boolean paid = false;
                try {
                    LenientJsonObject object = new LenientJsonObject(s);
                    if (!object.optBoolean("success")) {
                        // Failed intermediate attempts stay silent, and only the attempt that
                        // exhausts the budget shows the server message.
                        if (checkCountDown <= 0) {
                            DialogUtils.showToast(PayActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // For quantity 2, data is an object with success_pay, success_tips and
                        // fail_tips. For other quantities, data is a plain boolean.
                        if (payModel.quantity == 2) {
                            JSONObject dataObject = object.optJSONObject("data");
                            if (dataObject != null) {
                                if (dataObject.optBoolean("success_pay")) {
                                    paid = true;
                                    Intent intent = new Intent();
                                    intent.putExtra(INTENT_ORDER_ID, orderId);
                                    intent.putExtra(INTENT_BUY_SUCCESS_TIPS, dataObject.optString("success_tips"));
                                    setResult(RESULT_OK, intent);
                                    onBackPressed();
                                } else if (checkCountDown <= 0) {
                                    DialogUtils.showToast(PayActivity.this, dataObject.optString("fail_tips"), Toast.LENGTH_SHORT);
                                }
                            }
                        } else {//检查订单支付接口
                            if (object.optBoolean("data")) {//购买成功
                                paid = true;
                                DialogUtils.cancelLoadingDialog();
                                setResult(RESULT_OK);
                                onBackPressed();
                            } else if (checkCountDown <= 0) {
                                DialogUtils.showToast(PayActivity.this, R.string.check_order_fail, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (checkCountDown <= 0) {
                        DialogUtils.showToast(PayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } finally {
                    // Ends polling when payment is confirmed or the budget reaches 0, and
                    // otherwise schedules the next query one second later.
                    if (paid || checkCountDown <= 0) {
                        DialogUtils.cancelLoadingDialog();
                    } else {
                        //重新请求
                        ThreadHelper.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    checkPayStatus(url);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }, new RequestParams(payModel.quantity == 2 || payModel.quantity == 3 ?
                orderNo : orderId, true).toString(), true);
    }

    /**
     * An inner class, so it reads and writes the activity's payModel and checkCountDown directly.
     * Its private constructor is used only by initBroadcast.
     */
    public class PayReceiver extends BroadcastReceiver {

        private PayReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_PAY)) {
                // A false or missing result is ignored without any message, unlike the Alipay
                // path, which shows the memo.
                boolean success = intent.getBooleanExtra(INTENT_PAY_RESULT, false);
                if (success) {
                    // Resets the budget and then routes exactly as the Alipay handler does, but
                    // with the WeChat query URL for quantity 2.
                    checkCountDown = 5;
                    if (payModel.quantity == 2) {
                        checkPayStatus(ApiUrls.wechatUserQueryByOrderNoUrl);
                    } else if (payModel.quantity == 3 || payModel.quantity == 4) {
                        PayActivity.this.setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        checkPayStatus(ApiUrls.serviceCheckOrderPayStatusUrl);
                    }
                }
            }
        }
    }

    /**
     * Holds the name and value text views of one item_pay_data row.
     */
    public class PayDataHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvValue;

        public PayDataHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvValue = (TextView) itemView.findViewById(R.id.tvValue);
        }
    }

    /**
     * The rows come from payModel.items, added once in initView.
     */
    public class PayDataAdapter extends BaseAdapter<PayDataHolder> {

        private PayDataAdapter() {
        }

        @Override
        public PayDataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PayDataHolder(LayoutInflater.from(PayActivity.this).inflate(R.layout.item_pay_data, parent, false));
        }

        @Override
        public void onBindViewHolder(PayDataHolder holder, int position) {
            // getItem returns the stored item, which must be a NameValue or the cast fails.
            NameValue nameValue = (NameValue) getItem(position);
            holder.tvName.setText(nameValue.name);
            holder.tvValue.setText(nameValue.value);
        }
    }
}
