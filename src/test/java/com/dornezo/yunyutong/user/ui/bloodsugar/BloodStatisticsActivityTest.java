/*
 * Opens the statistics screen from the blood-sugar home's curve button. It checks the list, the
 * chart's day labels and the 14-day switch against ten seeded daily records.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import static org.junit.Assert.assertEquals;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;

import api.ApiUrls;

/** The statistics screen opened from the home's curve button: chart and list over 7 or 14 days. */
@RunWith(RobolectricTestRunner.class)
public class BloodStatisticsActivityTest extends BloodSugarTestBase {

    private static final long DAY = 86400000L;

    @Test
    public void theCurveShowsSevenOrFourteenDays() throws Exception {
        StringBuilder records = new StringBuilder("{\"records\":[");
        for (int i = 0; i < 10; i++) {
            // Ten records, one per day from NOW back nine days (June 10 to June 1), with
            // empty_value rising from 5.0 to 5.9.
            records.append(i == 0 ? "" : ",").append("{\"record_time\":").append(NOW - i * DAY).append(",\"empty_value\":").append(5 + i / 10f).append('}');
        }
        seedHome();
        data.put(at(ApiUrls.bloodRecordQueryUrl), records + "]}");
        Activity home = open(BloodSugarActivity.class);
        home.findViewById(R.id.tvBloodCurve).performClick();
        Intent curve = nextStarted();
        assertEquals(BloodStatisticsActivity.class.getName(), curve.getComponent().getClassName());

        Activity stats = launch(curve);
        RecyclerView list = stats.findViewById(R.id.rvBloodRecord);
        LineChart chart = stats.findViewById(R.id.chartBlood);
        // The seeded file holds all ten records, yet the 7-day view lists 7 and labels its axis
        // from day 04 to day 10.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("the oldest shown day is on the left", "04", chart.getXAxis().getFormattedLabel(0));
        assertEquals("10", chart.getXAxis().getFormattedLabel(6));

        stats.findViewById(R.id.rbLast14).performClick();
        await(() -> list.getAdapter().getItemCount() == 10);
        JSONObject window = sent(ApiUrls.bloodRecordQueryUrl);
        // The 14-day window starts 13 days before June 10, but the chart's first label is 01: the
        // oldest record, not the start of the window.
        assertEquals("2024-05-28", window.getString("start_time"));
        assertEquals("01", chart.getXAxis().getFormattedLabel(0));

        // The switch swaps the chart for the statistics layout.
        stats.findViewById(R.id.tvSwitch).performClick();
        assertEquals(View.GONE, stats.findViewById(R.id.layoutChart).getVisibility());
        assertEquals(View.VISIBLE, stats.findViewById(R.id.layoutStatistics).getVisibility());
    }
}
