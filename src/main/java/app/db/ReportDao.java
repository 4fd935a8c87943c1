/*
 * Removes offline report rows by uuid and collects the offline_data text of the rows owned by the
 * user in the UserInfo singleton.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ReportDao {
    public static ReportDao instance = null;

    public UserDbHelper dbHelper;

    public ReportDao() {
        new HashMap<>();
    }

    public static ReportDao getInstance() {
        if (instance == null) {
            instance = new ReportDao();
        }
        return instance;
    }

    /**
     * Returns how many rows carried this uuid. More than one is possible because the report table
     * puts no unique constraint on uuid.
     */
    public int deleteReport(String uuid) {
        int rst = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        rst = db.delete("report", "uuid = ?", new String[]{uuid});
        return rst;
    }

    public synchronized List<String> getOfflineReports() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("report", null, null, null, null, null, null);
        List<String> reports = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                // Filtering happens here in Java, not in the query. Every row is read, and only
                // rows whose user_id, read back as text, equals the singleton's userId string are
                // kept.
                String tempUserId = cursor.getString(cursor.getColumnIndex("user_id"));
                if (UserInfo.getInstance().userId.equals(tempUserId)) {
                    String report = cursor.getString(cursor.getColumnIndex("offline_data"));
                    reports.add(report);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return reports;
    }
}
