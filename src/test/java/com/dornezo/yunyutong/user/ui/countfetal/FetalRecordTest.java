/*
 * Tests the fetal-movement history screen against seeded server answers: one day's records,
 * stepping back a day, picking a day on the month calendar, paging, and the empty state. Each test
 * seeds JSON for the record and record-date endpoints, opens FetalRecordActivity, then reads the
 * last queryRecord.do request to see which day was asked for. range() and day() tie those requests
 * to local midnights, so the expected times follow the JVM's default time zone.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;
import com.dornezo.yunyutong.user.widget.CalendarView;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

/** Fetal-movement history: one day's records, previous day, and a day picked on the month calendar. */
@RunWith(RobolectricTestRunner.class)
public class FetalRecordTest extends ToolsTestBase {

    /**
     * Returns local midnight offset days from today, for example -1 for yesterday at 00:00:00.000,
     * in the default time zone.
     */
    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Checks that the last record query covers exactly one day, from start to start plus 86399999
     * ms inclusive, and returns its start so a test can compare it with a midnight.
     */
    private static String range() throws Exception {
        JSONObject p = sent("queryRecord.do");
        assertEquals(86400000L - 1, Long.parseLong(p.getString("start_time_end")) - Long.parseLong(p.getString("start_time_start")));
        return p.getString("start_time_start");
    }

    @Test
    public void aDaysRecordsAndADayPickedOnTheCalendar() throws Exception {
        // One record at 09:00 today lasting 1800000 ms (30 minutes), so its row should read
        // 09:00-09:30 and 30分钟, with click count 12 and valid count 4.
        long nine = day(0).getTimeInMillis() + 9 * 3600000L;
        data.put(A + "wechat/fetal/move/record/records.json", "[{\"click_count\":12,\"valid_count\":4,\"duration\":1800000,"
                + "\"start_time\":" + nine + ",\"end_time\":" + (nine + 1800000) + "}]");
        // The first day of yesterday's month, which is the month the calendar opens on once the
        // screen shows yesterday.
        Calendar month = day(-1);
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Marks for days one to three of that month, each at 01:00; day two has data_count 0 and
        // should not be selectable.
        long first = month.getTimeInMillis() + 3600000L;
        data.put(A + "wechat/fetal/move/record/queryRecordDate.json", "[{\"timestamp\":" + first + ",\"data_count\":1},"
                + "{\"timestamp\":" + (first + 86400000L) + ",\"data_count\":0},{\"timestamp\":" + (first + 2 * 86400000L) + ",\"data_count\":2}]");
        Activity a = open(new Intent(), FetalRecordActivity.class);

        // The first query asks for today.
        assertEquals(String.valueOf(day(0).getTimeInMillis()), range());
        List<String> rows = texts(a.findViewById(R.id.rvList));
        assertTrue(rows.toString(), rows.containsAll(List.of("30分钟", "09:00-09:30", "12", "4")));
        assertEquals(View.GONE, a.findViewById(R.id.tvMessageNull).getVisibility());

        // Stepping back one day queries yesterday and shows it in ISO yyyy-MM-dd form.
        click(a, R.id.tvLastDay);
        assertEquals(String.valueOf(day(-1).getTimeInMillis()), range());
        TextView date = a.findViewById(R.id.tvDatePicker);
        assertEquals(String.format("%tF", day(-1)), date.getText().toString());

        click(a, R.id.tvDatePicker);
        // Opening the picker asks for marks of the shown day's month as yyyyMM.
        assertEquals(String.format("%tY%<tm", month), sent("queryRecordDate.do").getString("yearMonth"));
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView cells = ((CalendarView) picker.findViewById(R.id.calenderView)).recyclerView;
        // Takes the first cell showing each day number and ignores any later match.
        View dayTwo = null, dayThree = null;
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            String n = ((TextView) cell.findViewById(R.id.tvDate)).getText().toString();
            if (n.equals("2") && dayTwo == null) dayTwo = cell;
            if (n.equals("3") && dayThree == null) dayThree = cell;
        }
        assertFalse("a day without records is not offered", dayTwo.hasOnClickListeners());
        dayThree.performClick();
        settle();

        // Day three of the month: picking it queries that midnight and shows that date.
        month.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(String.valueOf(month.getTimeInMillis()), range());
        assertEquals(String.format("%tF", month), date.getText().toString());
    }

    @Test
    public void loadingMoreAsksForTheSecondPage() throws Exception {
        // 25 one-minute records from 09:00, click counts 1 to 25, enough to give the list
        // something to page through.
        long nine = day(0).getTimeInMillis() + 9 * 3600000L;
        StringBuilder records = new StringBuilder("[");
        for (int i = 0; i < 25; i++) {
            records.append(i == 0 ? "" : ",").append("{\"click_count\":").append(i + 1).append(",\"valid_count\":1,\"duration\":60000,")
                    .append("\"start_time\":").append(nine + i * 60000L).append(",\"end_time\":").append(nine + i * 60000L + 60000).append("}");
        }
        data.put(A + "wechat/fetal/move/record/records.json", records.append("]").toString());
        Activity a = open(new Intent(), FetalRecordActivity.class);
        // Counts requests already made by the first load, so the wait below ends only on a new
        // query.
        int asked = count("queryRecord.do");

        ((RefreshLayout) a.findViewById(R.id.refreshLayout)).autoLoadMore();
        until(() -> count("queryRecord.do") > asked);

        // The load-more request asks for page 2.
        assertEquals(2, sent("queryRecord.do").getInt("page"));
    }

    @Test
    public void aDayWithoutRecordsShowsTheEmptyMessage() throws Exception {
        // No records are seeded in this test, so the screen shows the empty message in place of
        // the list.
        Activity a = open(new Intent(), FetalRecordActivity.class);

        assertEquals(View.VISIBLE, a.findViewById(R.id.tvMessageNull).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rvList).getVisibility());
    }
}
