package com.dornezo.yunyutong.user.ui.accompany;

import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import testsupport.AppState;

/** Shared start of the accompaniment and merchant tests: a logged-in user and the seeded backend stand-in. */
public abstract class AccompanyTestBase extends AppState {
    public static final String P = "portal.example/web/wechat/";
    public final Map<String, String> data = new HashMap<>();

    @Before
    public void logInWithServices() throws Exception {
        registerServices();
        logIn(USER + ",\"user_nick\":\"小安\",\"real_name\":\"林安\",\"last_menstrual_date\":1700000000000");
    }

    /** Seeds what the test put in data, then starts the screen with the intent its caller built. */
    public Activity open(Intent intent) throws Exception {
        seed(data);
        return launch(intent);
    }

    /** The hospital's schedule of this month: both slots every day, only the afternoon (status 1) on day 20. */
    public void seedSchedule() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        StringBuilder days = new StringBuilder();
        for (int d = 1; d <= c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH); d++) {
            days.append(d == 1 ? "[" : ",").append("{\"month\":").append(c.get(java.util.Calendar.MONTH) + 1)
                    .append(",\"status\":").append(d == 20 ? 1 : 2).append("}");
        }
        data.put(P + "queryScheduleInfo.json", days + "]");
    }

    /** Opens the booking screen's date picker, taps a day of the shown month and confirms it. */
    public static void pickDay(Activity book, int day) {
        click(book, R.id.tvAccompanyDate);
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView grid = (androidx.recyclerview.widget.RecyclerView)
                ((android.view.ViewGroup) picker.findViewById(R.id.calenderView)).getChildAt(1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.tvDate);
            if (t.isShown() && t.getText().toString().equals(String.valueOf(day))) grid.getChildAt(i).performClick();
        }
        settle();
        picker.findViewById(R.id.tvComplete).performClick();
        settle();
    }
}
