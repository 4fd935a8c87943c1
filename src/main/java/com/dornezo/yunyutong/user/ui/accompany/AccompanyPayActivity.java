/*
 * Shows a checkout page for the accompany package passed in as a parcelable model, sends the order
 * to the server and hands the returned payment data to the WeChat or Alipay SDK. The radio group
 * writes payMethod, and the code reads it both when building the request and when the response
 * arrives. Alipay runs on a worker thread and posts its result map to mHandler on the main thread.
 * WeChat's sendReq returns no outcome, so this screen learns of success only from an ACTION_PAY
 * broadcast caught by PayReceiver. Either success sets RESULT_OK and leaves the screen; the
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayResult;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;


import util.DateUtils;
import util.SpanUtils;

import api.ApiUrls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccompanyPayActivity extends BaseActivity {

    /**
     * Action and extra key that PayReceiver checks; a sender must put true under INTENT_PAY_RESULT
     * for the screen to close with RESULT_OK.
     */
    public static final String ACTION_PAY = "com.dornezo.yunyutong.user.ACTION_PAY";
    public static final String INTENT_PAY_RESULT = "intent_pay_result";

    /**
     * Created and registered in onCreate; wechatPay sends its PayReq through it, so it must be set
     * before the pay button can be used.
     */
    private IWXAPI msgApi;

    /**
     * Built without a looper argument, so it uses the looper of the thread that creates the
     * activity, the main thread; the Alipay worker thread posts here so the UI is only touched on
     * that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ALI_PAY:
                    //支付宝支付结果
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    //判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        setResult(Activity.RESULT_OK);
                        // Leaves the screen after setting the result, so a caller that started it
                        // through launch() receives RESULT_OK.
                        onBackPressed();
                    } else {
                        // Any status other than 9000 keeps the screen open and shows the SDK's
                        // memo text.
                        DialogUtils.showToast(AccompanyPayActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT);
                    }
                    break;
                case MSG_SHOW_LOADING:
                    DialogUtils.showLoadingDialog(AccompanyPayActivity.this, R.string.checking_order, false, null);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Message codes for mHandler; the values only need to differ from each other.
     */
    private final int MESSAGE_ALI_PAY = 11, MSG_SHOW_LOADING = 12;

    /**
     * Inner and non-static so it can set this activity's result and close it; the private
     * constructor means only code in AccompanyPayActivity can create one.
     */
    public class PayReceiver extends BroadcastReceiver {
        private PayReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A false or missing INTENT_PAY_RESULT extra leaves the screen open and does nothing.
            if (intent.getAction().equals(ACTION_PAY)) {
                if (intent.getBooleanExtra(INTENT_PAY_RESULT, false)) {
                    AccompanyPayActivity.this.setResult(Activity.RESULT_OK);
                    onBackPressed();
                }
            }
        }
    }

    public PayReceiver payReceiver;

    private AccompanyModel mModel;
    /**
     * Kept in step with rgPayMethod; sent as pay_method and read again in the response to choose
     * between wechatPay and alipay.
     */
    private int payMethod = 0; // 0=微信支付 1=支付宝支付

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        // Must not be null, because initView and requestBuy use it without checks; launch() stores
        // it under this same key.
        mModel = getIntent().getParcelableExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL);

        initView();
        initBroadcast();
    }

    private void initView() {
        setContentView(R.layout.activity_accompany_pay);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // image
        SimpleDraweeView ivImage = findViewById(R.id.ivImage);
        // The thumbnail is decoded at 75 by 56.25 dp, a 4:3 box, rather than at the full source
        // size.
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mModel.getImageUrl()));
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(this, 75.0F), AppUtils.dpToPx(this, 56.25F)));
        ImageRequest request = requestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        ivImage.setController(controllerBuilder.build());

        // title
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);
        tvTitle.setText(mModel.getTitle());

        // price
        TextView tvPrice = findViewById(R.id.tvPrice);
        // Only the prefix character goes into the SpannableString styled by SpanUtils; the price
        // is appended afterwards, so the style covers the prefix alone.
        CharSequence rmb = "\uffe5";
        SpannableString sp = new SpannableString(rmb);
        SpanUtils.setTextStyle(sp, 0, this, 11, false, null);
        tvPrice.setText(sp);
        tvPrice.append("" + mModel.getCurPrice());

        // appoint time
        TextView tvAppointTime = findViewById(R.id.tvAppointTime);
        // Shows the treat date as yyyy/MM/dd, while requestBuy sends the same raw value as
        // treat_date.
        tvAppointTime.setText(DateUtils.formatDateTime(mModel.getTreatDate(), "yyyy/MM/dd"));

        // hospital name
        TextView tvHospitalName = findViewById(R.id.tvHospitalName);
        tvHospitalName.setText(mModel.getHospitalName());

        // total
        TextView tvTotalPrice = findViewById(R.id.tvTotalPrice);
        // Total, subtotal and confirm amounts all show the single current price; no quantity is
        // applied.
        tvTotalPrice.setText("\uffe5" + mModel.getCurPrice());

        // subtotal
        TextView tvSubtotalPrice = findViewById(R.id.tvSubtotalPrice);
        tvSubtotalPrice.setText("\uffe5" + mModel.getCurPrice());

        // confirm price
        TextView tvConfirmPrice = findViewById(R.id.tvConfirmPrice);
        tvConfirmPrice.setText("\uffe5" + mModel.getCurPrice());

        // pay method
        RadioGroup rgPayMethod = findViewById(R.id.rgPayMethod);
        // Any checked id other than rbWechatPay sets payMethod to 1 (Alipay).
        rgPayMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbWechatPay) {
                    payMethod = 0;
                } else {
                    payMethod = 1;
                }
            }
        });
        // Checking WeChat here fires the listener above, so payMethod starts at 0 whatever the
        // layout's default check is.
        rgPayMethod.check(R.id.rbWechatPay);

        TextView tvPay = findViewById(R.id.tvPay);
        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBuy();
            }
        });
    }

    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PAY);
        payReceiver = new PayReceiver();
        // API 33 adds the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED stops other
        // apps' broadcasts from reaching PayReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(payReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, intentFilter);
        }
    }

    /**
     * Puts the model under the key onCreate reads and starts this screen with requestCode, so the
     * caller gets the RESULT_OK set on payment success.
     */
    public static void launch(Activity activity, AccompanyModel model, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(AccompanyModel.INTENT_ACCOMPANY_MODEL, model);
        launch(activity, intent, AccompanyPayActivity.class, requestCode);
    }

    /**
     * Builds the order body from appoint_info (a nested JSON object), goods_id, the chosen
     * pay_method and a fixed pay_plat of 1, then shows a loading dialog that the callbacks close.
     */
    private void requestBuy() {
        List<HttpParam> params = new ArrayList<>();
        JSONObject appointInfo = new JSONObject();
        try {
            appointInfo.put("patient_name", mModel.getPatientName());
            appointInfo.put("patient_id_card", mModel.getPatientIDCard());
            appointInfo.put("patient_mobile", mModel.getPatientPhone());
            appointInfo.put("last_menstrual_date", mModel.getLastMenstruation());
            appointInfo.put("treat_date", mModel.getTreatDate());
            appointInfo.put("treat_time_type", mModel.getTreatTimeType());
            // message is left out of appoint_info when empty or null.
            if (!TextUtils.isEmpty(mModel.getMessage()))
                appointInfo.put("message", mModel.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.add(new HttpParam("appoint_info", appointInfo));
        params.add(new HttpParam("goods_id", mModel.getId()));
        params.add(new HttpParam("pay_method", Integer.valueOf(payMethod)));
        params.add(new HttpParam("pay_plat", Integer.valueOf(1)));
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.accompanyOrderBuyGoodsUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String response) {
                // Drops the response if the activity is already finishing.
                if (isFinishing())
                    return;
                try {
                    JSONObject object = new LenientJsonObject(response);
                    // For example, {"success":true,"data":{"payment_param":{...}}} goes to
                    // wechatPay when payMethod is 0, and data.alipay_body goes to alipay when it
                    // is 1; with no data object only the dialog is closed.
                    if (object.optBoolean("success")) {
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {
                            // payMethod is read when the response arrives, not when the request
                            // was sent.
                            if (payMethod == 0) {
                                JSONObject paymentParam = data.optJSONObject("payment_param");
                                wechatPay(paymentParam);
                            } else {
                                alipay(data.optString("alipay_body"));
                            }
                        }
                    } else {
                        // Shows the server's msg when present, otherwise the generic time-out
                        // string.
                        if (!TextUtils.isEmpty(object.optString("msg"))) {
                            DialogUtils.showToast(AccompanyPayActivity.this, object.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(AccompanyPayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(AccompanyPayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing())
                    return;
                DialogUtils.showToast(AccompanyPayActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(params).toString(), true);
    }

    /**
     * Copies the payment_param fields one to one into a WeChat PayReq and hands it to the WeChat
     * app.
     */
    private void wechatPay(JSONObject object) {
        PayReq request = new PayReq();
        request.appId = object.optString("appid");
        request.partnerId = object.optString("partnerid");
        request.prepayId = object.optString("prepayid");
        request.packageValue = object.optString("package");
        request.nonceStr = object.optString("noncestr");
        request.timeStamp = object.optString("timestamp");
        request.sign = object.optString("sign");
        msgApi.sendReq(request);
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread; the result map is
     * posted to mHandler and read on the main thread.
     */
    private void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(AccompanyPayActivity.this);
                //调用SDK支付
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

    @Override
    public void onDestroy() {
        // Pairs with initBroadcast in onCreate; clearing mHandler drops any Alipay result already
        // queued, so it is not handled after the activity is destroyed.
        unregisterReceiver(payReceiver);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
