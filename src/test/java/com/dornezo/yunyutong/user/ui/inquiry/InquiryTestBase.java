package com.dornezo.yunyutong.user.ui.inquiry;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import testsupport.AppState;
import testsupport.Screens;

/** The inquiry tests' shared start: a logged-in user and the backend stand-in seeded with what the test put in data. */
abstract class InquiryTestBase extends AppState {
    static final String P = "portal.example/web/wechat/";
    static final int POSITIVE = R.id.tvPositive;
    final Map<String, String> data = new HashMap<>();

    @Before
    public void logInWithServices() throws Exception {
        registerServices();
        logIn(USER);
    }

    /** Starts the screen with the intent its caller built, after seeding what the test put in data. */
    Activity open(Intent intent, Class<? extends Activity> cls) throws Exception {
        seed(data);
        return Screens.open(intent, cls);
    }

    /** Waits for a request that follows others (or one holding key = value), then lets its answer land. */
    static JSONObject awaitSent(String suffix, String key, String value) {
        await(() -> {
            JSONObject p = lastRequest(suffix) == null ? null : sent(suffix);
            return p != null && (key == null || value.equals(p.optString(key)));
        });
        settle();
        return sent(suffix);
    }

    static int resultOf(Activity a) {
        return shadowOf(a).getResultCode();
    }
}
