package com.dornezo.yunyutong.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import app.user.UserInfo;
import testsupport.Screens;
import testsupport.StandIn;

/** The start: FirstActivity from the launcher, the privacy policy, login, and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.load(new File("stubs/server/data"));
        Screens.registerServices();
        app = RuntimeEnvironment.getApplication();
        // the user and the launch debounce are the app's statics: an earlier test class may have left them set
        UserInfo.logout();
        BaseActivity.lastLaunchTime = 0;
    }

    private Activity launchFromLauncher() throws Exception {
        return Screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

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
        assertNotNull(StandIn.lastRequest("queryPlatConfig.do"));
        assertNotNull("the version check went out first", StandIn.lastRequest("compareAPPVersion.do"));
    }

    @Test
    public void acceptingThePolicyLeadsToLoginWhenOneKeySignInIsNotAvailable() throws Exception {
        launchFromLauncher();
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();

        Intent next = Screens.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInUserReachesTheMainScreenWithTheServersTabs() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("api.example/monitor/common/queryPlatConfig.json", "{\"privacy_policy\":\"<p>p</p>\"}");
        data.put("portal.example/web/wechat/nav/v2/queryNavList.json",
                new String(java.nio.file.Files.readAllBytes(new File(
                        "stubs/server/data/portal.example/web/wechat/nav/v2/queryNavList.json").toPath()), "UTF-8"));
        data.put("api.example/auth/user/app/fhm/login/mobilePasswordLogin.json", "{\"token\":\"tok-1\","
                + "\"login_auth_code\":\"c1\",\"login_auth_timestamp\":1700000000000,\"user\":{\"user_id\":\"42\","
                + "\"user_nick\":\"小安\",\"user_phone\":\"13800000000\",\"pregnant_status\":1,\"pregnantDay\":100}}");
        // what the tabs read first: the circles the user follows (a page, none yet)
        data.put("portal.example/web/wechat/pregnantcircle/dynamic/queryUserFollowCircle.json", "{\"total\":0,\"records\":[]}");
        StandIn.seed(data);
        FirstActivity first = (FirstActivity) launchFromLauncher();
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        Intent loginIntent = Screens.nextStarted();
        LoginActivity login = (LoginActivity) Screens.launch(loginIntent);

        login.findViewById(R.id.tvPasswordLogin).performClick();
        ((EditText) login.findViewById(R.id.etPhone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
        ((android.widget.CheckBox) login.findViewById(R.id.cbAgree)).setChecked(true);
        login.findViewById(R.id.tvLogin).performClick();
        Screens.settle();

        JSONObject sent = new JSONObject(StandIn.lastRequest("mobilePasswordLogin.do").getString("body"));
        assertEquals("13800000000", sent.getJSONObject("param").getString("user_phone"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(first).receiveResult(loginIntent, Activity.RESULT_OK, null);
        Intent mainIntent = Screens.nextStarted();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        FragmentActivity main = (FragmentActivity) Screens.launch(mainIntent);
        RadioGroup tabs = main.findViewById(R.id.rgBottomMenu);
        String[] names = {"首页", "商家", "孕圈", "监护", "我的"};
        assertEquals(names.length, tabs.getChildCount());
        for (int i = 0; i < names.length; i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            assertEquals(names[i], tab.getText().toString());
            tab.performClick();
            Screens.settle();
            Fragment shown = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isResumed() && f.getView() != null && f.getView().isShown()) shown = f;
            }
            assertNotNull("tab " + names[i] + " shows its fragment", shown);
        }
    }
}
