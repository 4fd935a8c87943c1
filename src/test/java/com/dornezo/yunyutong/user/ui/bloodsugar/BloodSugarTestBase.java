package com.dornezo.yunyutong.user.ui.bloodsugar;

import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiUrls;
import testsupport.AppState;
import testsupport.Screens;

/** The blood-sugar tests' start: their user logged in as the app does, and the stand-in seeded with what a test put in data. */
public abstract class BloodSugarTestBase extends AppState {
    // 2024-06-10 12:00 UTC: the same calendar day in every time zone the build runs in
    public static final long NOW = 1718020800000L;
    protected final Map<String, String> data = new HashMap<>();

    @Before
    public void logInWithServices() throws Exception {
        registerServices();
        logIn(USER + ",\"user_nick\":\"小安\",\"last_menstrual_date\":1704067200000");
    }

    /** The stand-in's data file that answers an endpoint's URL. */
    public static String at(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("\\.do$", ".json");
    }

    /** What the blood-sugar home reads first: a bound hospital, no reminder times, the personal info, the time, no levels. */
    protected void seedHome() {
        data.put(at(ApiUrls.specialDiseaseHospitalBindingInfoUrl), "{\"hospital_name\":\"市妇幼保健院\"}");
        data.put(at(ApiUrls.constantNoticeTimeUrl), "[]");
        data.put(at(ApiUrls.personalInfoQueryUrl), "{\"identity_no\":\"110101199003071233\"}");
        data.put(at(ApiUrls.serverTimeUrl), String.valueOf(NOW));
        data.put(at(ApiUrls.bloodRecordLevelStatisticsUrl), "[]");
    }

    /** The dialog on screen that holds this view. */
    public static View inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).findViewById(id);
            if (v != null && dialogs.get(i).isShowing()) return v;
        }
        return null;
    }

    /** Starts the screen with the intent its caller built, after seeding what the test put in data. */
    protected <T extends Activity> T open(Intent intent, Class<T> cls) throws Exception {
        seed(data);
        return Screens.open(intent, cls);
    }

    protected <T extends Activity> T open(Class<T> cls) throws Exception {
        return open(new Intent(), cls);
    }
}
