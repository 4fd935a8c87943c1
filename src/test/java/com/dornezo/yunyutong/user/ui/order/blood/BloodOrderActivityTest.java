/*
 * Checks the blood-sugar goods order list against three seeded orders, in status 0, 2 and 3, whose
 * action button differs by status: pay, confirm receipt, delete. setUp seeds the records and a
 * repay answer, opens BloodOrderActivity and keeps the list on the first ViewPager page. row and
 * item scroll that list before reading a row, so its view holder exists. The tests check the
 * request each action sends, the query the unpaid tab sends, and the detail screen of the third
 * order.
 */
package com.dornezo.yunyutong.user.ui.order.blood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarTestBase;

import api.ApiUrls;
import testsupport.Screens;

/** The blood-sugar goods orders from the Mine tab: list, repay, confirm receipt, delete and detail. */
@RunWith(RobolectricTestRunner.class)
public class BloodOrderActivityTest extends BloodSugarTestBase {

    private Activity orders;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Order 3 carries the fields the detail test reads and has no express_no; the repay answer
        // gives payment parameters, but no payment app responds during the test.
        seed(Map.of("portal.example/web/wechat/blood/sugar/goods/records.json", "["
                        + "{\"id\":\"1\",\"order_status\":0,\"order_title\":\"试纸\",\"total_money\":25,\"pay_method\":0},"
                        + "{\"id\":\"2\",\"order_status\":2,\"order_title\":\"血糖仪\",\"total_money\":99,\"express_no\":\"SF100\"},"
                        + "{\"id\":\"3\",\"order_status\":3,\"order_title\":\"血糖仪和试纸\",\"total_money\":124.5,\"order_no\":\"BG3\","
                        + "\"name\":\"小安\",\"mobile\":\"13800000000\",\"address\":\"人民路1号\",\"create_time\":" + NOW + ","
                        + "\"blood_sugar_meter_title\":\"掌上血糖仪\",\"deposit_money\":99,\"test_paper_title\":\"试纸\",\"test_paper_money\":25.5}]",
                at(ApiUrls.sugarGoodsRepayOrderUrl), "{\"payment_param\":{\"appid\":\"wx-test\",\"prepayid\":\"p1\"}}"));
        orders = Screens.open(BloodOrderActivity.class);
        list = ((ViewPager) orders.findViewById(R.id.vpOrder)).getChildAt(0).findViewById(R.id.rvOrderList);
    }

    private TextView row(int position, int id) {
        return item(position).findViewById(id);
    }

    private View item(int position) {
        // A row outside the visible part has no view holder until it is scrolled to and laid out,
        // which settle waits for.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theOrdersAreListedAndEachActionReachesTheServer() throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(orders.getString(R.string.go_pay), row(0, R.id.tvAction).getText().toString());
        // The amount keeps its own decimals, so 124.5 shows as ￥124.5.
        assertEquals("￥124.5", row(2, R.id.tvMoney).getText().toString());

        row(0, R.id.tvAction).performClick();
        // The request runs off the main thread, so the test waits for it to be recorded.
        await(() -> lastRequest(ApiUrls.sugarGoodsRepayOrderUrl) != null);
        assertEquals("1", body(ApiUrls.sugarGoodsRepayOrderUrl).getString("param"));
        settle();
        // With no payment result the order stays unpaid.
        assertEquals("still unpaid", orders.getString(R.string.order_status_unpaid), row(0, R.id.tvStatus).getText().toString());

        row(1, R.id.tvAction).performClick();
        await(() -> lastRequest(ApiUrls.sugarGoodsReceiveUrl) != null);
        settle();
        assertEquals("2", body(ApiUrls.sugarGoodsReceiveUrl).getString("param"));
        // Confirming receipt of order 2 marks it completed and turns its action into delete.
        assertEquals(orders.getString(R.string.completed), row(1, R.id.tvStatus).getText().toString());
        assertEquals(orders.getString(R.string.delete_order), row(1, R.id.tvAction).getText().toString());

        row(2, R.id.tvAction).performClick();
        // Deleting order 3 removes its row, so the count drops from 3 to 2.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("3", body(ApiUrls.sugarGoodsDeleteOrderUrl).getString("param"));
    }

    @Test
    public void theUnpaidTabAsksForUnpaidOrders() throws Exception {
        orders.findViewById(R.id.rbOrderUnpaid).performClick();
        settle();

        // The unpaid tab is pager page 1, and it queries with query_status 0.
        assertEquals(1, ((ViewPager) orders.findViewById(R.id.vpOrder)).getCurrentItem());
        assertEquals("0", sent(ApiUrls.sugarGoodsRecordQueryUrl).getString("query_status"));
    }

    @Test
    public void anOrderOpensItsDetail() throws Exception {
        item(2).performClick();
        Activity detail = launch(nextStarted());

        assertEquals("掌上血糖仪", text(detail, R.id.tvMeterTitle));
        assertEquals("￥25.5", text(detail, R.id.tvPaperMoney));
        assertEquals("￥124.5", text(detail, R.id.tvActuallyMoney));
        assertTrue(text(detail, R.id.tvOrderNo).endsWith("BG3"));
        assertTrue(text(detail, R.id.tvUserInfo).endsWith("小安 13800000000"));
        // Order 3 has no express_no, so its express row is hidden.
        assertEquals("no express number, no row", View.GONE, detail.findViewById(R.id.tvExpressNo).getVisibility());
    }
}
