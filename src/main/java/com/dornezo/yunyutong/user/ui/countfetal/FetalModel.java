package com.dornezo.yunyutong.user.ui.countfetal;

/**
 * One fetal movement counting session (times in milliseconds): actualCount is every tap
 * (click_count), validCount the movements that count (valid_count).
 */
public class FetalModel {
    private long startTime;
    private long endTime;
    private long duration;
    private int actualCount;
    private int validCount;

    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDuration() { return duration; }
    public int getActualCount() { return actualCount; }
    public int getValidCount() { return validCount; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public void setDuration(long duration) { this.duration = duration; }
    public void setActualCount(int actualCount) { this.actualCount = actualCount; }
    public void setValidCount(int validCount) { this.validCount = validCount; }
}
