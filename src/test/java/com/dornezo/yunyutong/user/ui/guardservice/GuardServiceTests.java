package com.dornezo.yunyutong.user.ui.guardservice;

import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import app.net.LenientJsonObject;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import testsupport.StandIn;

/** Shared by the guard-service and guard-order tests. */
public final class GuardServiceTests {
    public static final String SERVICE = "api.example/monitor/user/app/fhm/open/monitor/service/";

    private GuardServiceTests() {
    }

    /** A fresh app process (no recent launch to debounce) with a user logged in by the app's own login parsing. */
    public static void loggedIn() throws Exception {
        BaseActivity.lastLaunchTime = 0;
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"t\",\"user\":{\"user_id\":\"42\","
                + "\"user_phone\":\"13800000000\",\"pregnant_status\":1}}}"));
    }

    /** A user's pause between two screens: the app drops a launch within a second of the last one. */
    public static void pause() throws InterruptedException {
        Thread.sleep(1000);
    }

    /** The body the app last sent to a path ending with this suffix. */
    public static JSONObject sent(String pathSuffix) throws Exception {
        return new JSONObject(StandIn.lastRequest(pathSuffix).getString("body"));
    }

    /** The message of the app's latest toast (DialogUtils puts it in a custom view). */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }
}
