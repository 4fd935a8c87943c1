/*
 * Tests the blood-sugar shop screens against canned responses. BuyTestPaperActivity reads the
 * goods config, sends a test-paper order from the picker and the address fields, and asks the
 * server about payment only after a pay-result broadcast arrives. ServiceCenterFragment shows the
 * same config and opens the meter-rental screen, which totals lease and paper and sends a rent
 * order. No test here gets a successful payment, so the screens it checks stay open.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarTestBase;
import com.dornezo.yunyutong.user.widget.NumPicker;

import api.ApiUrls;

/** Buying test paper and renting a meter: the order goes out, the payment is never reported as made. */
@RunWith(RobolectricTestRunner.class)
public class BuyTestPaperActivityTest extends BloodSugarTestBase {

    @Before
    public void setUp() throws Exception {
        // One config serves both screens: paper at 25 each and a meter lease at 99.
        data.put(at(ApiUrls.constantGoodsConfigUrl), "{\"test_paper_goods_title\":\"血糖试纸50片\",\"test_paper_price\":\"25\","
                + "\"meter_goods_title\":\"掌上血糖仪\",\"meter_lease_price\":99,\"test_paper_sell_count\":120}");
        // Both order endpoints answer with the same order number G1 and the same payment
        // parameters.
        String order = "{\"order_no\":\"G1\",\"payment_param\":{\"appid\":\"wx-test\",\"prepayid\":\"p1\"}}";
        data.put(at(ApiUrls.sugarGoodsBugTestPaperUrl), order);
        data.put(at(ApiUrls.sugarGoodsRentMeterUrl), order);
    }

    @Test
    public void testPaperIsOrderedAndStaysUnpaid() throws Exception {
        Activity buy = open(BuyTestPaperActivity.class);
        assertEquals("血糖试纸50片", text(buy, R.id.tvPaperName));
        assertEquals("￥25", text(buy, R.id.tvMoney));

        ((NumPicker) buy.findViewById(R.id.pickNum)).input.setText("3");
        ((EditText) buy.findViewById(R.id.etName)).setText("小安");
        ((EditText) buy.findViewById(R.id.etMailAddress)).setText("人民路1号");
        // The 3 typed into the picker's input is what the order carries as test_paper_count.
        buy.findViewById(R.id.tvPay).performClick();
        await(() -> lastRequest(ApiUrls.sugarGoodsBugTestPaperUrl) != null);
        settle();

        JSONObject order = sent(ApiUrls.sugarGoodsBugTestPaperUrl);
        assertEquals("3", order.getString("test_paper_count"));
        assertEquals("13800000000", order.getString("mobile"));
        // pay_method 0 is sent without any choice made in the test, and the mobile was never typed
        // on this screen.
        assertEquals("0", order.getString("pay_method"));
        assertFalse(buy.isFinishing());
        // The payment check follows a pay-result broadcast, so without one its endpoint is never
        // called.
        assertNull("no pay check without a payment result", lastRequest(ApiUrls.wechatUserQueryByOrderNoUrl));
    }

    @Test
    public void aPaymentCallbackIsCheckedWithTheServerWhichSaysUnpaid() throws Exception {
        data.put(at(ApiUrls.wechatUserQueryByOrderNoUrl), "{\"success_pay\":false,\"fail_tips\":\"订单未支付\"}");
        Activity buy = open(BuyTestPaperActivity.class);
        // The order must exist before the broadcast, because the check is made with its order
        // number.
        buy.findViewById(R.id.tvPay).performClick();
        await(() -> lastRequest(ApiUrls.sugarGoodsBugTestPaperUrl) != null);
        settle();

        // A broadcast reporting success still triggers a server query for order G1; the server's
        // success_pay false wins, its fail_tips is toasted and the screen stays open.
        buy.sendBroadcast(new Intent(BuyTestPaperActivity.ACTION_PAY).putExtra(BuyTestPaperActivity.INTENT_PAY_RESULT, true));

        assertEquals("订单未支付", toast());
        assertEquals("G1", body(ApiUrls.wechatUserQueryByOrderNoUrl).getString("param"));
        assertFalse(buy.isFinishing());
    }

    @Test
    public void theServiceCentreRentsAMeterWithTestPaper() throws Exception {
        // The fragment is hosted in a plain FragmentActivity built without open, so the responses
        // are seeded by hand first.
        seed(data);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ServiceCenterFragment()).commitNow();
        settle();
        assertEquals("掌上血糖仪", text(host, R.id.tvMeterTitle));
        host.findViewById(R.id.tvBuyMeter).performClick();

        Activity rent = launch(nextStarted());
        assertEquals("掌上血糖仪", text(rent, R.id.tvMeterTitle));
        ((NumPicker) rent.findViewById(R.id.pickPaperNum)).input.setText("2");
        // The total is the lease plus the paper count times its price: 99 + 2 × 25 = 149, shown
        // with one decimal.
        assertEquals("￥149.0", text(rent, R.id.tvConfirmPayValue));
        rent.findViewById(R.id.tvPayNow).performClick();
        await(() -> lastRequest(ApiUrls.sugarGoodsRentMeterUrl) != null);

        assertEquals("2", sent(ApiUrls.sugarGoodsRentMeterUrl).getString("test_paper_count"));
        assertFalse(rent.isFinishing());
    }
}
