package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UserDbHelperTest {

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    /**
     * Checks containment, not equality, so extra columns at version 7 pass. A missing table gives
     * an empty set and fails the check.
     */
    private static void assertSchema7(SQLiteDatabase db) {
        assertEquals(7, db.getVersion());
        assertTrue(columns(db, "user").containsAll(Set.of("token", "before_pregnant_weight", "height",
                "work_status", "input_method", "is_first_record_weight")));
        assertTrue(columns(db, "baby").containsAll(Set.of("user_id", "id", "gender")));
        assertTrue(columns(db, "alarm").contains("alarm_message"));
        assertTrue(columns(db, "report").contains("offline_data"));
        assertTrue(columns(db, "images").contains("image_path"));
        assertTrue(columns(db, "report_voice").containsAll(Set.of("upload_flag", "retry_count", "file_path")));
    }

    @Test
    public void freshInstallCreatesSchema7() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting the file first means getWritableDatabase has to create every table from
        // nothing.
        context.deleteDatabase("yytuser.db");
        UserDbHelper helper = new UserDbHelper(context);
        assertSchema7(helper.getWritableDatabase());
        helper.close();
    }

    @Test
    public void version4DatabaseUpgradesKeepingItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("yytuser.db");
        // a database as version 4 left it: user (with the v2/v3 columns), baby and alarm
        SQLiteDatabase old = context.openOrCreateDatabase("yytuser.db", Context.MODE_PRIVATE, null);
        // At version 4 only user, baby and alarm exist, so report, images and report_voice must be
        // added by the upgrade.
        old.execSQL("CREATE TABLE user (id TEXT PRIMARY KEY, token TEXT, before_pregnant_weight FLOAT,"
                + " height FLOAT, work_status INTEGER, input_method INTEGER, is_first_record_weight INTEGER)");
        old.execSQL("CREATE TABLE baby (user_id TEXT, id TEXT, birthday LONG, avatar TEXT, nick_name TEXT,"
                + " gender INTEGER, PRIMARY KEY(user_id,id))");
        old.execSQL("CREATE TABLE alarm (alarm_id INTEGER PRIMARY KEY AUTOINCREMENT, alarm_monday INTEGER,"
                + " alarm_tuesday INTEGER, alarm_wednesday INTEGER, alarm_thursday INTEGER, alarm_friday INTEGER,"
                + " alarm_saturday INTEGER, alarm_sunday INTEGER, alarm_hour INTEGER, alarm_min INTEGER,"
                + " alarm_message TEXT)");
        old.execSQL("INSERT INTO user (id, token) VALUES ('u1', 't1')");
        // Stamping version 4 makes the helper run its upgrade from 4 to 7 when the database is
        // next opened through it.
        old.setVersion(4);
        old.close();

        UserDbHelper helper = new UserDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertSchema7(db);
        // The u1 row inserted before the upgrade must still carry token t1, which shows the user
        // table's rows survive the upgrade.
        try (Cursor c = db.rawQuery("SELECT token FROM user WHERE id = ?", new String[]{"u1"})) {
            assertTrue(c.moveToFirst());
            assertEquals("t1", c.getString(0));
        }
        helper.close();
    }
}
