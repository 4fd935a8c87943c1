/*
 * Robolectric tests for the pregnancy calendar screen, driven by JSON bodies put into data under
 * each endpoint's path before the activity opens. The first test seeds a last menstrual date and
 * two periods. It checks the row texts and which row carries the current marker, follows a row
 * into CalendarDetailActivity, and then finishes the date picker opened from the toolbar. The
 * second test seeds a refused list and expects the refusal's msg as a toast.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;

/** The pregnancy calendar: the periods by day, one period's detail, and setting the last menstrual date. */
@RunWith(RobolectricTestRunner.class)
public class PregnantCalendarTest extends ToolsTestBase {

    @Test
    public void periodsOpenTheirDetailAndTheLastMenstrualDateIsSaved() throws Exception {
        Calendar lmp = Calendar.getInstance();
        // Calendar.set leaves the milliseconds from getInstance untouched, so start is not a round
        // number; the test therefore compares whole days only.
        lmp.set(2024, Calendar.MARCH, 5, 12, 0, 0);
        long start = lmp.getTimeInMillis();
        // Both periods below reuse start as their start_time and end_time, so every row's range
        // names the same day twice, as asserted further down.
        data.put(P + "pregnanttools/calendar/queryLastMenstrualDate.json", "{\"lastMenstrualDate\":" + start + "}");
        // Only the second period (id 4) has the show_current tag; the marker checks expect its
        // ivSelector visible and the first row's gone.
        data.put(P + "pregnanttools/calendar/queryList.json", "[{\"id\":3,\"title\":\"孕4周\",\"times_desc\":\"第1次产检\","
                + "\"description\":\"确认怀孕\",\"tag\":\"\",\"start_time\":" + start + ",\"end_time\":" + start + "},"
                + "{\"id\":4,\"title\":\"孕12周\",\"times_desc\":\"第2次产检\",\"description\":\"建档\",\"tag\":\"show_current\","
                + "\"start_time\":" + start + ",\"end_time\":" + start + "}]");
        data.put(P + "pregnanttools/calendar/queryDetail.json", "{\"title\":\"孕12周\",\"times_desc\":\"第2次产检\","
                + "\"inspection\":\"NT检查\",\"check_guide\":\"空腹\",\"tips\":\"带上证件\",\"start_time\":" + start + ",\"end_time\":" + start + "}");
        Activity a = open(new Intent(), PregnantCalendarActivity.class);

        RecyclerView rows = a.findViewById(R.id.rvCalender);
        assertTrue(texts(rows).containsAll(List.of("孕4周 第1次产检", "确认怀孕", "2024年03月05日 至 2024年03月05日")));
        // Child 0 is the first period and child 1 the second, in the order the list JSON gives
        // them.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.ivSelector).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.ivSelector).getVisibility());

        // Clicking child 1 must start CalendarDetailActivity, and the detail request must carry
        // that period's id as calendar_id, the string "4".
        rows.getChildAt(1).performClick();
        Activity detail = open(started(CalendarDetailActivity.class), CalendarDetailActivity.class);
        assertEquals("4", sent("calendar/queryDetail.do").getString("calendar_id"));
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("孕12周 第2次产检", "NT检查", "空腹", "带上证件")));

        // the picker opens at the date the server holds; finishing it saves that date and reloads the calendar
        click(a, R.id.tb_right);
        seed(data);
        tapDialog(R.id.finish);
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(Long.parseLong(sent("updateLastMenstrualDate.do").getString("last_menstrual_date")));
        // %tF prints year-month-day, for example 2024-03-05 for both, so only the saved day is
        // compared and not its time of day.
        assertEquals(String.format("%tF", lmp), String.format("%tF", saved));
        // A recorded list request after the save shows the calendar was loaded again.
        assertTrue(lastRequest("calendar/queryList.do") != null);
    }

    @Test
    public void aRefusedListShowsTheServersMessage() throws Exception {
        // The list answers with success false and code 1, and the screen must show the msg text as
        // a toast.
        data.put(P + "pregnanttools/calendar/queryList.json", "{\"__envelope\":true,\"success\":false,\"code\":1,\"msg\":\"请先设置末次月经\"}");
        open(new Intent(), PregnantCalendarActivity.class);

        assertEquals("请先设置末次月经", toast());
    }
}
