package app.model;

/**
 * One cell of CalendarView. A blank cell pads the row before day 1. pointType marks a day that
 * carries data (0 to 2 get a point); -1 means none.
 */
public final class CalendarDate {
    public int year, month, day;
    public boolean blank;
    public boolean otherMonth;
    public int pointType = -1;

    public CalendarDate(boolean blank) {
        this.blank = blank;
    }

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getPointType() { return pointType; }
    public boolean isBlank() { return blank; }
    public boolean isOtherMonth() { return otherMonth; }
}
