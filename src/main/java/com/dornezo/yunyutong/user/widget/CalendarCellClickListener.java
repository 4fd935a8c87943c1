/*
 * Handles a tap on one calendar cell. It copies the cell's date into the owning CalendarView as
 * both the selected day and the displayed month, makes the adapter redraw the grid, then reports
 * the date to the selection listener if one is set.
 */
package com.dornezo.yunyutong.user.widget;

import android.view.View;

import app.model.CalendarDate;

/**
 * 设置日历单元点击事件
 */
public final class CalendarCellClickListener implements View.OnClickListener {

    public final CalendarView.DateAdapter owner;
    public final CalendarDate date;

    public CalendarCellClickListener(CalendarView.DateAdapter owner, CalendarDate date) {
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
