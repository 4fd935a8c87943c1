/*
 * Robolectric tests for the vaccine schedule. seedSchedule seeds one category holding one vaccine
 * and one empty category. The first test checks the list rows, opens VaccineDetailActivity from
 * the vaccine's row, marks it done there, hands the result back, and expects the row ticked. The
 * second test fails the done request and taps the row's checkbox, which must stay unticked and
 * show the server's message.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.vaccine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;

/** The vaccine schedule: categories with their vaccines, a vaccine's detail, marking it done there or in the list. */
@RunWith(RobolectricTestRunner.class)
public class VaccineTest extends ToolsTestBase {

    private void seedSchedule() {
        // Vaccine 7 is required and free; the empty detailList of the second category is what the
        // list must leave out.
        data.put(P + "pregnanttools/vaccineknowledge/queryList.json", "[{\"category_name\":\"出生当天\",\"detailList\":["
                + "{\"vaccine_knowledge_id\":7,\"title\":\"乙肝疫苗\",\"dose_desc\":\"第1针\",\"is_must\":1,\"is_free\":1}]},"
                + "{\"category_name\":\"1月龄\",\"detailList\":[]}]");
    }

    @Test
    public void aVaccineReadAndMarkedDoneIsTickedInTheSchedule() throws Exception {
        seedSchedule();
        data.put(P + "pregnanttools/vaccineknowledge/userQueryDetail.json", "{\"title\":\"乙肝疫苗\",\"dose_desc\":\"第1针\","
                + "\"introduction\":\"预防乙型肝炎\",\"inoculation_target_time\":\"出生24小时内\",\"is_must\":1,\"is_free\":1}");
        Activity a = open(new Intent(), VaccineActivity.class);
        RecyclerView rows = a.findViewById(R.id.rvMessage);
        List<String> shown = texts(rows);
        assertTrue(shown.toString(), shown.containsAll(List.of("出生当天", "乙肝疫苗", "第1针")));
        assertFalse("a category without vaccines is left out", shown.contains("1月龄"));

        // Child 0 is the category header, so the vaccine's row is child 1; its click starts the
        // detail screen.
        rows.getChildAt(1).performClick();
        Intent detailIntent = started(VaccineDetailActivity.class);
        Activity detail = open(detailIntent, VaccineDetailActivity.class);
        // The detail request sends vaccine_knowledge_id 7 as a numeric param.
        assertEquals(7, body("userQueryDetail.do").opt("param"));
        List<String> texts = texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("预防乙型肝炎", "出生24小时内")));
        TextView complete = detail.findViewById(R.id.tvComplete);
        assertEquals("完成", complete.getText().toString());

        // Marking done sends the same id 7, and after the response the button reads 已完成 instead of
        // 完成.
        complete.performClick();
        settle();
        assertEquals(7, body("markVaccineDone.do").opt("param"));
        assertEquals("已完成", complete.getText().toString());
        detail.onBackPressed();
        // The detail's result is passed back by hand; the list then shows the vaccine's checkbox
        // ticked.
        shadowOf(a).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        settle();
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.cbCheck)).isChecked());
    }

    @Test
    public void theListsTickWaitsForTheServer() throws Exception {
        seedSchedule();
        // The done request answers success false with a msg, so ticking must fail.
        data.put(P + "pregnanttools/vaccineknowledge/markVaccineDone.json", "{\"__envelope\":true,\"success\":false,\"code\":1,\"msg\":\"请稍后再试\"}");
        Activity a = open(new Intent(), VaccineActivity.class);
        CheckBox tick = ((RecyclerView) a.findViewById(R.id.rvMessage)).getChildAt(1).findViewById(R.id.cbCheck);
        // The tap is sent as a down and an up touch at (1, 1), 50 ms apart, so it goes through the
        // checkbox's own touch handling as a finger tap would.
        long t = SystemClock.uptimeMillis();
        tick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tick.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));

        assertEquals("请稍后再试", toast());
        // After the refusal the box is still unchecked; it only ticks once the server agrees.
        assertFalse(tick.isChecked());
    }
}
