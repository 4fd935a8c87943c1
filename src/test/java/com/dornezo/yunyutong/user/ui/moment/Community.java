package com.dornezo.yunyutong.user.ui.moment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.net.LenientJsonObject;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import testsupport.Screens;
import testsupport.StandIn;

/** Steps shared by the community tests: the logged-in user 42, the stand-in's data, waiting, what was sent. */
final class Community {

    static final String PC = "portal.example/web/wechat/pregnantcircle/";

    private Community() {
    }

    /** Logs in as the app does from a login reply (user 42), then seeds the stand-in with path/json pairs. */
    static void start(String... pairs) throws Exception {
        // the app drops a launch within 1 s of the last one (a static time, kept from test to test)
        BaseActivity.lastLaunchTime = 0;
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"tok-1\",\"login_auth_code\":\"c1\",\"user\":{"
                + "\"user_id\":\"42\",\"user_nick\":\"小安\",\"user_phone\":\"13800000000\",\"pregnant_status\":1}}}"));
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i].contains(".example/") ? pairs[i] : PC + pairs[i], pairs[i + 1]);
        StandIn.seed(data);
    }

    /** A post record as the feeds send it. */
    static String post(int id, String user, String nick, String content) {
        return "{\"post_id\":\"" + id + "\",\"post_user_id\":\"" + user + "\",\"user_nick\":\"" + nick + "\",\"user_icon\":\"\","
                + "\"post_content\":\"" + content + "\",\"post_type\":0,\"circle_id\":7,\"circle_name\":\"孕早期\",\"like_count\":3,"
                + "\"time_text\":\"刚刚\"}";
    }

    static Activity open(Intent intent) {
        try {
            return Screens.launch(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("not reached in 60 s");
            Screens.settle();
        }
    }

    /** The last request to an endpoint, waited for. */
    static JSONObject sent(String endpoint) {
        until(() -> last(endpoint) != null);
        try {
            return new JSONObject(last(endpoint).getString("body"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The params of the last request to an endpoint, once one holding this key has come. */
    static JSONObject param(String endpoint, String key) {
        until(() -> last(endpoint) != null && last(endpoint).optString("body").contains("\"" + key + "\""));
        return sent(endpoint).optJSONObject("param");
    }

    static JSONObject last(String endpoint) {
        try {
            return StandIn.lastRequest(endpoint);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many requests went to an endpoint since the last seed. */
    static long count(String endpoint) {
        try {
            return StandIn.requests().stream().filter(r -> r.optString("path").endsWith(endpoint)).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks (clearing the app's guard against double launches) and tells which screen that started. */
    static Intent clicked(View v) {
        BaseActivity.lastLaunchTime = 0;
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return Screens.nextStarted();
    }

    /** The intent a launch helper builds (it starts the screen for a result from a host activity). */
    static Intent launchedBy(java.util.function.Consumer<Activity> helper) {
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.lastLaunchTime = 0;
        helper.accept(host);
        return shadowOf(host).getNextStartedActivity();
    }

    static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String toast() {
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }
}
