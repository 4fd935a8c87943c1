package com.dornezo.yunyutong.user.ui.pregnanttools;

import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.ui.MainActivity;
import testsupport.AppState;

/** The pregnancy tools' tests' start: a logged-in user and the backend stand-in seeded with what the test put in data. */
public abstract class ToolsTestBase extends AppState {
    protected static final String P = "portal.example/web/wechat/";
    protected static final String A = "api.example/monitor/";
    protected final Map<String, String> data = new HashMap<>();

    @Before
    public void logInWithServices() throws Exception {
        registerServices();
        logIn(USER);
    }

    /**
     * Starts the screen with the intent its caller built, after seeding what the test put in data. The screen
     * gets a parcelled copy, as on a device (Robolectric hands the same extras objects over otherwise).
     */
    protected Activity open(Intent intent, Class<?> cls) throws Exception {
        seed(data);
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        copy.setExtrasClassLoader(cls.getClassLoader());
        return launch(copy.setClass(app(), cls));
    }

    /** MainActivity with one tab, as the user left it to open a tool (pause and resume it to come back). */
    protected ActivityController<MainActivity> openMain() throws Exception {
        data.put(P + "nav/v2/queryNavList.json", "[{\"name\":\"我的\",\"mark\":\"mine\",\"show_status\":1}]");
        seed(data);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        settle();
        return main;
    }
}
