/*
 * Checks the my-services list in GuardServiceActivity, and the detail screen a row opens, against
 * a seeded two-row list: service 12 open at 市妇幼 and service 9 with status 3 at 市一院. services()
 * seeds the map and opens the list, so a test must add its answers before calling it.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import testsupport.AppState;

/** Mine → guard service: my services, a service's detail, deleting a returned service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GuardServiceActivityTest extends AppState {
    private static final String SERVICE = GuardServiceTests.SERVICE;
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        logIn(USER);
        data.put(SERVICE + "queryServiceList.json", "{\"pages\":1,\"records\":["
                + "{\"service_id\":\"12\",\"hospital_name\":\"市妇幼\",\"service_status\":1,\"rent_days\":30,\"bluetooth_code\":\"BT01\",\"hospital_pay_method\":0},"
                + "{\"service_id\":\"9\",\"hospital_name\":\"市一院\",\"service_status\":3,\"rent_days\":60}]}");
    }

    private Activity services() throws Exception {
        seed(data);
        return open(GuardServiceActivity.class);
    }

    /**
     * Depends on the class's 1200dp screen height: findViewHolderForAdapterPosition returns null
     * for rows that are not laid out, so both rows have to fit on screen.
     */
    private static View row(Activity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.rvMyService)).findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void myServicesAreListedAndAReturnedOneCanBeDeleted() throws Exception {
        Activity a = services();
        RecyclerView list = a.findViewById(R.id.rvMyService);
        assertEquals(2, list.getAdapter().getItemCount());
        // Status 1 shows the to-be-returned label on row 0.
        assertTrue(texts(row(a, 0)).contains(a.getString(R.string.service_status_tobe_reback)));

        // The action on row 1's status-3 service asks for confirmation. Confirming sends id 9 to
        // userDeleteService and removes the row, leaving 1.
        row(a, 1).findViewById(R.id.tvAction).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        settle();

        assertEquals("9", body("userDeleteService.do").getString("param"));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aServiceShowsItsDetailAndOffersRenewal() throws Exception {
        // rest_days of −2 means the term ran out two days ago, so the detail shows the time-up
        // label together with 2天, the absolute value.
        data.put(SERVICE + "queryServiceDetail.json", "{\"service_code\":\"SC12\",\"rent_money\":300,\"deposit_money\":500,"
                + "\"rest_days\":-2,\"principal_tel\":\"0571-88888888\",\"bellyband_money\":0,\"interpret_pkg_money\":0}");
        Activity a = services();
        row(a, 0).performClick();
        Activity detail = launch(nextStarted());

        List<String> texts = texts(detail.getWindow().getDecorView());
        // Amounts are shown as floats, so 300 becomes ￥300.0, and the title joins hospital_name
        // with the service suffix.
        assertTrue(texts.toString(), texts.containsAll(List.of("订单编号：SC12", "市妇幼胎心监护服务", "30天", "￥300.0", "￥500.0",
                detail.getString(R.string.time_up_day), "2天", detail.getString(R.string.hospital_tel) + "0571-88888888")));
        assertEquals("12", body("queryServiceDetail.do").getString("param"));
        // An open service (status 1) offers renewal and hides the open-now button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvRenew).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tvOpenNow).getVisibility());
    }
}
