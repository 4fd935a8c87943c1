package com.dornezo.yunyutong.user.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.user.UserInfo;
import testsupport.Screens;
import testsupport.StandIn;

/** Shared steps of the start, login and account tests: seeding, logging in as the app does, what went out. */
public final class Steps {
    public static final String API = "api.example/monitor/user/app/fhm/", LOGIN = "api.example/auth/user/app/fhm/login/";

    private Steps() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static boolean connected;

    /**
     * A fresh start: nobody logged in, no launch debounce, the stand-in holding these files (path, json, ...).
     * The JVM's first HTTPS exchange is slow, so one request goes out first and is awaited.
     */
    public static void reset(String... files) throws Exception {
        if (!connected) {
            boolean[] done = new boolean[1];
            ApiClient.send(ApiUrls.platConfigUrl, new HttpCallback() {
                @Override
                public void onFinish() {
                    done[0] = true;
                }
            }, "{}", false);
            StandIn.await(() -> done[0]);
            connected = true;
        }
        // FileProvider keeps the folders of the JVM's first test for good, and each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        UserInfo.logout();
        LoginActivity.WX_LOGIN_TYPE = -1;
        BaseActivity.lastLaunchTime = 0;
        seed(files);
    }

    public static void seed(String... files) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < files.length; i += 2) map.put(files[i], files[i + 1]);
        StandIn.seed(map);
    }

    /** A login reply's data as the server answers it; user holds the fields of data.user after user_id. */
    public static String loginData(String user) {
        return "{\"token\":\"tok-6\",\"login_auth_code\":\"c6\",\"login_auth_timestamp\":1700000000000,"
                + "\"user\":{\"user_id\":\"6\",\"user_nick\":\"小安\",\"user_phone\":\"13800000006\"" + user + "}}";
    }

    /** Logs in the way the app stores a login reply. */
    public static void logIn(String user) throws Exception {
        LoginActivity.parseJson(new LenientJsonObject("{\"success\":true,\"data\":" + loginData(user) + "}"));
    }

    public static Activity open(Class<?> cls) throws Exception {
        return open(new Intent(), cls);
    }

    public static Activity open(Intent intent, Class<?> cls) throws Exception {
        return Screens.launch(intent.setClass(app(), cls));
    }

    /** The next screen the app started, checked to be cls, and started. */
    public static Activity follow(Class<?> cls) throws Exception {
        return Screens.launch(started(cls));
    }

    public static Intent started(Class<?> cls) {
        Screens.settle();
        Intent next = Screens.nextStarted();
        assertNotNull(cls.getSimpleName() + " started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        BaseActivity.lastLaunchTime = 0;
        return next;
    }

    /** Hands a finished screen's result back to the screen that started it with this intent. */
    public static void back(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Screens.settle();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Screens.settle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The body of the last request to a path ending with suffix, waiting for it to go out. */
    public static JSONObject body(String suffix) throws Exception {
        StandIn.await(() -> sentYet(suffix));
        return new JSONObject(StandIn.lastRequest(suffix).getString("body"));
    }

    public static JSONObject sent(String suffix) throws Exception {
        return body(suffix).optJSONObject("param");
    }

    /** Whether a request to a path ending with suffix went out (no waiting). */
    public static boolean sentYet(String suffix) {
        try {
            return StandIn.lastRequest(suffix) != null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks a date in the date dialog just shown (year 0: the one it offers first) and confirms it. */
    public static void pickDate(int year, int month, int day) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (year > 0) ((NumberPicker) d.findViewById(R.id.year_picker)).setValue(year);
        ((NumberPicker) d.findViewById(R.id.month_picker)).setValue(month);
        ((NumberPicker) d.findViewById(R.id.day_picker)).setValue(day);
        d.findViewById(R.id.finish).performClick();
    }

    /** The text of the last toast: the app's own toast view, or a plain one. */
    public static String toast() {
        Screens.settle();
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        View v = t.getView();
        return v != null && v.findViewById(R.id.tvMessage) != null
                ? ((TextView) v.findViewById(R.id.tvMessage)).getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
