/*
 * Tracks voice files awaiting upload in the report_voice table. Callers record each upload outcome
 * and each retry count by uuid, and queryAll returns every row not yet marked successful so it can
 * be tried again. Both update methods change every row that shares the uuid and do nothing when no
 * row matches.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 语音数据库Dao层，提供处理数据库读写的方法
 */
public final class ReportVoiceDao {

    public static ReportVoiceDao instance = null;

    public UserDbHelper dbHelper;

    public static final String TAG = ReportVoiceDao.class.getName();

    // 最大重传次数
    public static final Integer MAX_RETRY_COUNT = 3;


    public ReportVoiceDao() {
        new HashMap<>();
    }

    public static ReportVoiceDao getInstance() {
        if (instance == null) {
            instance = new ReportVoiceDao();
        }
        return instance;
    }

    // 设置语音上传结果
    public void updateUploadFlag(String uuid, UploadState uploadFlag){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Stores the enum's numeric code (0, 1 or 2), which is the value queryAll compares
        // against.
        cv.put("upload_flag", uploadFlag.code);
        db.update("report_voice", cv, "uuid = ?", new String[]{uuid});
    }

    // 更新语音重传次数
    public void updateRetryCount(String uuid, Integer retryCount){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("retry_count", retryCount);
        db.update("report_voice", cv, "uuid = ?", new String[]{uuid});
    }

    // 查询所有未上传成功的语音
    public ArrayList<VoiceReport> queryAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A row that was never flagged has a NULL upload_flag. Under SQL's NULL rules, "<> 1"
        // alone would not match it, which is why the IS NULL branch is needed; waiting and failed
        // rows both pass.
        Cursor cursor = db.query("report_voice", null, "upload_flag IS NULL OR upload_flag <> ?",
                new String[]{String.valueOf(UploadState.UPLOAD_SUCCESS.code)}, null, null, null);
        ArrayList<VoiceReport> reports = new ArrayList<>();
        // A new cursor sits before the first row, so moveToNext visits every row and skips the
        // loop entirely when the result is empty.
        while (cursor.moveToNext()) {
            VoiceReport report = new VoiceReport();
            report.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            report.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            report.retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
            reports.add(report);
        }
        cursor.close();
        return reports;
    }

    /**
     * 语音上传结果
     */
    public enum UploadState{
        UPLOAD_WAIT(0),
        UPLOAD_SUCCESS(1),
        UPLOAD_FAIL(2);

        /**
         * This number is what gets persisted in upload_flag; rows already stored keep their old
         * number if a code is changed here.
         */
        public final Integer code;

        UploadState(Integer code) {
            this.code = code;
        }
    }

    public static final class VoiceReport {
        public String uuid;
        public String filePath;
        public Integer retryCount;
    }
}
