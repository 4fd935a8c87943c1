/*
 * Data holder for one calendar entry, filled from the list response in PregnantCalendarActivity
 * and read by PregnantCalendarAdapter. Each setter stores its value, and each getter returns it
 * unchanged.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.calendar;

public class PregnantCalendarModel {

    /**
     * Raw start_time and end_time values, which the adapter formats into a "start 至 end" date
     * range.
     */
    private long startTime;
    private long endTime;
    /**
     * The value "show_current" marks the entry whose row shows the marker image.
     */
    private String tag;
    private String title;
    private String desc;
    /**
     * Passed to CalendarDetailActivity when the row is tapped, and sent from there as calendar_id.
     */
    private int id;
    private String timeDesc;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimeDesc(String timeDesc) {
        this.timeDesc = timeDesc;
    }

    public String getTimeDesc() {
        return timeDesc;
    }
}
