/*
 * Tests the pregnancy state screen, whose RecyclerView holds one row per state with a checkbox,
 * and the screens it opens. row and rows read the screen kept in the state field, so each test
 * assigns state first. Leaving through tb_left saves the checked state: pregnancy is refused
 * without a due date, and preparing sends the last period. The tests also check that the date
 * picker's February ends on the 29th in 2024, and that a baby can be added and deleted.
 */
package com.dornezo.yunyutong.user.ui.account;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.login.CompleteInfoActivity;
import app.db.UserDao;
import app.user.UserInfo;
import util.DateUtils;
import testsupport.AppState;

/** The pregnancy state: preparing, pregnant or a baby's mother, the dates, and the babies. */
@RunWith(RobolectricTestRunner.class)
public class StateTest extends AppState {
    /**
     * Assigned by each test when it opens StateActivity. row and rows read it.
     */
    private Activity state;

    /**
     * Takes the row by adapter position, which needs that row bound; an unbound one gives a null
     * holder and throws.
     */
    private View row(int position, int id) {
        RecyclerView rv = state.findViewById(R.id.rvState);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private int rows() {
        return ((RecyclerView) state.findViewById(R.id.rvState)).getAdapter().getItemCount();
    }

    @Test
    public void theLastPeriodIsEditedAndPreparingSavedButPregnancyNeedsADueDate() throws Exception {
        logIn(user(",\"pregnant_status\":0"));
        state = open(StateActivity.class);
        // Row 1 is checked with no due date set, so leaving toasts 请设置预产期 and sends no switch
        // request.
        row(1, R.id.cbState).performClick();
        click(state, R.id.tb_left);
        assertEquals("请设置预产期", toast());
        assertNull(lastRequest("switchToPregnanting.do"));

        // Row 0's add button edits the last period date, and the row's description then ends with
        // the picked 2024-01-10.
        row(0, R.id.ivAdd).performClick();
        Intent editIntent = started(EditStateActivity.class);
        Activity edit = open(editIntent, EditStateActivity.class);
        click(edit, R.id.tvDate);
        pickDate(2024, 1, 10);
        click(edit, R.id.tvSave);
        returnResult(state, editIntent, edit);
        assertTrue(((android.widget.TextView) row(0, R.id.tvStateDesc)).getText().toString().endsWith("2024-01-10"));

        row(0, R.id.cbState).performClick();
        click(state, R.id.tb_left);
        String sentDay = sent("switchToPrepare.do").getString("last_menstrual_date");
        assertEquals("2024-01-10", DateUtils.formatDateTime(Long.parseLong(sentDay), "yyyy-MM-dd"));
        assertEquals(Activity.RESULT_OK, shadowOf(state).getResultCode());
        // With the cached instance cleared, the checks below read values that must have been
        // stored.
        UserInfo.instance = null;
        // The stored user's sortOrder is 0, and UserInfo's expireTime holds the last period date
        // that was sent.
        assertEquals(0, UserDao.getInstance().getUser().sortOrder);
        assertEquals(Long.parseLong(sentDay), UserInfo.getInstance().expireTime);
    }

    @Test
    public void aLastPeriodInFebruaryIsEditedWithinFebruarysDays() throws Exception {
        // GregorianCalendar months start at zero, hence the FEBRUARY constant rather than 2.
        long feb10 = new GregorianCalendar(2024, Calendar.FEBRUARY, 10).getTimeInMillis();
        logIn(user(",\"pregnant_status\":0,\"last_menstrual_date\":" + feb10));
        state = open(StateActivity.class);
        row(0, R.id.ivAdd).performClick();
        Intent editIntent = started(EditStateActivity.class);
        Activity edit = open(editIntent, EditStateActivity.class);
        assertEquals("2024-02-10", text(edit, R.id.tvDate));
        click(edit, R.id.tvDate);
        NumberPicker days = ShadowDialog.getLatestDialog().findViewById(R.id.day_picker);
        assertEquals(10, days.getValue());
        // The day picker's maximum is 29 because 2024 is a leap year. pickDate then takes that
        // maximum to land on the 29th.
        assertEquals("2024 is a leap year", 29, days.getMaxValue());
        pickDate(2024, 2, days.getMaxValue());
        assertEquals("2024-02-29", text(edit, R.id.tvDate));
    }

    @Test
    public void aBabyIsAddedWithItsDataAndDeleted() throws Exception {
        logIn(user(",\"pregnant_status\":1"));
        // createBaby answers with the id b-8, which must end up on the first entry of UserInfo's
        // addresses.
        seed(API + "my/createBaby.json", "\"b-8\"");
        state = open(StateActivity.class);
        click(state, R.id.tvAddBaby);
        Intent addIntent = started(CompleteInfoActivity.class);
        Activity info = open(addIntent, CompleteInfoActivity.class);
        // Saving without a nickname is refused with 请输入宝宝昵称.
        click(info, R.id.tvSave);
        assertEquals("请输入宝宝昵称", toast());
        type(info, R.id.etBabyNickname, "豆豆");
        click(info, R.id.tvBabyBirth);
        pickDate(2024, 3, 15);
        click(info, R.id.tvSave);
        returnResult(state, addIntent, info);

        JSONObject p = sent("createBaby.do");
        assertEquals("豆豆", p.getString("baby_name"));
        // No gender was chosen, and gender 0 is sent.
        assertEquals("0", p.getString("gender"));
        // The row count goes to 3 only after the create answer arrives, so the test waits for it.
        await(() -> rows() == 3);
        assertEquals("b-8", UserInfo.getInstance().addresses.get(0).id);

        row(2, R.id.ivDelete).performClick();
        await(() -> rows() == 2);
        // deleteBaby sends the id b-8 as its bare param. The rows drop back to 2 and UserInfo's
        // addresses ends empty.
        assertEquals("b-8", body("deleteBaby.do").getString("param"));
        assertTrue(UserInfo.getInstance().addresses.isEmpty());
    }
}
