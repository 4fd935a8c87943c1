package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期时间格式化与孕期天数换算
 */
public class DateUtils {

    /**
     * Formats a timestamp with a SimpleDateFormat pattern. An empty pattern gives "yyyy年MM月dd日".
     */
    public static String formatDateTime(long millis, String pattern) {
        String p = pattern == null || pattern.isEmpty() ? "yyyy年MM月dd日" : pattern;
        return new SimpleDateFormat(p, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Message time: "HH:mm" for today, "MM-dd HH:mm" earlier this year, else "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        if (time.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            return formatDateTime(millis, "yyyy-MM-dd HH:mm");
        }
        return formatDateTime(millis, time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                ? "HH:mm" : "MM-dd HH:mm");
    }

    /**
     * Formats a length of time in ms. An empty pattern gives minutes and seconds, with the minutes
     * not wrapping at an hour (3725000 gives "62:05"); other patterns apply without a time zone.
     */
    public static String formatDuration(long millis, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return String.format(Locale.getDefault(), "%02d:%02d", millis / 60000, millis / 1000 % 60);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The same local time the given number of calendar days later (earlier when negative).
     */
    public static long addDays(long millis, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    /**
     * The date the given number of days after millis, as "yyyy-MM-dd".
     */
    public static String getDateAfterDays(long millis, int days) {
        return formatDateTime(addDays(millis, days), "yyyy-MM-dd");
    }

    /**
     * A pregnancy day count as weeks and days, e.g. 255 gives "36周+3天".
     */
    public static String formatPregnantDay(int days) {
        return days / 7 + "周+" + days % 7 + "天";
    }
}
