/*
 * Reads every row of the alarm table into AlarmInfo objects through a lazily created shared
 * instance. The dbHelper field is public and is not set in this class, so whoever obtains the
 * instance must assign it before getAlarms runs; otherwise the first database call fails.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dornezo.yunyutong.user.ui.countfetal.AlarmInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AlarmDao {
    public static AlarmDao instance = null;

    public UserDbHelper dbHelper;

    public AlarmDao() {
        new HashMap<>();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call; a
     * freshly created instance has a null dbHelper.
     */
    public static AlarmDao getInstance() {
        if (instance == null) {
            instance = new AlarmDao();
        }
        return instance;
    }

    /**
     * Returns an empty list, not null, when the table has no rows, and closes the cursor on both
     * paths.
     */
    public synchronized List<AlarmInfo> getAlarms() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("alarm", null, null, null, null, null, null);
        List<AlarmInfo> alarms;
        if (cursor.moveToFirst()) {
            alarms = new ArrayList<>();
            do {
                AlarmInfo alarmInfo = new AlarmInfo();
                alarmInfo.setId(cursor.getInt(cursor.getColumnIndex("alarm_id")));
                alarmInfo.setMessage(cursor.getString(cursor.getColumnIndex("alarm_message")));
                alarmInfo.setHour(cursor.getInt(cursor.getColumnIndex("alarm_hour")));
                alarmInfo.setMin(cursor.getInt(cursor.getColumnIndex("alarm_min")));
                // Each weekday flag is true only when its column holds exactly 1, so 0, 2 or any
                // other stored number reads as off.
                alarmInfo.setMonday(cursor.getInt(cursor.getColumnIndex("alarm_monday")) == 1);
                alarmInfo.setTuesday(cursor.getInt(cursor.getColumnIndex("alarm_tuesday")) == 1);
                alarmInfo.setWednesday(cursor.getInt(cursor.getColumnIndex("alarm_wednesday")) == 1);
                alarmInfo.setThursday(cursor.getInt(cursor.getColumnIndex("alarm_thursday")) == 1);
                alarmInfo.setFriday(cursor.getInt(cursor.getColumnIndex("alarm_friday")) == 1);
                alarmInfo.setSaturday(cursor.getInt(cursor.getColumnIndex("alarm_saturday")) == 1);
                alarmInfo.setSunday(cursor.getInt(cursor.getColumnIndex("alarm_sunday")) == 1);
                alarms.add(alarmInfo);
            } while (cursor.moveToNext());
        } else {
            alarms = new ArrayList<>();
        }
        cursor.close();
        return alarms;
    }
}
