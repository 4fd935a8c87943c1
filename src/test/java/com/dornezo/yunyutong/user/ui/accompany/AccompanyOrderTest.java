/*
 * Exercises the accompany order list and where each card leads, with every test run on a screen
 * 2400dp tall. seedOrders gives three orders with query_status 0, 1 and 2, each with appoints
 * built by appoint. page picks a tab's RecyclerView out of the ViewPager, and card finds a row by
 * its visible title. The tests open a processing order's detail and its chat, and review a
 * finished order. After the review they check that the list is requested again once the result is
 * handed back. They also book the next visit of a paid order through appointNext, with no pay
 * screen.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import com.dornezo.yunyutong.user.R;

/** Accompany orders: by status, one order's detail and its chat with the companion, review, next booking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class AccompanyOrderTest extends AccompanyTestBase {

    /** One visit of 林安 with a companion; type 0 morning, 1 afternoon. */
    private static String appoint(String companion, int type) {
        // companion goes into name and type into treat_time_type. The other fields are the same
        // for every call, so an appoint differs only in its companion and slot.
        return "{\"treat_date\":1767225600000,\"treat_time_type\":" + type + ",\"patient_name\":\"林安\","
                + "\"patient_mobile\":\"13800000000\",\"last_menstrual_date\":1760000000000,\"patient_id_card\":\"330102199001011234\",\"name\":\"" + companion + "\",\"mobile_no\":\"13900000001\"}";
    }

    /**
     * Order 302 can be booked 3 times with 2 left, which the list shows as 已用1次，剩余2次 (3 − 2 = 1
     * used). It has two appoints, and its current one is 张护士 in the afternoon. Order 303 has one
     * appoint. Order 301's current appoint has an empty companion.
     */
    private void seedOrders() {
        data.put(P + "accompany/order/records.json", "["
                + "{\"id\":301,\"query_status\":0,\"order_status\":0,\"button_status\":0,\"goods_title\":\"产检陪诊\","
                + "\"current_price\":199,\"hospital_name\":\"市妇幼\",\"goods_image\":\"http://cdn.example/g.png\","
                + "\"current_appoint_id\":\"901\",\"current_appoint\":" + appoint("", 0) + "},"
                + "{\"id\":302,\"query_status\":1,\"order_status\":2,\"button_status\":1,\"goods_title\":\"全程陪护\","
                + "\"current_price\":599,\"hospital_name\":\"市妇幼\",\"hospital_id\":5,\"goods_image\":\"http://cdn.example/h.png\","
                + "\"can_appoint_count\":3,\"rest_appoint_count\":2,\"order_no\":\"A302\",\"current_appoint_id\":\"902\","
                + "\"current_appoint\":" + appoint("张护士", 1) + ",\"appoints\":[" + appoint("王护士", 0)
                + "," + appoint("张护士", 1) + "]},"
                + "{\"id\":303,\"query_status\":2,\"order_status\":3,\"button_status\":2,\"goods_title\":\"分娩陪护\","
                + "\"current_price\":999,\"hospital_name\":\"市妇幼\",\"goods_image\":\"http://cdn.example/k.png\","
                + "\"current_appoint_id\":\"903\",\"current_appoint\":" + appoint("李护士", 0) + ",\"appoints\":["
                + appoint("李护士", 0) + "]}]");
    }

    /**
     * Relies on the ViewPager's child at a given index being the page of the tab with that index.
     */
    private static RecyclerView page(Activity list, int index) {
        return ((ViewPager) list.findViewById(R.id.vpData)).getChildAt(index).findViewById(R.id.rvOrderList);
    }

    /**
     * Searches only the rows that are laid out. A missing title fails the test and lists the
     * titles that were found.
     */
    private static View card(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(title)) return rows.getChildAt(i);
        }
        throw new AssertionError("no order " + title + " in " + texts(rows));
    }

    /**
     * Seeds the orders together with whatever a test already put in data, then opens the list
     * screen directly.
     */
    private Activity openList() throws Exception {
        seedOrders();
        return open(new Intent(app(), AccompanyOrderActivity.class));
    }

    @Test
    public void ordersByStatusOpenTheirDetailAndTheChatWithTheCompanion() throws Exception {
        // The chat answer goes into data before openList, because open seeds the whole map only
        // when it launches. The message has user_type 1 and belongs to subject 902.
        data.put(P + "accompany/chat/records.json", "[{\"\":\"11\",\"subject_id\":\"902\",\"content\":\"明早八点门诊楼见\","
                + "\"user_type\":1,\"message_type\":0,\"create_time\":1767225600000}]");
        Activity list = openList();
        // The first tab sends no query_status at all, rather than some value.
        assertNull("the first tab shows every order", sent("queryOrders.do").opt("query_status"));
        List<String> all = texts(page(list, 0));
        assertTrue(all.toString(), all.contains("产检陪诊") && all.contains("待支付") && all.contains("已用1次，剩余2次"));

        ((RadioGroup) list.findViewById(R.id.rgTopMenu)).getChildAt(2).performClick();
        settle();
        assertEquals("1", sent("queryOrders.do").getString("query_status"));
        RecyclerView processing = page(list, 2);
        List<String> shown = texts(processing);
        assertTrue(shown.toString(), shown.contains("全程陪护") && shown.contains("使用中") && !shown.contains("产检陪诊"));

        // The detail is opened from the card's detail button, not from a tap on the card itself.
        card(processing, "全程陪护").findViewById(R.id.tvOrderDetail).performClick();
        Activity detail = open(started(AccompanyDetailActivity.class));
        RadioGroup visits = detail.findViewById(R.id.rgTimes);
        // Order 302 has two appoints, so there are two visit tabs. The first tab shows 王护士, and
        // picking the second switches to 张护士.
        assertEquals("one tab per visit", 2, visits.getChildCount());
        assertEquals("王护士", text(detail, R.id.tvAccompanyStaffName));
        visits.getChildAt(1).performClick();
        assertEquals("张护士", text(detail, R.id.tvAccompanyStaffName));
        assertEquals("A302", text(detail, R.id.tvOrderNum));

        // The chat is opened for the current appoint 902 and is asked for with chat_type 1.
        click(detail, R.id.tvConsultOnline);
        Activity chat = open(started(AccompanyChatActivity.class));
        JSONObject history = sent("queryChatRecord.do");
        assertEquals("902", history.getString("subject_id"));
        assertEquals("1", history.getString("chat_type"));
        assertTrue(texts(chat.findViewById(R.id.rvHistory)).contains("明早八点门诊楼见"));
        // Opening the chat marks the companion's message read by sending its id in a one-element
        // array.
        assertEquals("the companion's message is marked read", "[11]",
                body("readMessage.do").getJSONArray("param").toString());
    }

    /** Touches a rating bar at its n-th star. */
    private static void rate(View bar, int stars) {
        // A star's size is the smaller of a fifth of the width and the height. For a bar 250 wide
        // and 40 high that is 40, so 4 stars touches x = 40 × 3.5 = 140, the middle of the fourth
        // star, at y = 20.
        float size = Math.min(bar.getWidth() / 5f, bar.getHeight());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time together form a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, size * (stars - 0.5f), size / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, size * (stars - 0.5f), size / 2, 0));
    }

    @Test
    public void reviewOfAFinishedOrderSendsTheScoresAndReloadsTheList() throws Exception {
        Activity list = openList();
        // Order 303's action button on the first tab opens the comment screen.
        card(page(list, 0), "分娩陪护").findViewById(R.id.tvAction).performClick();
        Intent toReview = started(AccompanyCommentActivity.class);
        Activity review = open(toReview);

        // The scores are overall 4, fit 5, attitude 3 and speed 5. The request checks below cover
        // the overall score, the attitude score and the content.
        rate(review.findViewById(R.id.ratingBar), 4);
        rate(review.findViewById(R.id.rbConformity), 5);
        rate(review.findViewById(R.id.rbAttitude), 3);
        rate(review.findViewById(R.id.rbRespondingSpeed), 5);
        ((EditText) review.findViewById(R.id.etComment)).setText("很专业");
        click(review, R.id.tvSubmit);

        JSONObject sent = sent("accompany/comment/createComment.do");
        assertEquals("303", sent.getString("order_id"));
        assertEquals("4", sent.getString("whole_score"));
        assertEquals("3", sent.getString("service_attitude_score"));
        assertEquals("很专业", sent.getString("content"));
        assertEquals("评价成功", toast());
        assertTrue(review.isFinishing());
        // The count taken before the result is the baseline, so exactly one more queryOrders
        // proves the list was reloaded.
        int asked = count("queryOrders.do");
        // The list receives the review screen's own result code, as the platform would pass it on
        // return.
        shadowOf(list).receiveResult(toReview, shadowOf(review).getResultCode(), null);
        settle();
        assertEquals("the list is asked again", asked + 1, count("queryOrders.do"));
    }

    @Test
    public void nextVisitOfAPaidOrderIsBookedOnTheOrderWithoutPayingAgain() throws Exception {
        // The schedule is seeded so that the booking screen can show this month, with day 20
        // afternoon-only.
        seedSchedule();
        Activity list = openList();
        // Order 302's action button books its next visit, and the ID card is filled in from its
        // current appoint.
        card(page(list, 0), "全程陪护").findViewById(R.id.tvAction).performClick();
        Activity book = open(started(AppointmentActivity.class));
        assertEquals("330102199001011234", ((EditText) book.findViewById(R.id.etPatientIDCard)).getText().toString());
        pickDay(book, 20);
        click(book, R.id.tvCommit);

        JSONObject next = sent("appointNext.do");
        assertEquals("302", next.getString("order_id"));
        // treat_date is the current yyyy-MM- followed by 20, and treat_time_type is 1 because day
        // 20 has only the afternoon.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-").format(new java.util.Date()) + "20", next.getString("treat_date"));
        assertEquals("1", next.getString("treat_time_type"));
        assertNull("no pay screen", nextStarted());
        // Cancelling the dialog shown after appointNext lets the booking screen finish with
        // RESULT_OK.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        settle();
        assertTrue(book.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
    }
}
