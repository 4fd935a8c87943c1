/*
 * Lets the user order a blood glucose meter plus a chosen number of test-strip packs and pay
 * through WeChat Pay or Alipay. onCreate reads the meter price and per-pack strip price from the
 * launching Intent, builds the form and registers PayReceiver. Tapping pay runs requestBuy, whose
 * server response carries either WeChat payment parameters for wechatPay or an Alipay order string
 * for alipay, plus the order number kept in orderNo. The Alipay result returns through mHandler
 * and the WeChat result through an ACTION_PAY broadcast. A success from either starts
 * checkPayStatus, which queries the order and finishes with RESULT_OK once the server confirms
 * payment.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayResult;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NumPicker;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.UserInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：购买监测仪及试纸
 */
public class BuyMeterActivity extends BaseActivity {

    /**
     * Broadcast action PayReceiver listens for; the sender puts a boolean under INTENT_PAY_RESULT,
     * and only a true value leads to an order-status query.
     */
    public static final String ACTION_PAY = "com.dornezo.yunyutong.user.ACTION_PAY";
    public static final String INTENT_PAY_RESULT = "intent_pay_result";
    /**
     * Extra keys the launching screen fills: the two money keys are read as floats that default to
     * 0, and the image, title and description keys are read as strings.
     */
    public static String INTENT_METER_MONEY = "intent_meter_money";
    public static String INTENT_PAPER_MONEY = "intent_paper_money";
    public static String INTENT_METER_IMAGE = "intent_meter_image";
    public static String INTENT_METER_TITLE = "intent_meter_title";
    public static String INTENT_METER_DESC = "intent_meter_desc";

    private SimpleDraweeView ivMeter;
    private TextView tvMeterTitle;
    private TextView tvMeterDesc;
    private EditText etName;
    private EditText etContact;
    private EditText etMailAddress;
    private TextView tvPriceValue;
    private NumPicker pickPaperNum; //试纸份数
    private TextView tvPaperMoney;
    private TextView tvConfirmPayValue;
    private TextView tvPayNow; //马上支付
    private RadioGroup rgPayMethod;

    /**
     * Both prices are set once in onCreate and are the only inputs to the totals the picker
     * listener recomputes.
     */
    private float meterMoney; //监测仪费用
    private float paperMoney; //试纸单价

    /**
     * Set from the purchase response's order_no and sent by checkPayStatus as its query parameter;
     * it stays null until requestBuy gets a successful response.
     */
    private String orderNo;

    /**
     * 微信支付api
     */
    private IWXAPI msgApi;
    /**
     * Registered in initBroadcast and unregistered in onDestroy, so broadcasts are received only
     * while the activity exists.
     */
    public PayReceiver payReceiver;

