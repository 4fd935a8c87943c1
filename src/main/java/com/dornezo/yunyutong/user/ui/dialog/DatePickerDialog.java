/*
 * Bottom sheet for picking a calendar date on three wheel pickers (year, month, day), returning
 * the choice as epoch milliseconds. The day wheel's range depends on the chosen year and month, so
 * a change on the year or month wheel rebuilds it through getDays. The constructor sets ranges and
 * labels, applies the default date, then refreshes the day wheel once more for the starting year
 * and month.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.widget.YNumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 描述：日期选择弹窗
 */
public class DatePickerDialog extends BottomSheetDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    /**
     * Labels for month values 1 to 12; the month wheel counts months from 1, unlike Calendar.
     */
    private static final String[] MONTHS = new String[]{"1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"};
    private YNumberPicker pickerDay, pickerMonth, pickerYear;
    private OnSelectListener onSelectListener;
    /**
     * month is 1-based here. Calendar reads it as the 0-based index of the following month, and
     * day 0 rolls back to the last day of the month before it, which is the requested month. For
     * example, month 2 lands on the last day of February and gives 28 or 29 entries.
     */
    private Integer[] getDays(int y, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(y, month, 0);
        int maxDay = cal.getActualMaximum(Calendar.DATE);
        Integer[] arr = new Integer[maxDay];
        for (int i = 0; i < maxDay; ++i) {
            arr[i] = i + 1;
        }
        return arr;
    }

    /**
     * Every year from 1900 through the current year, oldest first; the length is the current year
     * minus 1899.
     */
    private Integer[] getYears() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int maxOffset = currentYear - 1900;
        Integer[] years = new Integer[maxOffset + 1];
        for (int i = 0; i <= maxOffset; ++i) {
            years[i] = i + 1900;
        }
        return years;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            this.cancel();
        } else if (id == R.id.finish) {
            Calendar calendar = Calendar.getInstance();
            // The month wheel is 1-based and Calendar 0-based, hence the minus one. Hour, minute
            // and second keep the current time of day, since only the date fields are set.
            calendar.set(pickerYear.getValue(), pickerMonth.getValue() - 1, pickerDay.getValue());
            onSelectListener.onSelect(calendar.getTimeInMillis());
            this.cancel();
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // newVal is a year only when the year wheel fired; the month branch recomputes days with
        // the current year.
        int id = picker.getId();
        Integer[] days = getDays(newVal, pickerMonth.getValue());

        if (id == R.id.year_picker) {
            // The selected day resets to the 1st, and the old labels are cleared before the range
            // changes so that the label array matches the new range.
            pickerDay.setDisplayedValues(null);
            pickerDay.setValue(days[0]);
            pickerDay.setMinValue(days[0]);
            pickerDay.setMaxValue(days[days.length - 1]);
            String[] ns = new String[days.length];
            for (int i = 0; i < days.length; i++) {
                ns[i] = days[i] + "日";
            }
            pickerDay.setDisplayedValues(ns);
        } else if (id == R.id.month_picker) {
            days = getDays(pickerYear.getValue(), newVal);
            pickerDay.setDisplayedValues(null);
            pickerDay.setValue(days[0]);
            pickerDay.setMinValue(days[0]);
            pickerDay.setMaxValue(days[days.length - 1]);
            String[] ns = new String[days.length];
            for (int i = 0; i < days.length; i++) {
                ns[i] = days[i] + "日";
            }
            pickerDay.setDisplayedValues(ns);
        }
    }

    public interface OnSelectListener {

        /**
         * 选择完毕
         *
         * @param picked
         */
        void onSelect(long picked);
    }

    public DatePickerDialog(Context context, OnSelectListener onSelectListener, String title) {
        this(context, onSelectListener, title, 0);
    }

    public DatePickerDialog(Context context, OnSelectListener onSelectListener, String title, long defaultDate) {
       this(context, onSelectListener, title, defaultDate, false);
    }

    public DatePickerDialog(Context context, OnSelectListener onSelectListener, String title, long defaultDate, boolean isAdultAge) {
        super(context);
        this.onSelectListener = onSelectListener;

        setContentView(R.layout.dialog_date_picker);
        ((TextView) findViewById(R.id.title)).setText(title);
        pickerYear = findViewById(R.id.year_picker);
        pickerMonth = findViewById(R.id.month_picker);
        pickerDay = findViewById(R.id.day_picker);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.finish).setOnClickListener(this);
        Integer[] years = getYears();

        pickerYear.setOnValueChangedListener(this);
        // With isAdultAge the year wheel offers only the current year and the next one; otherwise
        // it spans 1900 to the current year.
        if (isAdultAge) {
            pickerYear.setMinValue(years[years.length - 1]);
            pickerYear.setMaxValue(years[years.length - 1] + 1);
            pickerYear.setDisplayedValues(new String[]{years[years.length - 1] + "年",(years[years.length - 1] + 1) + "年"});
        } else {
            pickerYear.setMinValue(years[0]);
            pickerYear.setMaxValue(years[years.length - 1]);
            String[] ns = new String[years.length];
            for (int i = 0; i < years.length; i++) {
                ns[i] = years[i] + "年";
            }
            pickerYear.setDisplayedValues(ns);
        }

        pickerMonth.setOnValueChangedListener(this);
        pickerMonth.setMinValue(1);
        pickerMonth.setMaxValue(12);
        pickerMonth.setDisplayedValues(MONTHS);
        // Built from the wheels' values before any default is applied; the refresh at the end
        // corrects it for the starting year and month.
        Integer[] days = getDays(pickerYear.getValue(), pickerMonth.getValue());

        pickerDay.setMinValue(days[0]);
        pickerDay.setMaxValue(days[days.length - 1]);
        String[] ns = new String[days.length];
        for (int i = 0; i < days.length; i++) {
            ns[i] = days[i] + "日";
        }
        pickerDay.setDisplayedValues(ns);
        // Zero means no default, so the wheels start on today. Otherwise the millis are split into
        // local year, 1-based month and day through Date's fields, which count years from 1900 and
        // months from 0.
        if (defaultDate != 0) {
            Date date = new Date(defaultDate);
            pickerYear.setValue(date.getYear() + 1900);
            pickerMonth.setValue(date.getMonth() + 1);
            pickerDay.setValue(date.getDate());
        } else {
            pickerYear.setValue(years[years.length - 1]);
            pickerMonth.setValue(Calendar.getInstance().get(Calendar.MONTH) + 1);
            pickerDay.setValue(Calendar.getInstance().get(Calendar.DATE));
        }
        // setValue fires no listener, so the day range is refreshed for the chosen year and month.
        int day = pickerDay.getValue();
        // Passing the month wheel makes onValueChange rebuild the days for the current year and
        // month; the rebuild resets the day to 1, so the day saved just above is put back
        // afterwards.
        onValueChange(pickerMonth, pickerMonth.getValue(), pickerMonth.getValue());
        pickerDay.setValue(day);
    }
}
