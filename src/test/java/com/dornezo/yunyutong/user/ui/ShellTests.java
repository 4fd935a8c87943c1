package com.dornezo.yunyutong.user.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.net.LenientJsonObject;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import testsupport.Screens;
import testsupport.StandIn;

/** Steps shared by the tests of the main shell, home, search, web pages and push. */
public final class ShellTests {

    private ShellTests() {
    }

    /** Logs in as the app does from a login reply. */
    public static void logIn() throws Exception {
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"tok-1\",\"login_auth_code\":\"c1\",\"user\":{"
                + "\"user_id\":\"42\",\"user_nick\":\"小安\",\"real_name\":\"安安\",\"user_phone\":\"13800000000\",\"pregnant_status\":1}}}"));
    }

    /** Lets the app run (answers from the stand-in may take a while on a busy machine) until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("not reached in 60 s");
            Screens.settle();
        }
    }

    /** The params of the last request to an endpoint (path suffix), once one has come to the stand-in. */
    public static JSONObject sent(String endpoint) throws Exception {
        until(() -> last(endpoint) != null);
        return new JSONObject(last(endpoint).getString("body")).getJSONObject("param");
    }

    /** The last request to an endpoint (path suffix) the stand-in got, or null. */
    public static JSONObject last(String endpoint) {
        try {
            return StandIn.lastRequest(endpoint);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks (after the app's 1 s guard against double taps) and tells which screen that started, with its extras. */
    public static String clicked(View v) throws InterruptedException {
        Thread.sleep(1000);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = Screens.nextStarted();
        return next == null ? null : next.getComponent().getShortClassName() + " " + next.getExtras();
    }
}
