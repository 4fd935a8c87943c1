/*
 * Runs the start as a user would: the launcher intent, FirstActivity's privacy dialog, the login
 * screen, then MainActivity's tabs. Most tests use the response files under stubs/server/data. The
 * full run seeds its own map on top and fills in the password form. It hands the login result back
 * to the first screen by hand, then clicks every tab.
 */
package com.dornezo.yunyutong.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import testsupport.AppState;

/** The start: FirstActivity from the launcher, the privacy policy, login, and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppState {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Path relative to the working directory of the test run.
        load(new File("stubs/server/data"));
        registerServices();
        app = RuntimeEnvironment.getApplication();
    }

    private Activity launchFromLauncher() throws Exception {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Fails the test unless a latest dialog exists and is showing.
     */
    private static AlertDialog privacyDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the privacy policy is shown", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void firstStartShowsThePrivacyPolicyFromThePlatformConfig() throws Exception {
        Activity first = launchFromLauncher();

        assertTrue(first instanceof FirstActivity);
        assertEquals("同意协议", privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Both the platform config and the version check are requested during this start.
        assertNotNull(lastRequest("queryPlatConfig.do"));
        assertNotNull("the version check went out first", lastRequest("compareAPPVersion.do"));
    }

    @Test
    public void aLauncherStartIntoTheRunningTaskOnlyFinishes() throws Exception {
        ActivityController<FirstActivity> again = Robolectric.buildActivity(FirstActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Marked as not the task root before setup, so onCreate already sees a start into a
        // running task. Set after setup, the mark would come too late.
        shadowOf(again.get()).setIsTaskRoot(false);
        again.setup();
        settle();
        assertTrue(again.get().isFinishing());
        assertNull("no privacy policy over the running app", ShadowDialog.getLatestDialog());
    }

    @Test
    public void acceptingThePolicyLeadsToLoginWhenOneKeySignInIsNotAvailable() throws Exception {
        launchFromLauncher();
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInUserReachesTheMainScreenWithTheServersTabs() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("api.example/monitor/common/queryPlatConfig.json", "{\"privacy_policy\":\"<p>p</p>\"}");
        // The tab list is the file from that same data folder, read as UTF-8, and supplies the
        // five tabs asserted below.
        data.put("portal.example/web/wechat/nav/v2/queryNavList.json",
                new String(java.nio.file.Files.readAllBytes(new File(
                        "stubs/server/data/portal.example/web/wechat/nav/v2/queryNavList.json").toPath()), "UTF-8"));
        data.put("api.example/auth/user/app/fhm/login/mobilePasswordLogin.json",
                loginData(USER + ",\"user_nick\":\"小安\",\"pregnantDay\":100"));
        // what the tabs read first: the circles the user follows (a page, none yet)
        data.put("portal.example/web/wechat/pregnantcircle/dynamic/queryUserFollowCircle.json", "{\"total\":0,\"records\":[]}");
        seed(data);
        FirstActivity first = (FirstActivity) launchFromLauncher();
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent loginIntent = nextStarted();
        LoginActivity login = (LoginActivity) launch(loginIntent);

        // Switches to password login, fills phone and password and ticks the agreement before
        // clicking login.
        login.findViewById(R.id.tvPasswordLogin).performClick();
        ((EditText) login.findViewById(R.id.etPhone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
        ((android.widget.CheckBox) login.findViewById(R.id.cbAgree)).setChecked(true);
        login.findViewById(R.id.tvLogin).performClick();
        settle();

        // The typed phone reaches mobilePasswordLogin.do as user_phone, and the login screen then
        // closes with RESULT_OK.
        assertEquals("13800000000", sent("mobilePasswordLogin.do").getString("user_phone"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result must be delivered against the very intent the first screen started, which
        // then opens MainActivity.
        shadowOf(first).receiveResult(loginIntent, Activity.RESULT_OK, null);
        Intent mainIntent = nextStarted();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        FragmentActivity main = (FragmentActivity) launch(mainIntent);
        RadioGroup tabs = main.findViewById(R.id.rgBottomMenu);
        String[] names = {"首页", "商家", "孕圈", "监护", "我的"};
        assertEquals(names.length, tabs.getChildCount());
        for (int i = 0; i < names.length; i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            assertEquals(names[i], tab.getText().toString());
            tab.performClick();
            settle();
            Fragment shown = null;
            // Keeps the last fragment that is resumed and whose view is actually on screen.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isResumed() && f.getView() != null && f.getView().isShown()) shown = f;
            }
            assertNotNull("tab " + names[i] + " shows its fragment", shown);
        }
    }
}
