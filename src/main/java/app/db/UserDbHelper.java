/*
 * Defines the SQLite schema of yytuser.db at version 7. onCreate builds the user and baby tables
 * and then calls onUpgrade as if the database were at version 1. As a result, new installs and
 * upgraded databases run the same steps and end with the same tables and columns. onUpgrade
 * chooses its starting step from oldVersion and lets each case fall through into the next.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class UserDbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade with the stored version whenever it is lower than this
     * number, and onUpgrade only runs steps that have a matching case.
     */
    public UserDbHelper(Context context) { super(context, "yytuser.db", null, 7); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This table lacks before_pregnant_weight, height, work_status, input_method and
        // is_first_record_weight; upgrade steps 2 and 3 add them.
        db.execSQL("CREATE TABLE IF NOT EXISTS user " +
                "( id TEXT PRIMARY KEY, " +
                "token TEXT," +
                "nick_name TEXT," +
                "gestation_state INTEGER," +
                "avatar TEXT," +
                "real_name TEXT," +
                "birthday LONG," +
                "due_date LONG," +
                "last_menstruation LONG," +
                "next_checkTime LONG," +
                "pregnant_days INTEGER," +
                "id_card_number TEXT," +
                "emergency_contact_number TEXT," +
                "address TEXT," +
                "baby_change TEXT," +
                "mom_change TEXT," +
                "user_phone TEXT," +
                "cur_baby_id TEXT," +
                "baby_birthed_day INTEGER," +
                "is_bind INTEGER," +
                "service_status INTEGER," +
                "login_auth_code TEXT," +
                "login_auth_timestamp LONG," +
                "is_no_disturb INTEGER," +
                "is_article_notification INTEGER," +
                "is_interpret_notification INTEGER," +
                "first_login INTEGER" +
                ")");
        // The composite key lets two users hold babies with the same id, and makes a replace with
        // the same pair overwrite the existing row.
        db.execSQL("CREATE TABLE IF NOT EXISTS baby " +
                "( " +
                "user_id TEXT, " +
                "id TEXT, " +
                "birthday LONG," +
                "avatar TEXT," +
                "nick_name TEXT," +
                "gender INTEGER," +
                "PRIMARY KEY(user_id,id)" +
                ")");

        // Passing 1 makes the switch start at case 2 and run every step through case 7.
        onUpgrade(db, 1, 7);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case ends with a break, so execution starts at oldVersion + 1 and runs to the end.
        // For example, upgrading from version 4 runs case 5 (report), case 6 (images) and case 7
        // (report_voice). A stored version of 7 or more matches no case, and nothing runs.
        switch (oldVersion + 1) {
            case 2:
                // ADD COLUMN fails if the column already exists. Starting from oldVersion keeps
                // any step from running twice on the same database.
                db.execSQL("ALTER TABLE user ADD COLUMN before_pregnant_weight FLOAT");
                db.execSQL("ALTER TABLE user ADD COLUMN height FLOAT");
                db.execSQL("ALTER TABLE user ADD COLUMN work_status INTEGER");
            case 3:
                db.execSQL("ALTER TABLE user ADD COLUMN input_method INTEGER");
                db.execSQL("ALTER TABLE user ADD COLUMN is_first_record_weight INTEGER");
            case 4:
                db.execSQL("CREATE TABLE IF NOT EXISTS alarm " +
                        "( alarm_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "alarm_monday INTEGER," +
                        "alarm_tuesday INTEGER," +
                        "alarm_wednesday INTEGER," +
                        "alarm_thursday INTEGER," +
                        "alarm_friday INTEGER," +
                        "alarm_saturday INTEGER," +
                        "alarm_sunday INTEGER," +
                        "alarm_hour INTEGER," +
                        "alarm_min INTEGER," +
                        "alarm_message TEXT" +
                        ")");
            case 5:
                db.execSQL("CREATE TABLE IF NOT EXISTS report " +
                        "( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "uuid TEXT," +
                        "user_id INTEGER," +
                        "offline_data TEXT," +
                        "data TEXT" +
                        ")");
            case 6:
                db.execSQL("CREATE TABLE IF NOT EXISTS images " +
                        "( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "user_id INTEGER," +
                        "image_path TEXT," +
                        "target_id TEXT" +
                        ")");
            case 7:

                /*
                 * 增加语音数据库表
                 */
                Integer MAX_RETRY_COUNT = ReportVoiceDao.MAX_RETRY_COUNT;
                // Later schema steps go after this case, so the fall-through reaches them from
                // every older version.
                db.execSQL("CREATE TABLE IF NOT EXISTS report_voice " +
                        "( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "uuid TEXT," +
                        "upload_flag INTEGER," +
                        "retry_count INTEGER," +
                        "file_path TEXT" +
                        ")");
        }
    }
}
