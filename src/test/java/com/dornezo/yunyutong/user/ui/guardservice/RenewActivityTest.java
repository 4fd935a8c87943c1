/*
 * Opens RenewActivity through its static launch with service 12 and checks the two ways to renew:
 * by days, priced per day and capped by the server, or by upgrading to a package. setUp seeds the
 * open service with end time END, a price of 5 per day and a 30-day maximum. renew() adds the
 * server's rent type and launches. It waits until a tab is checked and, when service info is
 * seeded, until the title shows the hospital, so later taps act on loaded data.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import static com.dornezo.yunyutong.user.ui.guardservice.GuardServiceTests.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.model.DetailRecord;
import app.model.InquiryCart;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.widget.NumPicker;
import testsupport.AppState;

/** Renewing the guard service by days, or upgrading it to a package, then paying. */
@RunWith(RobolectricTestRunner.class)
public class RenewActivityTest extends AppState {
    private static final String SERVICE = GuardServiceTests.SERVICE;
    private static final long END = 1704888000000L; // 2024-01-10 12:00 UTC
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        logIn(USER);
        data.put(SERVICE + "userOpenServiceInfo.json", "{\"service_id\":\"12\",\"hospital_name\":\"市妇幼\",\"rest_days\":10,"
                + "\"service_end_time\":" + END + ",\"per_day_rent_price\":5,\"max_renew_days\":30,\"surplus_count\":2}");
    }

    /** Opens the renewal screen as its callers do: fresh service info and a default tab (service detail 0, monitor tab 1). */
    private Activity renew(String rentType, int tab) throws Exception {
        // The rent-type answer is a JSON string: RENT fixes the by-days mode, and an empty string
        // leaves the choice to the caller's tab.
        data.put(SERVICE + "queryRenewRentType.json", "\"" + rentType + "\"");
        seed(data);
        DetailRecord service = new DetailRecord();
        // The service id is carried in title.
        service.title = "12";
        // 902 is the request code given to launch; the true flag and the tab are passed as given.
        Activity a = launch(launchedBy(RenewActivity.class, host -> RenewActivity.launch(host, service, true, tab, 902)));
        until(() -> ((RadioGroup) a.findViewById(R.id.rgRenewContent)).getCheckedRadioButtonId() != View.NO_ID);
        // This is skipped when a test removed the service info, because the title would then never
        // show the hospital.
        if (data.containsKey(SERVICE + "userOpenServiceInfo.json")) until(() -> text(a, R.id.tvTitle).startsWith("市妇幼"));
        return a;
    }

    @Test
    public void renewingByDaysMovesTheReturnDateAndOpensPayment() throws Exception {
        data.put(SERVICE + "applyRenew.json", "{\"renew_money\":25,\"order_id\":\"77\"}");
        // The user opens the renew tab after the service info came (in "RENT" mode it opens by itself, maybe before).
        Activity a = renew("", 0);
        click(a, R.id.rbUpGradleRenewCount);

        ((NumPicker) a.findViewById(R.id.pickServiceDays)).input.setText("5");
        // END plus 5 days is 1704888000000 + 5 × 86400000 = 1705320000000, formatted in the
        // default time zone to match the screen's text.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(END + 5 * 86400000L));
        assertEquals(a.getString(R.string.after_renew_date) + date, text(a, R.id.tvRenewDate));
        // Waits before the buy tap so that its launch is not dropped as too soon after the
        // screen's own launch.
        pause();
        click(a, R.id.tvBuyNow);

        // A by-days renewal sends renew_type 1, count 5 and service 12; the seeded 25 equals 5
        // days × 5 per day.
        JSONObject sent = sent("applyRenew.do");
        assertEquals("1", sent.getString("renew_type"));
        assertEquals("5", sent.getString("renew_count"));
        assertEquals("12", sent.getString("service_id"));
        // The renewal cart has quantity 1 and carries order id 77 as remark, the order PayActivity
        // then renews.
        InquiryCart cart = nextStarted().getParcelableExtra("intent_pay_model");
        assertEquals(1, cart.quantity);
        assertEquals("77", cart.remark);
        assertEquals(25f, cart.price, 0f);
    }

    @Test
    public void anUpgradeNeedsAChosenPackageAndAFreeOneFinishesWithoutPaying() throws Exception {
        data.put(SERVICE + "queryUpgradePkgList.json", "[{\"id\":3,\"name\":\"全孕期套餐\",\"days\":200,\"price\":0}]");
        data.put(SERVICE + "applyRenew.json", "{\"renew_money\":0,\"order_id\":\"78\"}");
        Activity a = renew("UPGRADE_PACKAGE", 0);
        click(a, R.id.rbUpGradleRenew);
        // Buying before a package is chosen only shows the buy_combo_choose toast.
        click(a, R.id.tvBuyNow);
        assertEquals(a.getString(R.string.buy_combo_choose), toast());
        assertNull(lastRequest("applyRenew.do"));

        ((RecyclerView) a.findViewById(R.id.layoutComboService)).findViewHolderForAdapterPosition(0).itemView.performClick();
        click(a, R.id.tvBuyNow);

        assertEquals("3", sent("applyRenew.do").getString("rent_pkg_id"));
        assertEquals("4", sent("applyRenew.do").getString("renew_type"));
        assertEquals(a.getString(R.string.buy_success), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theDayPickerStopsAtTheLongestRenewalTheServerAllows() throws Exception {
        // No renew mode named: the picker's tab is built when the user opens it, after the service info came.
        Activity a = renew("", 0);
        click(a, R.id.rbUpGradleRenewCount);
        NumPicker picker = a.findViewById(R.id.pickServiceDays);
        // 45 is above max_renew_days of 30, so the input is reset to 30.
        picker.input.setText("45");
        assertEquals("30", picker.input.getText().toString());

        long t = SystemClock.uptimeMillis();
        // A down event 2 px inside the right edge at mid-height, on a picker already at 30, leaves
        // the value at 30 and shows the limit toast naming 30.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.getWidth() - 2, picker.getHeight() / 2f, 0));
        settle();
        assertEquals(30, picker.getNum());
        assertEquals(a.getString(R.string.max_renew_days, 30), toast());
    }

    @Test
    public void theServersRenewModeOrElseTheCallersTabChoosesTheTab() throws Exception {
        // Without service info, renew() waits only for a checked tab.
        data.remove(SERVICE + "userOpenServiceInfo.json");
        // RENT hides the upgrade tab and checks the by-days tab.
        Activity rent = renew("RENT", 0);
        assertEquals(View.GONE, rent.findViewById(R.id.rbUpGradleRenew).getVisibility());
        assertTrue(((RadioButton) rent.findViewById(R.id.rbUpGradleRenewCount)).isChecked());

        // With no mode from the server, caller tab 1 selects the by-days tab.
        Activity a = renew("", 1);
        assertTrue(((RadioButton) a.findViewById(R.id.rbUpGradleRenewCount)).isChecked());
    }
}
