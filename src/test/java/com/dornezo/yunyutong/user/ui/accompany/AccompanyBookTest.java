/*
 * Drives buying an accompaniment on Robolectric, from the hospital's goods list to the pay screen.
 * Each test puts JSON answers into the inherited data map and then opens AccompanyActivity for
 * hospital 5. It taps the first goods row's scheduled button and follows the booking screen and
 * then the pay screen. The checks read both the views and the body recorded for each .do request.
 * The answers must be in data before open, because open seeds the map only when it launches.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;
import app.user.UserInfo;

/** Booking an accompaniment: patient, a day and slot from the hospital's schedule, then the pay screen (never paid). */
@RunWith(RobolectricTestRunner.class)
public class AccompanyBookTest extends AccompanyTestBase {

    /**
     * Adds a single goods on top of this month's schedule. The goods has hospital_id 5, matching
     * the id the screen is launched with. Its title and hospital name are what the booking and pay
     * screens are expected to show.
     */
    private void seedGoods() {
        seedSchedule();
        data.put(P + "accompany/goods/records.json", "[{\"id\":21,\"title\":\"产检陪诊\",\"current_price\":199,"
                + "\"original_price\":299,\"hospital_id\":5,\"hospital_name\":\"市妇幼\",\"image_url\":\"http://cdn.example/g.png\"}]");
    }

    /**
     * The pay answer carries payment parameters, so the order request goes out. Without the WeChat
     * app the pay screen still neither finishes nor reports RESULT_OK.
     */
    @Test
    public void bookingTakesTheScheduledSlotAndThePatientToThePayScreenWhichStaysUnpaid() throws Exception {
        seedGoods();
        // A buyGoods answer with payment parameters lets the pay screen get past the order request
        // to the payment step.
        data.put(P + "accompany/order/buyGoods.json", "{\"payment_param\":{\"appid\":\"wx0\",\"prepayid\":\"p1\"}}");
        // The intent comes from AccompanyActivity.launch with hospital id 5, which shows up again
        // as hospital_id in the schedule query.
        Activity home = open(launchedBy(AccompanyActivity.class, host -> AccompanyActivity.launch(host, 5)));
        ((RecyclerView) home.findViewById(R.id.rvGoods)).getChildAt(0).findViewById(R.id.tvScheduled).performClick();
        Activity book = open(started(AppointmentActivity.class));

        // The patient fields are filled in from the logged-in user, whose real_name the base class
        // sets to 林安.
        assertEquals("林安", ((EditText) book.findViewById(R.id.etPatientName)).getText().toString());
        assertEquals("13800000000", ((EditText) book.findViewById(R.id.etContactNum)).getText().toString());
        assertEquals("市妇幼", text(book, R.id.tvHospitalName));
        ((EditText) book.findViewById(R.id.etPatientIDCard)).setText("330102199001011234");
        // Day 20 is the only day seedSchedule gives status 1, so the slot checks below depend on
        // picking it.
        pickDay(book, 20);
        assertEquals("5", sent("queryScheduleInfo.do").getString("hospital_id"));

        // The expected text is the current month as yyyy-MM followed by -20, because seedSchedule
        // describes the month of the test run.
        String date = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date()) + "-20";
        assertEquals(date, text(book, R.id.tvAccompanyDate));
        // Status 1 on day 20 leaves only the afternoon, so the morning radio button is gone.
        assertEquals("only the afternoon is free that day", View.GONE, book.findViewById(R.id.rbMorning).getVisibility());
        click(book, R.id.tvCommit);
        // The typed ID card is expected in UserInfo's address field after the commit.
        assertEquals("the ID card is kept for the next booking", "330102199001011234", UserInfo.getInstance().address);

        Activity pay = open(started(AccompanyPayActivity.class));
        assertEquals("产检陪诊", text(pay, R.id.tvTitle));
        // The pay screen shows the same date with slashes in place of dashes.
        assertEquals(date.replace('-', '/'), text(pay, R.id.tvAppointTime));
        click(pay, R.id.tvPay);
        JSONObject order = sent("buyGoods.do");
        assertEquals("21", order.getString("goods_id"));
        assertEquals("0", order.getString("pay_method"));
        JSONObject appoint = order.getJSONObject("appoint_info");
        assertEquals("330102199001011234", appoint.getString("patient_id_card"));
        // treat_time_type 1 is the afternoon, the only slot left on day 20.
        assertEquals(1, appoint.getInt("treat_time_type"));
        // The payment never completes here, so the screen stays open and its result code is not
        // OK.
        assertFalse("without the WeChat app nothing is paid", pay.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    /**
     * This is the same path with no ID card typed, so commit must stop at the toast.
     */
    @Test
    public void bookingWithoutTheIdCardSaysSoAndGoesNoFurther() throws Exception {
        seedGoods();
        Activity home = open(launchedBy(AccompanyActivity.class, host -> AccompanyActivity.launch(host, 5)));
        ((RecyclerView) home.findViewById(R.id.rvGoods)).getChildAt(0).findViewById(R.id.tvScheduled).performClick();
        Activity book = open(started(AppointmentActivity.class));
        pickDay(book, 20);
        click(book, R.id.tvCommit);

        assertEquals("请输入身份证号", toast());
        // No pay screen or other activity follows the refused commit.
        assertNull(nextStarted());
    }
}
