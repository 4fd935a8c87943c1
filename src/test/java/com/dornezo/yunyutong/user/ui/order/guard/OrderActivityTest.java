/*
 * Checks the guard-service order screens against records seeded under the order manager path:
 * order 5 unpaid and order 6 paid, both for service 12. setUp logs in and fills data. Each test
 * adds its own responses before orders seeds them and opens OrderActivity, so anything put in data
 * after that call is not served. card finds a row on the page the pager shows. The last test
 * follows an unpaid order into its detail, pays it, and checks that the list reloads once the
 * detail returns RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.order.guard;

import static com.dornezo.yunyutong.user.ui.guardservice.GuardServiceTests.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;
import testsupport.AppState;

/** Mine → guard orders: orders by pay status, refunds, an order's detail and paying an unpaid order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OrderActivityTest extends AppState {
    private static final String MANAGER = "api.example/monitor/user/app/fhm/order/manager/";
    /**
     * Maps paths to response bodies; tests add entries before calling orders, which seeds the
     * whole map.
     */
    private final Map<String, String> data = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        logIn(USER);
        // Order 5 is unpaid (pay_status 0) for 399, and order 6 is paid (pay_status 1) for 50.
        data.put(MANAGER + "records.json", "[{\"order_id\":\"5\",\"service_id\":\"12\",\"order_no\":\"NO5\",\"pay_status\":0,"
                + "\"order_type\":0,\"service_item\":0,\"total_money\":399},"
                + "{\"order_id\":\"6\",\"service_id\":\"12\",\"order_no\":\"NO6\",\"pay_status\":1,\"order_type\":1,\"service_item\":2,"
                + "\"total_money\":50,\"pay_method\":0}]");
    }

    private Activity orders() throws Exception {
        seed(data);
        return open(OrderActivity.class);
    }

    /** The card at a position on the page the pager shows. */
    private static View card(Activity a, int position) {
        ViewPager pager = a.findViewById(R.id.vpOrder);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager keeps neighbouring pages as children, so the shown page is found by its
            // position: its left edge equals the current index times the pager width, for example
            // index 1 at width 1080 starts at 1080.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                RecyclerView list = page.findViewById(R.id.rvOrderList);
                // Fails the test, rather than returning null, when the list has fewer rows than
                // the position asked for.
                assertTrue(list.getAdapter().getItemCount() > position);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        // Reached when no child sits at the current offset, for example before the pager has been
        // laid out.
        throw new AssertionError("no page shown");
    }

    private static String status(Activity detail) {
        return text(detail, R.id.tvOrderStatus);
    }

    @Test
    public void ordersAreListedAndTheUnpaidTabShowsOnlyUnpaidOnes() throws Exception {
        Activity a = orders();
        // Amounts show as decimals, so 399 reads ￥399.0.
        assertTrue(texts(card(a, 0)).containsAll(List.of("订单编号：NO5", "待支付", "￥399.0")));
        assertEquals(View.VISIBLE, card(a, 0).findViewById(R.id.tvPay).getVisibility());
        assertTrue(texts(card(a, 1)).containsAll(List.of("订单编号：NO6", "已支付", "￥50.0")));

        click(a, R.id.rbOrderUnpaid);

        assertEquals("0", sent("userOrderQueryPage.do").getString("pay_status"));
        // After the tab switch, card 0 is on the unpaid page, whose list holds the single unpaid
        // order.
        assertEquals(1, ((RecyclerView) card(a, 0).getParent()).getAdapter().getItemCount());
        assertTrue(texts(card(a, 0)).contains("订单编号：NO5"));
    }

    @Test
    public void aRefundIsListedAndItsDetailShowsTheRefundedMoney() throws Exception {
        // The card shows refund_status 2 as 已退款.
        data.put(MANAGER + "userQueryRefundOrderPage.json", "{\"pages\":1,\"records\":[{\"refund_order_id\":\"r1\","
                + "\"refund_order_no\":\"RF1\",\"refund_money\":200,\"refund_status\":2}]}");
        data.put(MANAGER + "userQueryRefundOrderInfo.json", "{\"hospital_name\":\"市妇幼\",\"use_days\":20,\"refunded_money\":200}");
        Activity a = orders();
        click(a, R.id.rbOrderRefund);
        assertTrue(texts(card(a, 0)).containsAll(List.of("订单编号：RF1", "已退款", "￥200.0")));

        card(a, 0).performClick();
        Activity detail = launch(nextStarted());

        // The detail asks for the refund by its refund_order_id.
        assertEquals("r1", body("userQueryRefundOrderInfo.do").getString("param"));
        assertEquals(detail.getString(R.string.order_status_refund), status(detail));
        // use_days 20 shows as 20天 and refunded_money as ￥200.0.
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("20天", "￥200.0")));
        // A refund has nothing to pay, so the pay section is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutPay).getVisibility());
    }

    @Test
    public void anUnpaidOrderIsPaidFromItsDetailOnceTheServerConfirmsIt() throws Exception {
        // Two detail lines, 30 days for 300 and a second item for 99, which add up to the order's
        // 399.
        data.put(MANAGER + "userOrderQueryDetail.json", "{\"hospital_name\":\"市妇幼\",\"bluetooth_code\":\"BT01\",\"orderDetailList\":["
                + "{\"pay_item\":0,\"amount\":30,\"money\":300},{\"pay_item\":1,\"money\":99}]}");
        data.put(SERVICE + "pay.json", "{\"order_id\":\"5\",\"order_no\":\"NO5\",\"payment_param\":{\"appid\":\"wx0\",\"prepayid\":\"p1\"}}");
        // The status check answers true, which is what turns the detail to paid after the
        // broadcast.
        data.put(SERVICE + "checkOrderPayStatus.json", "true");
        Activity a = orders();
        card(a, 0).performClick();
        Intent open = nextStarted();
        Activity detail = launch(open);
        assertEquals("5", body("userOrderQueryDetail.do").getString("param"));
        assertEquals(detail.getString(R.string.order_status_unpaid), status(detail));
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("30天", "￥300.0", "￥99.0", "￥399.0")));

        click(detail, R.id.tvPay);
        JSONObject order = sent("pay.do");
        assertEquals("12", order.getString("service_id"));
        assertEquals("0", order.getString("pay_method"));
        assertEquals("no WeChat app answers here", detail.getString(R.string.order_status_unpaid), status(detail));

        // WeChat's answer as WXPayEntryActivity passes it on; the order status the test seeded decides
        app.sendBroadcast(new Intent(PayActivity.ACTION_PAY).putExtra(PayActivity.INTENT_PAY_RESULT, true).setPackage(app.getPackageName()));
        settle();
        // On the broadcast the detail queries checkOrderPayStatus.do for order 5, and only after
        // that does it show paid.
        assertEquals("5", body("checkOrderPayStatus.do").getString("param"));
        assertEquals(detail.getString(R.string.order_status_paid), status(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.layoutPay).getVisibility());

        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // before holds the request count ahead of the result, so exactly one new request, the page
        // reload, must follow it.
        int before = requests().size();
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
        settle();
        assertEquals(before + 1, requests().size());
        assertTrue(requests().get(before).getString("path").endsWith("userOrderQueryPage.do"));
    }
}
