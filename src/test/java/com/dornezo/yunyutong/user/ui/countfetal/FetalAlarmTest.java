/*
 * Tests fetal-movement reminders. AddAlarmActivity takes an hour and a minute from two wheel
 * pickers and weekdays from a repeat dialog, and returns its result to FetalAlarmActivity. The
 * list screen then sends a set-alarm Intent to the clock app, stores the alarm through AlarmDao
 * and lists it; switching a row off sends a dismiss Intent, deletes the stored alarm and removes
 * the row. turn drives a picker and repeat drives the repeat dialog.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.WheelPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.db.AlarmDao;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;

/** Fetal-movement reminders: set one with the wheels and weekdays, it goes to the clock app and the alarm table; switch it off. */
@RunWith(RobolectricTestRunner.class)
public class FetalAlarmTest extends ToolsTestBase {

    /** Drags a wheel slowly up by this many items and lets go. */
    private static void turn(WheelPicker wheel, int items) {
        // one item is two lines of the wheel's 18sp text
        int step = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, wheel.getResources().getDisplayMetrics()) * 2) * items;
        // Every event shares the down time t; the later event times space the moves a second
        // apart.
        long t = SystemClock.uptimeMillis();
        // The drag starts at the bottom edge and moves up by step pixels: at a density of 1, 18sp
        // is 18 px, one item 36 px, so 7 items make 252 px.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() - 1;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two moves to the same point a second apart leave no speed at release, so the wheel
        // settles on the item without flinging.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y - step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - step, 0));
        settle();
    }

    /** Sets the weekday boxes of the repeat dialog and confirms; returns the summary shown. */
    private static String repeat(Activity add, int... boxes) {
        click(add, R.id.layoutRepeat);
        // The sheet's views are reached through the root view of the latest dialog's confirm
        // button.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.ivConfirm).getRootView();
        // Every box is cleared first so only the given boxes end up checked, whatever the dialog
        // held before.
        for (int id : new int[]{R.id.cbSunday, R.id.cbMonday, R.id.cbTuesday, R.id.cbWednesday, R.id.cbThursday, R.id.cbFriday, R.id.cbSaturday}) {
            ((CheckBox) sheet.findViewById(id)).setChecked(false);
        }
        for (int id : boxes) ((CheckBox) sheet.findViewById(id)).setChecked(true);
        tapDialog(R.id.ivConfirm);
        return text(add, R.id.tvRepeat);
    }

    @Test
    public void addedAlarmGoesToTheClockAndTheListAndSwitchingItOffRemovesIt() throws Exception {
        Activity list = open(new Intent(), FetalAlarmActivity.class);
        click(list, R.id.ivAddAlarm);
        Intent addIntent = started(AddAlarmActivity.class);
        Activity add = launch(addIntent);

        turn(add.findViewById(R.id.pickerHour), 7);
        turn(add.findViewById(R.id.pickerMin), 30);
        // Monday and Wednesday are summarised as 周一周三.
        assertEquals("周一周三", repeat(add, R.id.cbMonday, R.id.cbWednesday));
        click(add, R.id.tb_right);
        assertTrue(add.isFinishing());
        // Delivers the add screen's result to the list screen for the Intent it started.
        returnResult(list, addIntent, add);

        Intent clock = nextStarted();
        assertEquals(AlarmClock.ACTION_SET_ALARM, clock.getAction());
        assertEquals(7, clock.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, clock.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // EXTRA_DAYS uses java.util.Calendar day numbers, where Monday is 2 and Wednesday is 4.
        assertEquals(List.of(2, 4), clock.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        assertEquals("数胎动提醒", clock.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        RecyclerView rows = list.findViewById(R.id.rvAlarmList);
        assertEquals(List.of("07:30"), texts(rows));
        AlarmInfo stored = AlarmDao.getInstance().getAlarms().get(0);
        // The stored alarm keeps the same weekday flags.
        assertTrue(stored.isMonday() && stored.isWednesday() && !stored.isSunday());

        // Switching the row off dismisses the clock alarm and deletes it from the table and the
        // list.
        rows.getChildAt(0).findViewById(R.id.cbSwitch).performClick();
        assertEquals("已关闭提醒", toast());
        Intent off = nextStarted();
        assertEquals(AlarmClock.ACTION_DISMISS_ALARM, off.getAction());
        // The dismiss Intent searches by time, so it carries the alarm's hour.
        assertEquals(AlarmClock.ALARM_SEARCH_MODE_TIME, off.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE));
        assertEquals(7, off.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(0, AlarmDao.getInstance().getAlarms().size());
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void repeatSummaryAndLeavingWithoutSaving() throws Exception {
        Activity add = open(new Intent(), AddAlarmActivity.class);
        // All seven days are summarised as 每天, and no day as 不重复.
        assertEquals("每天", repeat(add, R.id.cbSunday, R.id.cbMonday, R.id.cbTuesday, R.id.cbWednesday, R.id.cbThursday,
                R.id.cbFriday, R.id.cbSaturday));
        assertEquals("不重复", repeat(add));

        click(add, R.id.tb_left);
        // Leaving by the left toolbar button sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }
}
