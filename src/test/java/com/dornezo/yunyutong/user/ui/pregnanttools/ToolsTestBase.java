package com.dornezo.yunyutong.user.ui.pregnanttools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import app.net.LenientJsonObject;
import testsupport.Screens;
import testsupport.StandIn;

/** The pregnancy tools' tests' start: a logged-in user, the backend stand-in and what the screens sent. */
public abstract class ToolsTestBase {
    protected static final String P = "portal.example/web/wechat/";
    protected static final String A = "api.example/monitor/";
    protected final Map<String, String> data = new HashMap<>();

    @Before
    public void logIn() throws Exception {
        Screens.registerServices();
        BaseActivity.lastLaunchTime = 0;
        StandIn.seed(Map.of());
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"tok\",\"user\":{\"user_id\":\"42\","
                + "\"user_phone\":\"13800000000\",\"pregnant_status\":1}}}"));
    }

    /**
     * Starts the screen with the intent its caller built, after seeding what the test put in data. The screen
     * gets a parcelled copy, as on a device (Robolectric hands the same extras objects over otherwise).
     */
    protected Activity open(Intent intent, Class<?> cls) throws Exception {
        StandIn.seed(data);
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        copy.setExtrasClassLoader(cls.getClassLoader());
        return Screens.launch(copy.setClass(RuntimeEnvironment.getApplication(), cls));
    }

    /** MainActivity with one tab, as the user left it to open a tool (pause and resume it to come back). */
    protected ActivityController<MainActivity> openMain() throws Exception {
        data.put(P + "nav/v2/queryNavList.json", "[{\"name\":\"我的\",\"mark\":\"mine\",\"show_status\":1}]");
        StandIn.seed(data);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Screens.settle();
        return main;
    }

    /** The intent the screen asked to start next, checked to be for cls. */
    protected static Intent started(Class<?> cls) {
        Screens.settle();
        Intent next = Screens.nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        BaseActivity.lastLaunchTime = 0;
        return next;
    }

    /** The "param" of the last request to a path ending with suffix (null if none went out). */
    protected static Object param(String suffix) throws Exception {
        JSONObject r = StandIn.lastRequest(suffix);
        return r == null ? null : new JSONObject(r.getString("body")).opt("param");
    }

    protected static JSONObject sent(String suffix) throws Exception {
        return (JSONObject) param(suffix);
    }

    /** The text of the latest toast (the app reuses one toast with its own view). */
    protected static String toast() {
        Screens.settle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }

    /** Taps a view of the latest dialog. */
    protected static void tapDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        Screens.settle();
    }

    /** The binder of one of the app's services (the one the screens bind, see Screens.registerServices). */
    protected static IBinder binder(Class<?> service) {
        IBinder[] b = new IBinder[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                b[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Screens.settle();
        return b[0];
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Screens.settle();
    }
}
