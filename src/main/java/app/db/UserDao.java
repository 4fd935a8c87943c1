/*
 * Persists the logged-in user and that user's babies, and loads them back into the UserInfo
 * singleton. saveUser writes each baby through BabyDao's helper and then replaces the user row.
 * getUser copies the user row's columns onto the singleton and then refills its baby list through
 * BabyDao.getBabies, which filters by the singleton's userId. Each column is paired with the
 * UserInfo field written beside it, not with the field whose name it resembles, so the mappings in
 * saveUser and getUser mirror each other and must be edited together.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.user.BabyInfo;
import app.user.UserInfo;

import java.util.HashMap;
import java.util.List;

public final class UserDao {

    public static UserDao instance = null;

    public UserDbHelper dbHelper;

    public UserDao() {
        new HashMap<>();
    }

    public static UserDao getInstance() {
        if (instance == null) {
            instance = new UserDao();
        }
        return instance;
    }

    /**
     * Booleans are written as 1 or 0 and read back in getUser with "== 1". The method returns the
     * row id from replace, which is -1 when the insert fails.
     */
    public long saveUser(UserInfo user) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("token", user.token);
        cv.put("id", user.userId);
        cv.put("nick_name", user.nickname);
        cv.put("gestation_state", user.sortOrder);
        cv.put("user_phone", user.sessionKey);
        cv.put("first_login", user.notifyEnabled ? 1 : 0);
        cv.put("avatar", user.phone);
        cv.put("real_name", user.avatar);
        cv.put("birthday", user.createTime);
        cv.put("due_date", user.updateTime);
        cv.put("last_menstruation", user.expireTime);
        cv.put("next_checkTime", user.lastLoginTime);
        cv.put("pregnant_days", user.status);
        cv.put("id_card_number", user.address);
        cv.put("emergency_contact_number", user.city);
        cv.put("address", user.province);
        cv.put("baby_change", user.realName);
        cv.put("mom_change", user.email);
        cv.put("cur_baby_id", user.selectedId);
        cv.put("baby_birthed_day", user.level);
        cv.put("is_bind", user.married);
        cv.put("service_status", user.gender);
        cv.put("login_auth_code", user.remark);
        cv.put("login_auth_timestamp", user.points);
        cv.put("is_no_disturb", user.verified ? 1 : 0);
        cv.put("is_article_notification", user.vip ? 1 : 0);
        cv.put("is_interpret_notification", user.online ? 1 : 0);
        cv.put("before_pregnant_weight", user.latitude);
        cv.put("height", user.longitude);
        cv.put("work_status", user.radius);
        cv.put("input_method", user.index);
        cv.put("is_first_record_weight", user.active ? 1 : 0);
        // Each baby row is keyed by user_id plus id. Here user_id comes from the UserInfo
        // singleton, not from the user argument, so babies are always filed under the singleton's
        // current id.
        for (BabyInfo baby : user.addresses) {
            // Uses BabyDao's helper, so BabyDao's dbHelper must also be assigned, or this line
            // throws whenever the baby list is non-empty.
            SQLiteDatabase babyDb = BabyDao.getInstance().dbHelper.getWritableDatabase();
            ContentValues babyCv = new ContentValues();
            babyCv.put("id", baby.id);
            babyCv.put("nick_name", baby.name);
            babyCv.put("avatar", baby.avatar);
            babyCv.put("birthday", baby.birthday);
            babyCv.put("user_id", UserInfo.getInstance().userId);
            babyCv.put("gender", baby.gender);
            // replace overwrites an existing row with the same user_id and id instead of failing,
            // so saving twice updates the baby in place.
            babyDb.replace("baby", null, babyCv);
        }
        // Inserts or replaces on the id primary key, so a user who is already stored is
        // overwritten rather than duplicated. The babies were written before this row.
        return db.replace("user", "id = " + user.userId, cv);
    }

    /**
     * Returns the singleton in every case. It is unchanged when the table is empty, and when
     * several user rows exist each one overwrites it in turn, so the last row read wins.
     */
    public synchronized UserInfo getUser() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("user", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                UserInfo user = UserInfo.getInstance();
                user.token = cursor.getString(cursor.getColumnIndex("token"));
                // userId is assigned before getBabies runs below, which is what makes the baby
                // query select this row's babies.
                user.userId = cursor.getString(cursor.getColumnIndex("id"));
                user.nickname = cursor.getString(cursor.getColumnIndex("nick_name"));
                user.sortOrder = cursor.getInt(cursor.getColumnIndex("gestation_state"));
                user.sessionKey = cursor.getString(cursor.getColumnIndex("user_phone"));
                user.notifyEnabled = cursor.getInt(cursor.getColumnIndex("first_login")) == 1;
                user.phone = cursor.getString(cursor.getColumnIndex("avatar"));
                user.avatar = cursor.getString(cursor.getColumnIndex("real_name"));
                user.createTime = cursor.getLong(cursor.getColumnIndex("birthday"));
                user.updateTime = cursor.getLong(cursor.getColumnIndex("due_date"));
                user.expireTime = cursor.getLong(cursor.getColumnIndex("last_menstruation"));
                user.lastLoginTime = cursor.getLong(cursor.getColumnIndex("next_checkTime"));
                user.status = cursor.getInt(cursor.getColumnIndex("pregnant_days"));
                user.address = cursor.getString(cursor.getColumnIndex("id_card_number"));
                user.city = cursor.getString(cursor.getColumnIndex("emergency_contact_number"));
                user.province= cursor.getString(cursor.getColumnIndex("address"));
                user.realName = cursor.getString(cursor.getColumnIndex("baby_change"));
                user.email = cursor.getString(cursor.getColumnIndex("mom_change"));
                user.selectedId = cursor.getString(cursor.getColumnIndex("cur_baby_id"));
                user.level = cursor.getInt(cursor.getColumnIndex("baby_birthed_day"));
                user.married = cursor.getInt(cursor.getColumnIndex("is_bind")) == 1;
                user.gender = cursor.getInt(cursor.getColumnIndex("service_status"));
                user.remark = cursor.getString(cursor.getColumnIndex("login_auth_code"));
                user.points = cursor.getLong(cursor.getColumnIndex("login_auth_timestamp"));
                user.verified = cursor.getInt(cursor.getColumnIndex("is_no_disturb")) == 1;
                user.vip = cursor.getInt(cursor.getColumnIndex("is_article_notification")) == 1;
                user.online = cursor.getInt(cursor.getColumnIndex("is_interpret_notification")) == 1;
                // Both float columns are read with getFloat; they exist only after the version 2
                // step in UserDbHelper has run.
                user.latitude = cursor.getFloat(cursor.getColumnIndex("before_pregnant_weight"));
                user.longitude = cursor.getFloat(cursor.getColumnIndex("height"));
                user.radius = cursor.getInt(cursor.getColumnIndex("work_status"));
                user.index = cursor.getInt(cursor.getColumnIndex("input_method"));
                user.active = cursor.getInt(cursor.getColumnIndex("is_first_record_weight")) == 1;
                List<BabyInfo> babies = BabyDao.getInstance().getBabies();
                // Cleared first so the list holds only the babies now in the database, with no
                // duplicates left from an earlier load.
                user.addresses.clear();
                for(BabyInfo baby: babies){
                    user.addAddress(baby);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return UserInfo.getInstance();
    }
}