    /**
     * Message code the Alipay worker thread posts to mHandler; messages with any other code are
     * ignored.
     */
    private static final int MESSAGE_ALI_PAY = 2011;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_ALI_PAY: {
                    // msg.obj is the map returned by payV2; PayResult wraps it to expose the
                    // status and memo.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //交易成功，查询订单状态
                        checkPayStatus(ApiUrls.alipayQueryByOrderNoUrl);
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        DialogUtils.showToast(BuyMeterActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付宝支付业务
     */
    private void alipay(final String orderInfo) {
        //orderInfo的获取必须来自服务端；//该参数须与服务端输入参数一致
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the user leaves the Alipay flow, which is why it runs on its
                // own thread and not on the main thread.
                PayTask alipay = new PayTask(BuyMeterActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = MESSAGE_ALI_PAY;
                msg.obj = result;
                // Hands the result back to the main thread, where mHandler continues the flow.
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 查询订单状态
     */
    private void checkPayStatus(String api) {
        // Every reply path closes this dialog: the finally block on success, or the first line of
        // onFailure.
        DialogUtils.showLoadingDialog(this, R.string.checking_order, false, null);
        ApiClient.send(api, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject dataJson = new LenientJsonObject(response);
                    // Three outcomes: success false shows the server msg; data with success_pay
                    // true shows success_tips, returns RESULT_OK and closes the screen; any other
                    // data shows fail_tips and leaves the screen open for another try. A missing
                    // data object shows nothing.
                    if (dataJson.optBoolean("success")) {
                        JSONObject data = dataJson.optJSONObject("data");
                        if (data != null) {
                            if (data.optBoolean("success_pay")) {
                                DialogUtils.showToast(BuyMeterActivity.this, data.optString("success_tips"), Toast.LENGTH_SHORT);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                DialogUtils.showToast(BuyMeterActivity.this, data.optString("fail_tips"), Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        DialogUtils.showToast(BuyMeterActivity.this, dataJson.optString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BuyMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BuyMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(orderNo, true).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prices come only from the Intent; a missing extra leaves 0, so the price and totals
        // would all read 0.
        meterMoney = getIntent().getFloatExtra(INTENT_METER_MONEY, 0);
        paperMoney = getIntent().getFloatExtra(INTENT_PAPER_MONEY, 0);
        // The WeChat API object is created and registered once here, before wechatPay can send a
        // PayReq through it.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        // initView must run after both prices are read, because it prints the meter price and
        // computes totals from them.
        initView();
        initBroadcast();
    }

    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PAY);
        payReceiver = new PayReceiver();
        registerReceiver(payReceiver, intentFilter);
    }

    public class PayReceiver extends BroadcastReceiver {

        private PayReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a true INTENT_PAY_RESULT queries the WeChat order; a false or missing extra is
            // silently ignored.
            if (intent.getAction().equals(ACTION_PAY)) {
                boolean payResult = intent.getBooleanExtra(INTENT_PAY_RESULT, false);
                if (payResult) {
                    //查询订单状态
                    checkPayStatus(ApiUrls.wechatUserQueryByOrderNoUrl);
                }
            }
        }
    }

    private void initView() {
        setContentView(R.layout.activity_buy_meter);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivMeter = findViewById(R.id.ivMeter);
        tvMeterTitle = findViewById(R.id.tvMeterTitle);
        tvMeterDesc = findViewById(R.id.tvMeterDesc);
        etName = findViewById(R.id.etName);
        etContact = findViewById(R.id.etContact);
        etMailAddress = findViewById(R.id.etMailAddress);
        tvPriceValue = findViewById(R.id.tvPriceValue);
        pickPaperNum = findViewById(R.id.pickPaperNum); //试纸份数
        tvPaperMoney = findViewById(R.id.tvPaperMoney);
        tvConfirmPayValue = findViewById(R.id.tvConfirmPayValue);
        tvPayNow = findViewById(R.id.tvPayNow); //马上支付
        rgPayMethod = findViewById(R.id.rgPayMethod);

        tvMeterTitle.getPaint().setFakeBoldText(true);
        ivMeter.setImageURI(getIntent().getStringExtra(INTENT_METER_IMAGE));
        tvMeterTitle.setText(getIntent().getStringExtra(INTENT_METER_TITLE));
        tvMeterDesc.setText(getIntent().getStringExtra(INTENT_METER_DESC));

        //初始化信息
        etName.setText(UserInfo.getInstance().avatar);
        // Contact is always pre-filled from UserInfo.sessionKey, while the address is set only
        // when province is non-empty, so an empty value keeps what the layout shows.
        etContact.setText(UserInfo.getInstance().sessionKey);
        if(!AppUtils.isEmptyOrNull(UserInfo.getInstance().province)){
            etMailAddress.setText(UserInfo.getInstance().province);
        }

        tvPriceValue.setText(AppUtils.roundFloat(meterMoney, 2) + "元");
        //购买份数改变监听
        pickPaperNum.setOnNumChangedListener(new NumPicker.OnNumChangeListener() {
            @Override
            public void onMax() {

            }

            @Override
            public void onChanged(int num) {
                // Example: paperMoney 30 and num 3 give 90 for the strips and a total of
                // meterMoney + 90, so 199 + 90 = 289 after the ￥ sign.
                tvPaperMoney.setText(AppUtils.roundFloat(paperMoney * num, 2) + "元");
                tvConfirmPayValue.setText("￥" + AppUtils.roundFloat(meterMoney + paperMoney * num, 2));
            }
        });

        // Starts at zero strip packs, so the initial order is the meter alone.
        pickPaperNum.setNum(0);
        // WeChat Pay is the default; requestBuy maps this button to pay_method 0 and any other
        // checked button to 1.
        rgPayMethod.check(R.id.rbWechatPay);

        findViewById(R.id.tvPayNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBuy();
            }
        });
    }

    /**
     * 购买请求
     */
    private void requestBuy() {
        // The form values are sent as typed, without local checks, and no price is sent; only the
        // count, pay method and delivery fields go to the server.
        ArrayList<HttpParam> httpParams = new ArrayList<>();
        httpParams.add(new HttpParam("address", etMailAddress.getText().toString()));
        httpParams.add(new HttpParam("mobile", etContact.getText().toString()));
        httpParams.add(new HttpParam("name", etName.getText().toString()));
        httpParams.add(new HttpParam("pay_method", rgPayMethod.getCheckedRadioButtonId() == R.id.rbWechatPay ? 0 : 1));
        httpParams.add(new HttpParam("test_paper_count", pickPaperNum.getNum()));

        DialogUtils.showLoadingDialog(this, R.string.getting_order);
        ApiClient.send(ApiUrls.sugarGoodsRentMeterUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new LenientJsonObject(response);
                    if (responseJson.optBoolean("success")) {
                        JSONObject data = responseJson.optJSONObject("data");
                        if (data != null) {
                            JSONObject paymentParam = data.optJSONObject("payment_param"); // 微信支付
                            // The presence of payment_param selects WeChat; otherwise the response
                            // is treated as Alipay and alipay_body is passed on, as an empty
                            // string if it is absent.
                            if (paymentParam != null) {
                                wechatPay(paymentParam);
                            } else {
                                alipay(data.optString("alipay_body"));
                            }
                            // Both payment results arrive later as main-thread callbacks, after
                            // this handler has returned, so orderNo is already set when
                            // checkPayStatus reads it.
                            orderNo = data.optString("order_no");
                        }
                    } else {
                        // The server msg is preferred; an empty msg falls back to the generic
                        // time_out text.
                        if (!TextUtils.isEmpty(responseJson.optString("msg"))) {
                            DialogUtils.showToast(BuyMeterActivity.this, responseJson.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BuyMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BuyMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(BuyMeterActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(httpParams).toString(), true);
    }

    /**
     * 微信支付
     */
    private void wechatPay(JSONObject paymentParam) {
        // Copies the server-signed fields one-to-one into the SDK request; the client does not
        // compute the signature, so every field must match what the server signed.
        PayReq payReq = new PayReq();
        payReq.appId = paymentParam.optString("appid");
        payReq.partnerId = paymentParam.optString("partnerid");
        payReq.prepayId = paymentParam.optString("prepayid");
        payReq.packageValue = paymentParam.optString("package");
        payReq.nonceStr = paymentParam.optString("noncestr");
        payReq.timeStamp = paymentParam.optString("timestamp");
        payReq.sign = paymentParam.optString("sign");
        // sendReq only launches WeChat; this activity learns the outcome through the ACTION_PAY
        // broadcast handled by PayReceiver.
        msgApi.sendReq(payReq);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with initBroadcast; clearing pending messages keeps a late Alipay result from
        // being handled after the activity is gone.
        unregisterReceiver(payReceiver);
        mHandler.removeCallbacksAndMessages(null);
    }
}
