/*
 * Runs PayActivity with a hand-built cart and seeded order answers, checking which order request
 * each cart kind sends and when the activity finishes. pay() seeds, launches with an
 * intent_pay_model cart priced 399, and checks the shown amount. wechatAnswers plays back the
 * WeChat result broadcast. Only a true result leads to checkOrderPayStatus, whose answer decides
 * between finishing with RESULT_OK and, after repeated false answers, a failure toast.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import static com.dornezo.yunyutong.user.ui.guardservice.GuardServiceTests.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.InquiryCart;
import app.model.NameValue;
import com.dornezo.yunyutong.user.R;
import testsupport.AppState;

/**
 * Paying an order with WeChat Pay or Alipay. Without their apps the SDKs never report paid; only the order status the
 * server answers (seeded here by the test) confirms a payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest extends AppState {
    /**
     * WeChat order 8 with the payment fields its request needs; the renewal test reuses it with
     * the id changed to 77.
     */
    private static final String WECHAT_ORDER = "{\"order_id\":\"8\",\"order_no\":\"N8\",\"payment_param\":{\"appid\":\"wx0\","
            + "\"partnerid\":\"1\",\"prepayid\":\"p1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}";
    private final Map<String, String> data = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        logIn(USER);
    }

    /** The pay screen as the lease form (kind 0, remark = service id) or the renewal (kind 1, remark = order id) opens it. */
    private Activity pay(int kind, String remark) throws Exception {
        seed(data);
        // Kind 0 sends pay with service_id taken from remark, and kind 1 sends renewPay with
        // order_id taken from remark.
        InquiryCart cart = new InquiryCart(kind);
        cart.price = 399;
        cart.remark = remark;
        cart.items = new ArrayList<>(List.of(new NameValue("医院名称", "市妇幼胎心监护服务")));
        Activity a = launch(new Intent(app, PayActivity.class).putExtra("intent_pay_model", cart));
        assertTrue(texts(a.getWindow().getDecorView()).containsAll(List.of("市妇幼胎心监护服务", "￥399.0")));
        return a;
    }

    /** WeChat's answer as WXPayEntryActivity passes it on. */
    private void wechatAnswers(boolean ok) {
        // Limited to the app's package so it reaches the app's own receiver; settling lets any
        // status check run.
        app.sendBroadcast(new Intent(PayActivity.ACTION_PAY).putExtra(PayActivity.INTENT_PAY_RESULT, ok).setPackage(app.getPackageName()));
        settle();
    }

    @Test
    public void wechatPaymentIsConfirmedOnlyByTheServersOrderStatus() throws Exception {
        data.put(SERVICE + "pay.json", WECHAT_ORDER);
        data.put(SERVICE + "checkOrderPayStatus.json", "true");
        Activity a = pay(0, "12");
        a.findViewById(R.id.tvPay).performClick();
        settle();

        JSONObject order = sent("pay.do");
        // WeChat is the default method and is sent as pay_method 0.
        assertEquals("0", order.getString("pay_method"));
        assertEquals("12", order.getString("service_id"));
        assertFalse("no WeChat app answers here", a.isFinishing());
        // A false answer stops there and makes no status query.
        wechatAnswers(false);
        assertNull(lastRequest("checkOrderPayStatus.do"));

        wechatAnswers(true);
        // A true answer queries the status of order 8, and the seeded true finishes the screen
        // with RESULT_OK.
        assertEquals("8", body("checkOrderPayStatus.do").getString("param"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void alipayAnswersUnpaidAndTheScreenSaysSo() throws Exception {
        data.put(SERVICE + "pay.json", "{\"order_id\":\"8\",\"body\":\"app_id=2021000000&biz_content=%7B%7D&sign=s\"}");
        Activity a = pay(0, "12");
        ((RadioGroup) a.findViewById(R.id.rgPayMethod)).getChildAt(1).performClick();
        a.findViewById(R.id.tvPay).performClick();
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals("1", sent("pay.do").getString("pay_method"));
        assertFalse(toast().isEmpty());
        assertNull(lastRequest("checkOrderPayStatus.do"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aRenewalTheServerDoesNotConfirmIsReportedAfterFiveQueries() throws Exception {
        data.put(SERVICE + "renewPay.json", WECHAT_ORDER.replace("\"8\"", "\"77\""));
        // The server keeps answering false, so after five status queries the screen shows
        // check_order_fail and stays open.
        data.put(SERVICE + "checkOrderPayStatus.json", "false");
        Activity a = pay(1, "77");
        a.findViewById(R.id.tvPay).performClick();
        settle();
        assertEquals("77", sent("renewPay.do").getString("order_id"));

        wechatAnswers(true);
        await(() -> count("checkOrderPayStatus.do") == 5 && ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.check_order_fail), toast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void anOrderTheServerRefusesShowsItsMessage() throws Exception {
        // An envelope with success false and code 500 has its msg shown as a toast, and the screen
        // stays open.
        data.put(SERVICE + "pay.json", "{\"__envelope\":true,\"success\":false,\"code\":500,\"msg\":\"该服务已开通\"}");
        Activity a = pay(0, "12");
        a.findViewById(R.id.tvPay).performClick();
        settle();

        assertEquals("该服务已开通", toast());
        assertFalse(a.isFinishing());
    }
}
