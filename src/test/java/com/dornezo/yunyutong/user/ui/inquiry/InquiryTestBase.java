package com.dornezo.yunyutong.user.ui.inquiry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import app.net.LenientJsonObject;
import testsupport.Screens;
import testsupport.StandIn;

/** The inquiry tests' shared start: a logged-in user, the backend stand-in and what the screens sent. */
abstract class InquiryTestBase {
    static final String P = "portal.example/web/wechat/";
    static final int POSITIVE = R.id.tvPositive;
    final Map<String, String> data = new HashMap<>();

    @Before
    public void logIn() throws Exception {
        Screens.registerServices();
        BaseActivity.lastLaunchTime = 0;
        StandIn.seed(Map.of());
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"tok\",\"user\":{\"user_id\":\"42\","
                + "\"user_phone\":\"13800000000\",\"pregnant_status\":1}}}"));
    }

    /** Starts the screen with the intent its caller built, after seeding what the test put in data. */
    Activity open(Intent intent, Class<?> cls) throws Exception {
        StandIn.seed(data);
        return Screens.launch(intent.setClass(RuntimeEnvironment.getApplication(), cls));
    }

    /** The intent the screen asked to start next, checked to be for cls. */
    static Intent started(Class<?> cls) {
        Screens.settle();
        Intent next = Screens.nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        BaseActivity.lastLaunchTime = 0;
        return next;
    }

    /** The "param" object of the last request to a path ending with suffix (null if none went out). */
    static JSONObject sent(String suffix) throws Exception {
        JSONObject r = StandIn.lastRequest(suffix);
        return r == null ? null : new JSONObject(r.getString("body")).optJSONObject("param");
    }

    /** Waits for a request that follows others (or one holding key = value), then lets its answer land. */
    static JSONObject awaitSent(String suffix, String key, String value) throws Exception {
        StandIn.await(() -> {
            try {
                JSONObject p = sent(suffix);
                return p != null && (key == null || value.equals(p.optString(key)));
            } catch (Exception e) {
                return false;
            }
        });
        Screens.settle();
        return sent(suffix);
    }

    /** The text of the latest toast (the app reuses one toast and puts each text into its own view). */
    static String toast() {
        Screens.settle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }

    /** Taps a button of the latest of the app's own dialogs. */
    static void tapDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        Screens.settle();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        Screens.settle();
    }

    static int resultOf(Activity a) {
        return shadowOf(a).getResultCode();
    }
}
