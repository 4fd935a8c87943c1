/*
 * Lets the user buy test-strip packs and pay through WeChat Pay or Alipay. onCreate sets up the
 * form, fetches the product title, price and image from the goods-config endpoint in
 * requestGoodsInfo, and registers PayReceiver. Tapping pay runs pay(), whose response supplies
 * either WeChat parameters for wechatPay or an Alipay string for alipay, plus the order number
 * kept in orderNo. The Alipay result returns through mHandler and the WeChat result through an
 * ACTION_PAY broadcast. A success from either starts checkPayStatus, which queries the order and
 * finishes with RESULT_OK once the server confirms payment.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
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

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：购买试纸
 */
public class BuyTestPaperActivity extends BaseActivity {

    /**
     * Same action string and extra key as in BuyMeterActivity, so one ACTION_PAY broadcast reaches
     * the receiver of each of these activities that is registered at that moment.
     */
    public static final String ACTION_PAY = "com.dornezo.yunyutong.user.ACTION_PAY";
    public static final String INTENT_PAY_RESULT = "intent_pay_result";

    private SimpleDraweeView ivTestPaper;
    private TextView tvPaperName, tvMoney;
    private EditText etName, etContact, etMailAddress;
    private NumPicker pickerNum;
    private RadioGroup rgPayMethod;

    /**
     * Filled from the order_no of pay()'s response and sent by checkPayStatus; it stays null until
     * a purchase request succeeds.
     */
    private String orderNo;

    /**
     * 微信支付api
     */
    private IWXAPI msgApi;
    /**
     * Registered in initBroadcast and unregistered in onDestroy.
     */
    public PayReceiver payReceiver;

