/*
 * Drives the app from its launcher entry through FirstActivity once the privacy policy has been
 * answered or is already agreed. Each test starts with the platform config answering with a short
 * policy. Tests set the stored agreement version or the logged-in user before launching, then
 * check which screen was started, what was stored and whether the first screen finishes. The
 * console test opens ConsoleActivity on its own.
 */
package com.dornezo.yunyutong.user.ui;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import util.Prefs;
import testsupport.AppState;
import testsupport.Screens;

/** The start beyond the policy's acceptance: declining it, the stored agreement version, the relay, the console. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest extends AppState {
    /**
     * CONFIG is a host and path ending in .json, while requests are looked up below by their .do
     * names. POLICY is a config body whose privacy_policy holds one short HTML paragraph.
     */
    private static final String CONFIG = "api.example/monitor/common/queryPlatConfig.json", POLICY = "{\"privacy_policy\":\"<p>p</p>\"}";

    @Before
    public void setUp() throws Exception {
        seed(CONFIG, POLICY);
        registerServices();
    }

    /**
     * Starts the app with the package's launch intent, so the activity under test is the one the
     * launcher opens.
     */
    private static Activity launch() throws Exception {
        return Screens.launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    @Test
    public void decliningThePolicyIsRememberedAndACancelledLoginEndsTheStart() throws Exception {
        Activity first = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The decline still leads to login, and the agreement version is stored anyway.
        Intent login = started(LoginActivity.class);
        assertEquals("1.0.0", Prefs.getString("currAgreementVersion"));

        // RESULT_CANCELED for that same login intent ends the start: the first screen finishes and
        // nothing else is started.
        shadowOf(first).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());
        assertNull("no main screen", nextStarted());
    }

    @Test
    public void theAgreementOfThisVersionSkipsThePolicyAndALoggedInUserGoesToMain() throws Exception {
        // An agreement stored under 0.9.0, older than the 1.0.0 stored elsewhere here, must bring
        // the policy back.
        Prefs.putString("currAgreementVersion", "0.9.0");
        launch();
        assertTrue("an older agreement shows the policy again", ShadowDialog.getLatestDialog().isShowing());

        // Clears the recorded dialogs so the null check below sees only the second launch.
        ShadowDialog.reset();
        Prefs.putString("currAgreementVersion", "1.0.0");
        logIn(user(",\"pregnant_status\":1"));
        seed();
        Activity first = launch();
        assertNull(ShadowDialog.getLatestDialog());
        // With the current agreement on record, the platform config is not requested at all.
        assertNull(lastRequest("queryPlatConfig.do"));
        started(MainActivity.class);
        assertTrue(first.isFinishing());
    }

    @Test
    public void theRelayHandsAnOkOnAndTheMainScreenOpens() throws Exception {
        Prefs.putString("currAgreementVersion", "1.0.0");
        Activity first = launch();
        started(LoginActivity.class);
        // what the one-key flow does after its own login: relay RESULT_OK through EmptyActivity
        EmptyActivity.launch(first, Activity.RESULT_OK, 0, false);
        Intent relay = started(EmptyActivity.class);
        Activity empty = open(relay, EmptyActivity.class);
        assertTrue(empty.isFinishing());
        // The relay's result reaches the first screen as the answer to the relay intent, and its
        // RESULT_OK opens MainActivity.
        returnResult(first, relay, empty);
        started(MainActivity.class);
        assertTrue(first.isFinishing());
    }

    @Test
    public void theConsoleStoresTheEnvironmentAndAsksForARestart() throws Exception {
        Activity console = open(ConsoleActivity.class);
        CheckBox production = console.findViewById(R.id.cbModel);
        // The box starts checked, matching the production_env default of true read below. One
        // click stores false, answers RESULT_OK and closes.
        assertTrue(production.isChecked());
        production.performClick();
        assertFalse(Prefs.preferences.getBoolean("production_env", true));
        assertEquals(Activity.RESULT_OK, shadowOf(console).getResultCode());
        assertTrue(console.isFinishing());
    }
}
