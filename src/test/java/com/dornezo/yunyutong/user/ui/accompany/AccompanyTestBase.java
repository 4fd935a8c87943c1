package com.dornezo.yunyutong.user.ui.accompany;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import app.net.LenientJsonObject;
import testsupport.Screens;
import testsupport.StandIn;

/** Shared start of the accompaniment and merchant tests: a logged-in user and the seeded backend stand-in. */
public abstract class AccompanyTestBase {
    public static final String P = "portal.example/web/wechat/";
    public final Map<String, String> data = new HashMap<>();

    @Before
    public void logIn() throws Exception {
        Screens.registerServices();
        BaseActivity.lastLaunchTime = 0;
        StandIn.seed(Map.of());
        app.user.UserInfo.logout();
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"tok\",\"user\":{\"user_id\":\"42\","
                + "\"user_nick\":\"小安\",\"real_name\":\"林安\",\"user_phone\":\"13800000000\",\"pregnant_status\":1,\"last_menstrual_date\":1700000000000}}}"));
    }

    /** Seeds what the test put in data, then starts the screen with the intent its caller built. */
    public Activity open(Intent intent) throws Exception {
        StandIn.seed(data);
        return Screens.launch(intent);
    }

    /** The intent the app asked to start next, checked to be for cls. */
    public static Intent started(Class<?> cls) {
        Screens.settle();
        Intent next = Screens.nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        BaseActivity.lastLaunchTime = 0;
        return next;
    }

    /** Runs a caller's launch(...) and gives back the intent it built. */
    public static Intent built(Runnable launch, Class<?> cls) {
        BaseActivity.lastLaunchTime = 0;
        launch.run();
        return started(cls);
    }

    /** The "param" of the last request to a path ending with suffix, or null if none went out. */
    public static JSONObject sent(String suffix) throws Exception {
        JSONObject r = StandIn.lastRequest(suffix);
        return r == null ? null : new JSONObject(r.getString("body")).optJSONObject("param");
    }

    /** The text of the latest toast (the app puts each text into its own toast view). */
    public static String toast() {
        Screens.settle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Screens.settle();
    }

    /** Taps the positive button of the latest of the app's own dialogs. */
    public static void confirmDialog() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        Screens.settle();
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
        Screens.settle();
        picker.findViewById(R.id.tvComplete).performClick();
        Screens.settle();
    }

    /** A plain activity standing for the screen a launch(...) is called from. */
    public static Activity caller() {
        return org.robolectric.Robolectric.setupActivity(Activity.class);
    }
}
