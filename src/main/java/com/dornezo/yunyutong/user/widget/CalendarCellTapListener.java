/*
 * Behaves the same way as the click listener for calendar cells. On tap, the cell's year, month
 * and day become the selection and the display jumps to that month. The adapter then rebinds the
 * grid, and only after that is a non-null listener told the date.
 */
package com.dornezo.yunyutong.user.widget;

import android.view.View;

import app.model.CalendarDate;

public final class CalendarCellTapListener implements View.OnClickListener {

    public final CalendarView.DateAdapter owner;
    public final CalendarDate date;

    public CalendarCellTapListener(CalendarView.DateAdapter owner, CalendarDate date) {
        this.owner = owner;
        this.date = date;
    }

    @Override
    public void onClick(View v) {
        owner.calendarView.currentYear = date.year;
        owner.calendarView.currentMonth = date.month;
        owner.calendarView.currentDay = date.day;
        owner.calendarView.displayYear = owner.calendarView.currentYear;
        owner.calendarView.displayMonth = owner.calendarView.currentMonth;
        owner.calendarView.adapter.notifyDataSetChanged();
        if (owner.calendarView.listener != null) {
            owner.calendarView.listener.onSelected(date);
        }
    }
}
