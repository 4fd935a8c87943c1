/*
 * Follows a user whose pregnant_status is -1 through choosing a stage and completing that stage's
 * data. The first test logs in by SMS code, which starts SelectStateActivity; choosing pregnancy
 * opens CompleteInfoActivity, and the results are handed back one screen at a time until login
 * finishes. The second test logs the user in directly and checks that preparing is sent at once
 * while a born baby needs a nickname, a birth date and a gender. day() turns the numeric time a
 * request carries into yyyy-MM-dd for comparison.
 */
package com.dornezo.yunyutong.user.ui.login;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;
import app.db.UserDao;
import app.user.UserInfo;
import util.DateUtils;
import testsupport.AppState;

/** After the first login the user must pick a pregnancy stage and complete her or the baby's data. */
@RunWith(RobolectricTestRunner.class)
public class SelectStateTest extends AppState {

    private static String day(JSONObject p, String key) throws Exception {
        return DateUtils.formatDateTime(Long.parseLong(p.getString(key)), "yyyy-MM-dd");
    }

    @Test
    public void firstLoginChoosesPregnancyAndCompletesTheDueDate() throws Exception {
        seed(LOGIN + "mobileValidateCodeLogin.json", loginData(user(",\"pregnant_status\":-1")));
        Activity login = open(LoginActivity.class);
        type(login, R.id.etPhone, "13800000006");
        type(login, R.id.etVerification, "2468");
        ((CheckBox) login.findViewById(R.id.cbAgree)).setChecked(true);
        click(login, R.id.tvLogin);
        Intent selIntent = started(SelectStateActivity.class);
        Activity sel = open(selIntent, SelectStateActivity.class);
        // A back press before a stage is chosen must leave the screen open.
        sel.onBackPressed();
        assertFalse("no way back before a stage is chosen", sel.isFinishing());

        click(sel, R.id.rbStatePregnancy);
        Intent infoIntent = started(CompleteInfoActivity.class);
        Activity info = open(infoIntent, CompleteInfoActivity.class);
        type(info, R.id.etRealName, "林安");
        click(info, R.id.tvDueDate);
        // Year 0 keeps whatever year the dialog offers, so only the -12-01 ending of the due date
        // is checked.
        pickDate(0, 12, 1);
        click(info, R.id.tvSave);
        JSONObject p = sent("completePregnanting.do");
        assertEquals("林安", p.getString("real_name"));
        assertTrue(day(p, "expected_date").endsWith("-12-01"));

        // Results travel back in order, first from info to sel and then from sel to login, and
        // each step needs the intent that started the screen.
        returnResult(sel, infoIntent, info);
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        returnResult(login, selIntent, sel);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Clearing the cached instance makes the check read the user saved through UserDao, where
        // the chosen stage must be 1.
        UserInfo.instance = null;
        assertEquals("the stage is stored", 1, UserDao.getInstance().getUser().sortOrder);
    }

    @Test
    public void preparingIsSentAtOnceAndABornBabyNeedsItsData() throws Exception {
        // Logging in with pregnant_status -1 lets the selection screen open on its own.
        logIn(user(",\"pregnant_status\":-1"));
        Activity sel = open(SelectStateActivity.class);
        click(sel, R.id.rbStatePrepare);
        // Preparing needs no more data: completePrepare is sent and the screen finishes.
        assertNotNull(sent("completePrepare.do"));
        assertTrue(sel.isFinishing());

        sel = open(SelectStateActivity.class);
        click(sel, R.id.rbStateBirth);
        Activity info = follow(CompleteInfoActivity.class);
        type(info, R.id.etBabyNickname, "豆豆");
        click(info, R.id.tvBabyBirth);
        // Here the year is set explicitly, so the whole date 2024-03-15 can be compared.
        pickDate(2024, 3, 15);
        click(info, R.id.rbGenderGirl);
        click(info, R.id.tvSave);
        JSONObject p = sent("completeBabyBirthed.do");
        assertEquals("豆豆", p.getString("baby_name"));
        // The girl button is expected to send gender 1.
        assertEquals("1", p.getString("gender"));
        assertEquals("2024-03-15", day(p, "baby_birthday"));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }
}