    /**
     * Compared only inside this activity's own handler, so it just has to be distinct among the
     * messages sent to mHandler.
     */
    private static final int MESSAGE_ALI_PAY = 11;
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
                        DialogUtils.showToast(BuyTestPaperActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT);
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
                // payV2 blocks until the user leaves the Alipay flow, which is why this runs on a
                // separate thread and not on the main thread.
                PayTask alipay = new PayTask(BuyTestPaperActivity.this);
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
                    // true shows success_tips, returns RESULT_OK and closes; any other data shows
                    // fail_tips and keeps the screen open. A missing data object shows nothing.
                    if (dataJson.optBoolean("success")) {
                        JSONObject data = dataJson.optJSONObject("data");
                        if (data != null) {
                            if (data.optBoolean("success_pay")) {
                                DialogUtils.showToast(BuyTestPaperActivity.this, data.optString("success_tips"), Toast.LENGTH_SHORT);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                DialogUtils.showToast(BuyTestPaperActivity.this, data.optString("fail_tips"), Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        DialogUtils.showToast(BuyTestPaperActivity.this, dataJson.optString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BuyTestPaperActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BuyTestPaperActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(orderNo, true).toString(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created and registered once, before any purchase, so wechatPay has an API object to send
        // through.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        // initView must come first: requestGoodsInfo's callback writes into the views it binds,
        // and pay() reads the form fields it finds.
        initView();
        // Product info loads asynchronously; until it arrives the title, price and image keep
        // their layout defaults, yet the pay button already works because pay() sends no price.
        requestGoodsInfo();
        initBroadcast();
    }

    @Override
    public void onDestroy() {
        // Receiver and pending messages are cleared before super.onDestroy, so no ACTION_PAY
        // broadcast or late Alipay result is handled afterwards.
        unregisterReceiver(payReceiver);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化广播
     */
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
        setContentView(R.layout.activity_buy_test_paper);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivTestPaper = findViewById(R.id.ivTestPaper);
        tvPaperName = findViewById(R.id.tvPaperName);
        tvMoney = findViewById(R.id.tvMoney);
        etName = findViewById(R.id.etName);
        etContact = findViewById(R.id.etContact);
        etMailAddress = findViewById(R.id.etMailAddress);
        pickerNum = findViewById(R.id.pickNum);
        rgPayMethod = findViewById(R.id.rgPayMethod);

        tvPaperName.getPaint().setFakeBoldText(true);
        // WeChat Pay is the default; pay() maps this button to pay_method 0 and any other checked
        // button to 1.
        rgPayMethod.check(R.id.rbWechatPay);
        UserInfo userInfo = UserInfo.getInstance();
        // Name and address are pre-filled only when their UserInfo values are non-empty, while
        // contact is always set from sessionKey.
        if (!AppUtils.isEmptyOrNull(userInfo.avatar)) {
            etName.setText(userInfo.avatar);
        }
        etContact.setText(userInfo.sessionKey);
        if (!AppUtils.isEmptyOrNull(userInfo.province)) {
            etMailAddress.setText(userInfo.province);
        }

        findViewById(R.id.tvPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    /**
     * 购买试纸
     */
    private void pay() {
        // The request carries no price; only the pay method, delivery fields and test_paper_count
        // read from the form when the button is tapped.
        DialogUtils.showLoadingDialog(this, R.string.getting_order);
        ApiClient.send(ApiUrls.sugarGoodsBugTestPaperUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new LenientJsonObject(response);
                    if (responseJson.optBoolean("success")) {
                        JSONObject data = responseJson.optJSONObject("data");
                        if (data != null) {
                            // The presence of payment_param selects WeChat; otherwise the response
                            // is treated as Alipay and alipay_body is passed on, as an empty
                            // string if absent.
                            JSONObject paymentParam = data.optJSONObject("payment_param"); // 微信支付
                            if (paymentParam != null) {
                                wechatPay(paymentParam);
                            } else {
                                alipay(data.optString("alipay_body"));
                            }
                            // Both payment results arrive later as main-thread callbacks, after
                            // this handler returns, so orderNo is already set when checkPayStatus
                            // reads it.
                            orderNo = data.optString("order_no");
                        }
                    } else {
                        // The server msg is preferred; an empty msg falls back to the generic
                        // time_out text.
                        if (!TextUtils.isEmpty(responseJson.optString("msg"))) {
                            DialogUtils.showToast(BuyTestPaperActivity.this, responseJson.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BuyTestPaperActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(BuyTestPaperActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(BuyTestPaperActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("pay_method", rgPayMethod.getCheckedRadioButtonId() == R.id.rbWechatPay ? 0 : 1),
                new HttpParam("address", etMailAddress.getText().toString()),
                new HttpParam("mobile", etContact.getText().toString()),
                new HttpParam("name", etName.getText().toString()),
                new HttpParam("test_paper_count", pickerNum.getNum())).toString(), true);
    }

    /**
     * 请求试纸商品信息
     */
    private void requestGoodsInfo() {
        ApiClient.send(ApiUrls.constantGoodsConfigUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // ivTestPaper is bound in initView, which runs before this request, so this
                    // early return only applies when the views were never bound.
                    if (ivTestPaper == null) {
                        return;
                    }
                    JSONObject dataJson = new LenientJsonObject(response);
                    if (dataJson.optBoolean("success")) {
                        JSONObject data = dataJson.optJSONObject("data");
                        if (data != null) {
                            tvPaperName.setText(data.optString("test_paper_goods_title"));
                            // The price string is shown exactly as the server sent it, after a ￥
                            // sign, with no rounding.
                            tvMoney.setText("￥" + data.optString("test_paper_price"));

                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                            // Passing the old controller lets Fresco reuse it rather than build a
                            // new one from scratch.
                            builder.setOldController(ivTestPaper.getController());
                            builder.setControllerListener(new ControllerListener<ImageInfo>() {
                                @Override
                                public void onSubmit(String s, Object o) {

                                }

                                @Override
                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                    // 固定高度，按图片宽高比计算宽度
                                    ViewGroup.LayoutParams layoutParams = ivTestPaper.getLayoutParams();
                                    // The 230dp height is only used to compute the width; the
                                    // view's own height is left as the layout defines it. Example:
                                    // if 230dp converts to 690 px, a 400×600 image gives
                                    // 690*400/600 = 460 px, multiplied before dividing so integer
                                    // truncation happens once.
                                    int height = AppUtils.dpToPx(BuyTestPaperActivity.this, 230);
                                    layoutParams.width = height * imageInfo.getWidth() / imageInfo.getHeight();
                                    ivTestPaper.setLayoutParams(layoutParams);
                                }

                                @Override
                                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                                }

                                @Override
                                public void onIntermediateImageFailed(String id, Throwable throwable) {

                                }

                                @Override
                                public void onFailure(String id, Throwable throwable) {

                                }

                                @Override
                                public void onRelease(String id) {

                                }
                            });
                            // Only the final image triggers the resize above; intermediate images,
                            // failures and release are ignored.
                            AbstractDraweeController dc = builder.setUri(Uri.parse(data.optString("test_paper_goods_image"))).build();
                            ivTestPaper.setController(dc);
                        }
                    }
                } catch (JSONException e) { //不作处理
                }
            }

            // A network failure is ignored and the screen keeps its layout defaults.
            @Override
            public void onFailure(Throwable error, String content) {

            }
        }, new RequestParams().toString(), true);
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
}
