/*
 * Robolectric tests that write rows into the database the DAOs read, then check what the DAOs
 * return. Each test starts from a logged-out session with user id 6 set, so DAOs that filter by
 * the current user see only rows tagged 6. The user and baby test writes through UserDao and
 * deletes through BabyDao. The others insert raw ContentValues through the helper's writable
 * database, then read back through AlarmDao, ReportDao and ReportVoiceDao.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.user.BabyInfo;
import app.user.UserInfo;
import com.dornezo.yunyutong.user.ui.countfetal.AlarmInfo;

/** The DAOs over the app's database, with rows written the way the screens write them. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Logging out before setting the id starts every test from a cleared session, and tearDown
        // clears it again afterwards.
        UserInfo.logout();
        UserInfo.getInstance().userId = "6";
        // The raw inserts below go through the same helper the DAOs use, so they land in the
        // tables those DAOs query.
        db = UserDao.getInstance().dbHelper.getWritableDatabase();
    }

    @After
    public void tearDown() {
        UserInfo.logout();
    }

    /**
     * Every baby gets the same fixed birthday, so the two added below differ only in id, name and
     * gender.
     */
    private static BabyInfo baby(String id, String name, int gender) {
        BabyInfo b = new BabyInfo();
        b.id = id;
        b.name = name;
        b.gender = gender;
        b.birthday = 1600000000000L;
        return b;
    }

    @Test
    public void theUserAndHerBabiesComeBackFieldForField() {
        UserInfo u = UserInfo.getInstance();
        u.nickname = "token-1";
        u.email = "小安";
        u.phone = "http://cdn.example/a.png";
        u.sortOrder = 2;
        u.updateTime = 1700000000000L;
        u.selectedId = "b2";
        u.vip = false;
        u.latitude = 52.5f;
        u.addresses.add(baby("b1", "大宝", 0));
        u.addresses.add(baby("b2", "二宝", 1));
        // The user is saved twice, and exactly two babies are still read back, which checks that a
        // repeated save does not duplicate baby rows.
        UserDao.getInstance().saveUser(u);
        UserDao.getInstance().saveUser(u);

        // The static instance is cleared before reading, so the assertions check what getUser
        // produces rather than the object just filled in.
        UserInfo.instance = null;
        UserInfo back = UserDao.getInstance().getUser();
        assertEquals("6", back.userId);
        assertEquals("token-1", back.nickname);
        assertEquals("小安", back.email);
        assertEquals("http://cdn.example/a.png", back.phone);
        assertEquals(2, back.sortOrder);
        assertEquals(1700000000000L, back.updateTime);
        assertEquals("b2", back.selectedId);
        assertFalse(back.vip);
        assertEquals(52.5f, back.latitude, 0f);
        assertEquals(2, back.addresses.size());
        // findSelected resolves selectedId b2 among the saved babies, so the second baby's name
        // and gender 1 come back.
        assertEquals("二宝", back.findSelected().name);
        assertEquals(1, back.findSelected().gender);

        // deleteBaby returns the number of rows removed, and a fresh getUser then finds one baby
        // left.
        assertEquals(1, BabyDao.getInstance().deleteBaby(back.addresses.get(0)));
        assertEquals(1, UserDao.getInstance().getUser().addresses.size());
    }

    @Test
    public void alarmsAreReadWithTheirTimeAndWeekdays() {
        ContentValues v = new ContentValues();
        v.put("alarm_hour", 8);
        v.put("alarm_min", 30);
        v.put("alarm_message", "数胎动");
        v.put("alarm_monday", 1);
        v.put("alarm_sunday", 0);
        // Only Monday and Sunday are given; alarm_id is left out so the table assigns it.
        db.insert("alarm", null, v);

        List<AlarmInfo> alarms = AlarmDao.getInstance().getAlarms();
        assertEquals(1, alarms.size());
        AlarmInfo a = alarms.get(0);
        assertEquals("数胎动", a.getMessage());
        assertEquals(8, a.getHour());
        assertEquals(30, a.getMin());
        assertTrue(a.isMonday());
        assertFalse(a.isSunday());
        // An id above zero shows getAlarms fills it from the row's assigned key.
        assertTrue(a.getId() > 0);
    }

    @Test
    public void offlineReportsAreTheCurrentUsersAndDeletedByUuid() {
        // Three reports, the middle one for user 7; uuid is written as given.
        for (String[] r : new String[][]{{"6", "u-1"}, {"7", "u-2"}, {"6", "u-3"}}) {
            ContentValues v = new ContentValues();
            v.put("user_id", r[0]);
            v.put("uuid", r[1]);
            v.put("offline_data", "{\"uuid\":\"" + r[1] + "\"}");
            db.replace("report", null, v);
        }
        // Only user 6's two payloads come back, as the raw offline_data strings in insertion
        // order.
        assertEquals(List.of("{\"uuid\":\"u-1\"}", "{\"uuid\":\"u-3\"}"), ReportDao.getInstance().getOfflineReports());

        // deleteReport matches by uuid and reports one row removed, leaving only u-3 for user 6.
        assertEquals(1, ReportDao.getInstance().deleteReport("u-1"));
        assertEquals(1, ReportDao.getInstance().getOfflineReports().size());
    }

    @Test
    public void voicesLeftToUploadAreThoseNotYetUploaded() {
        ReportVoiceDao dao = ReportVoiceDao.getInstance();
        for (String uuid : new String[]{"v-1", "v-2", "v-3"}) {
            ContentValues v = new ContentValues();
            v.put("file_path", "/rec/" + uuid + ".mp3");
            v.put("uuid", uuid);
            v.put("retry_count", 0);
            v.put("upload_flag", ReportVoiceDao.UploadState.UPLOAD_WAIT.code);
            db.replace("report_voice", null, v);
        }
        // After these calls v-1 is UPLOAD_SUCCESS, v-2 is UPLOAD_FAIL with two retries, and v-3
        // stays UPLOAD_WAIT.
        dao.updateUploadFlag("v-1", ReportVoiceDao.UploadState.UPLOAD_SUCCESS);
        dao.updateUploadFlag("v-2", ReportVoiceDao.UploadState.UPLOAD_FAIL);
        dao.updateRetryCount("v-2", 2);

        List<String> left = new ArrayList<>();
        for (ReportVoiceDao.VoiceReport r : dao.queryAll()) left.add(r.uuid + " " + r.filePath + " " + r.retryCount);
        // queryAll leaves out the uploaded v-1 and returns the failed and waiting clips in
        // insertion order, with their paths and retry counts.
        assertEquals(List.of("v-2 /rec/v-2.mp3 2", "v-3 /rec/v-3.mp3 0"), left);
    }
}
