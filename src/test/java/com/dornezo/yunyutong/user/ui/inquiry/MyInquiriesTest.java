/*
 * Checks the list of my inquiries: its tabs by question_status, the labels of the rows, rating a
 * finished inquiry and closing an answered one. openList() seeds three inquiries, two with
 * question_status 0 and one with 1, plus the doctor info shown on the rating screen. row() scrolls
 * a page's RecyclerView to a position and returns that holder's view, so rows off screen can be
 * reached. The rating test goes from the list to CommentActivity and back, and then checks that
 * the list asks for its inquiries again.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.dornezo.yunyutong.user.R;

/** My inquiries by state, rating the doctor of a finished one, and closing an answered one. */
@RunWith(RobolectricTestRunner.class)
public class MyInquiriesTest extends InquiryTestBase {

    /**
     * Inquiry 31 has answer_status 3 and type 0, 32 has answer_status 2 and type 1, and 30 has
     * question_status 1; the ids are strings, matching the string extra read later.
     */
    private Activity openList() throws Exception {
        data.put(P + "inquiry/records.json", "[{\"id\":\"31\",\"question_status\":0,\"doctor_name\":\"王医生\",\"answer_status\":3,"
                + "\"inquiry_type\":0,\"content\":\"孕28周血糖偏高\"},{\"id\":\"32\",\"question_status\":0,\"doctor_name\":\"李医生\","
                + "\"answer_status\":2,\"inquiry_type\":1},{\"id\":\"30\",\"question_status\":1,\"doctor_name\":\"张医生\",\"answer_status\":5}]");
        data.put(P + "inquiryComment/queryInquiryCommentDoctorInfo.json", "{\"user_name\":\"王医生\",\"text_inquiry_price\":\"20\"}");
        return open(new Intent(), MyInquiryActivity.class);
    }

    /**
     * settle() comes between the scroll and the holder lookup so the row is laid out, since
     * findViewHolderForAdapterPosition gives null for a position that is not laid out.
     */
    private static View row(Activity a, int page, int index) {
        RecyclerView rows = ((ViewPager) a.findViewById(R.id.vpData)).getChildAt(page).findViewById(R.id.rvData);
        rows.scrollToPosition(index);
        settle();
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void finishedInquiryIsRatedAndTheListReloads() throws Exception {
        Activity list = openList();
        List<String> shown = texts(row(list, 0, 0));
        shown.addAll(texts(row(list, 0, 1)));
        // Type 0 is expected to read 图文问诊 and type 1 电话问诊; answer_status 3 offers 去评价 and
        // answer_status 2 offers 结束问诊.
        for (String s : new String[]{"王医生", "图文问诊", "孕28周血糖偏高", "去评价", "李医生", "电话问诊", "结束问诊"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // The first tab holds only the two inquiries with question_status 0, not inquiry 30.
        assertEquals(2, ((RecyclerView) row(list, 0, 0).getParent()).getAdapter().getItemCount());

        // The status label of the finished inquiry starts the rating screen with its id as the
        // string extra intent_inquiry_id.
        row(list, 0, 0).findViewById(R.id.tvStatus).performClick();
        Intent commentIntent = started(CommentActivity.class);
        assertEquals("31", commentIntent.getStringExtra("intent_inquiry_id"));
        Activity comment = open(commentIntent, CommentActivity.class);
        assertTrue(texts(comment.getWindow().getDecorView()).contains("￥20"));

        View stars = comment.findViewById(R.id.ratingBar);
        // ACTION_DOWN at 70% of the bar's width must yield the score 4 that the request below
        // carries.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.7f, 5, 0));
        ((EditText) comment.findViewById(R.id.etComment)).setText("回复很及时");
        ((CheckBox) comment.findViewById(R.id.cbAnonymous)).setChecked(true);
        // The submit is expected to send inquiry_id, the score, anonymous 1 for the checked box,
        // and the typed text.
        click(comment, R.id.tvSubmit);

        JSONObject rated = sent("createComment.do");
        assertEquals("31", rated.getString("inquiry_id"));
        assertEquals("4", rated.getString("score"));
        assertEquals("1", rated.getString("anonymous"));
        assertEquals("回复很及时", rated.getString("content"));
        assertEquals("评价成功", toast());
        assertEquals(Activity.RESULT_OK, resultOf(comment));

        // Requests are counted before the rating result is handed back, so exactly one new
        // request, the reload of tab 0, must follow it.
        int before = requests().size();
        // No result data is passed; the result code alone makes the list reload.
        shadowOf(list).receiveResult(commentIntent, Activity.RESULT_OK, null);
        settle();
        assertEquals(before + 1, requests().size());
        assertEquals("0", sent("queryMyInquiry.do").getString("question_status"));
    }

    @Test
    public void answeredInquiryIsClosedFromTheListAndTheOtherTabShowsTheCompleted() throws Exception {
        Activity list = openList();
        ((RadioGroup) list.findViewById(R.id.rgTopMenu)).getChildAt(1).performClick();
        // Switching to the second tab asks for question_status 1 and shows inquiry 30's doctor.
        settle();
        assertEquals("1", sent("queryMyInquiry.do").getString("question_status"));
        assertTrue(texts(((ViewGroup) list.findViewById(R.id.vpData)).getChildAt(1)).contains("张医生"));

        ((RadioGroup) list.findViewById(R.id.rgTopMenu)).getChildAt(0).performClick();
        settle();
        // The second row is inquiry 32 with answer_status 2, whose label offers to end it, and the
        // confirm dialog sends 32 as the param.
        row(list, 0, 1).findViewById(R.id.tvStatus).performClick();
        tapDialog(POSITIVE);

        assertEquals("32", body("markInquiryDone.do").getString("param"));
        assertEquals("问诊已结束", toast());
        // Once the inquiry is closed, the list screen itself is expected to finish.
        assertTrue(list.isFinishing());
    }
}
