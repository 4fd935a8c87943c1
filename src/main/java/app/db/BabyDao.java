/*
 * Deletes and lists the baby rows that belong to the user whose id is in the UserInfo singleton,
 * so that id must be loaded before either method is called. The database helper comes from outside
 * through the public dbHelper field.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.user.BabyInfo;
import app.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BabyDao {

    public static BabyDao instance = null;

    public UserDbHelper dbHelper;

    public BabyDao() {
        new HashMap<>();
    }

    public static BabyDao getInstance() {
        if (instance == null) {
            instance = new BabyDao();
        }
        return instance;
    }

    /**
     * Matches both the current user id and the baby id, which together form the table's primary
     * key, so at most one row is removed. Returns the number of rows deleted, which is 0 when
     * nothing matched.
     */
    public int deleteBaby(BabyInfo baby) {
        int rst = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        rst = db.delete("baby", "user_id = ? and id = ?", new String[]{UserInfo.getInstance().userId, baby.id});
        return rst;
    }

    public synchronized List<BabyInfo> getBabies() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("baby", null, "user_id = ?", new String[] {UserInfo.getInstance().userId}, null, null, null);
        List<BabyInfo> babies = new ArrayList<>();
        // Yields an empty list when the current user has no babies.
        if (cursor.moveToFirst()) {
            do {
                BabyInfo baby = new BabyInfo();
                baby.id = cursor.getString(cursor.getColumnIndex("id"));
                baby.name = cursor.getString(cursor.getColumnIndex("nick_name"));
                baby.birthday = cursor.getLong(cursor.getColumnIndex("birthday"));
                baby.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                baby.gender = cursor.getInt(cursor.getColumnIndex("gender"));
                babies.add(baby);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return babies;
    }
}
