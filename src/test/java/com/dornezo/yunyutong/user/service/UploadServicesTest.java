/*
 * Tests the two background upload services. UploadDataService sends a stored offline report when
 * connectivity returns: first its samples in batches, then a stop call, after which the row is
 * deleted. UploadMonitorVoiceDataService uploads waiting voice clips when the voice broadcast
 * arrives. Rows are inserted straight into the report and report_voice tables through ReportDao's
 * helper. The backend is seeded from the shared data map, and the bodies it received are read back
 * as their param objects.
 */
package com.dornezo.yunyutong.user.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.db.ReportDao;
import testsupport.AppState;

/** Offline reports and voice clips that MainActivity's services upload in the background. */
@RunWith(RobolectricTestRunner.class)
public class UploadServicesTest extends AppState {
    /**
     * This path prefix is joined to each report endpoint's .json key when seeding.
     */
    static final String R_ = "api.example/monitor/user/app/fhm/monitor/report/";
    /**
     * Kept across seed calls within a test, so a later seed changes one answer and keeps the
     * others.
     */
    final Map<String, String> data = new HashMap<>();
    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        logIn(USER);
        db = ReportDao.getInstance().dbHelper.getWritableDatabase();
    }

    /** A record saved by MonitorActivity while offline: 250 samples not yet on the server. */
    void saveOfflineReport() throws Exception {
        JSONArray samples = new JSONArray();
        // 250 samples, 250 ms apart: timestamps 0 to 62250, which matches the duration of 62500
        // ms.
        for (int i = 0; i < 250; i++) samples.put(new JSONObject().put("toco", 20).put("timestamp", i * 250));
        JSONObject offline = new JSONObject().put("uuid", "u1").put("service_id", "21").put("duration", 62500)
                .put("end_time", 1700000062500L).put("dataList", samples).put("fetalHeartAlarmList", new JSONArray())
                .put("fetalHeartManualList", new JSONArray()).put("tocoResetList", new JSONArray());
        ContentValues row = new ContentValues();
        // The row is stored under user 42, presumably the id of AppState's USER, since the service
        // must treat it as the current user's.
        row.put("user_id", "42");
        row.put("uuid", "u1");
        row.put("offline_data", offline.toString());
        db.insert("report", null, row);
    }

    /**
     * Returns the param object of each recorded request whose path ends with the suffix, in the
     * order sent; a body that is not such JSON stops the test.
     */
    static List<JSONObject> sent(String suffix) throws Exception {
        return requests().stream().filter(r -> r.optString("path").endsWith(suffix)).map(r -> {
            try {
                return new JSONObject(r.getString("body")).getJSONObject("param");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    /** The saved offline report, a server that takes its batches and its stop, and the upload service started. */
    void startWithAnsweringServer() throws Exception {
        saveOfflineReport();
        // A "null" answer lets each batch and the stop succeed, so the report can finish
        // uploading.
        data.put(R_ + "per30SecondUpload.json", "null");
        data.put(R_ + "stopRecord.json", "null");
        seed(data);
        Robolectric.setupService(UploadDataService.class);
    }

    /**
     * Sends a connectivity change, then settles so the service's reaction has run before the
     * assertions.
     */
    static void networkBack() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    @Test
    public void offlineReportGoesUpIn120SampleBatchesThenStopsAndLeavesTheDevice() throws Exception {
        startWithAnsweringServer();

        // a second connection change while the report goes up sends nothing twice
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two connectivity changes in a row must still produce exactly three batches and one stop.
        networkBack();
        await(() -> ReportDao.getInstance().getOfflineReports().isEmpty());
        List<JSONObject> batches = sent("per30SecondUpload.do");
        assertEquals(3, batches.size());
        assertEquals(120, batches.get(0).getJSONArray("dataList").length());
        assertEquals(120, batches.get(1).getJSONArray("dataList").length());
        // 250 samples in batches of 120 give 120, 120 and 10; the last batch still carries
        // service_id 21.
        assertEquals(10, batches.get(2).getJSONArray("dataList").length());
        assertEquals("21", batches.get(2).getString("service_id"));
        JSONObject stop = sent("stopRecord.do").get(0);
        assertEquals("u1", stop.getString("uuid"));
        // The stop carries the report's uuid and its duration, as a string.
        assertEquals("62500", stop.getString("duration"));
    }

    @Test
    public void aRefusedUploadKeepsTheReportUntilTheNextConnectionAndAnAlreadyStoppedOneIsDropped() throws Exception {
        saveOfflineReport();
        // A code 500 answer refuses the first batch, so the service sends one batch and keeps the
        // report.
        data.put(R_ + "per30SecondUpload.json", "{\"__envelope\":true,\"success\":false,\"code\":500,\"msg\":\"busy\"}");
        seed(data);
        Robolectric.setupService(UploadDataService.class);
        networkBack();
        assertEquals(1, sent("per30SecondUpload.do").size());
        assertEquals(1, ReportDao.getInstance().getOfflineReports().size());

        data.put(R_ + "per30SecondUpload.json", "null");
        // Batches now succeed, but the stop answers -13, and the report is still dropped, as the
        // wait below expects.
        data.put(R_ + "stopRecord.json", "{\"__envelope\":true,\"success\":false,\"code\":-13,\"msg\":\"uploaded\"}");
        seed(data);
        networkBack();
        await(() -> ReportDao.getInstance().getOfflineReports().isEmpty());
        // The count covers both connections: one refused batch, then two more.
        assertEquals(3, sent("per30SecondUpload.do").size());
    }

    @Test
    public void aStopWhoseAnswerIsLostIsSentOnceAndTheReportKeptForTheNextConnection() throws Exception {
        startWithAnsweringServer();
        // The stop request reaches the backend, but its answer never comes back.
        answersLost("stopRecord.do");
        networkBack();
        await(() -> count("stopRecord.do") > 0);
        // Settling after the first stop gives any repeated stop time to appear before counting.
        settle();
        assertEquals(1, count("stopRecord.do"));
        assertEquals(1, ReportDao.getInstance().getOfflineReports().size());
    }

    /**
     * Reads a clip's upload_flag; the uuid must exist, since the cursor is read without checking
     * moveToFirst.
     */
    int flagOf(String uuid) {
        try (Cursor c = db.query("report_voice", new String[]{"upload_flag"}, "uuid = ?", new String[]{uuid}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void voiceClipsAreUploadedAfterARecordAndThoseOutOfTriesAreLeft() throws Exception {
        // v1 has no retries yet, while v2 already has six and is expected to be skipped.
        for (String[] v : new String[][]{{"v1", "0"}, {"v2", "6"}}) {
            ContentValues row = new ContentValues();
            row.put("uuid", v[0]);
            row.put("file_path", "/records/" + v[0]);
            row.put("retry_count", Integer.parseInt(v[1]));
            row.put("upload_flag", 0);
            db.insert("report_voice", null, row);
        }
        data.put(R_ + "saveVoice.json", "null");
        seed(data);
        Robolectric.setupService(UploadMonitorVoiceDataService.class);

        // what MonitorActivity.saveVoice broadcasts after a record
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("yyt.user.voice.file.UPLOAD"));
        await(() -> flagOf("v1") == 1);
        List<JSONObject> uploads = sent("saveVoice.do");
        assertEquals(1, uploads.size());
        assertEquals("v1", uploads.get(0).getString("uuid"));
        assertEquals("/records/v1", uploads.get(0).getString("voice"));
        // v2 keeps flag 0, and only v1 was sent, so a clip with six retries is left alone.
        assertTrue(flagOf("v2") == 0);

        // a clip saved after that goes up with the next broadcast
        ContentValues row = new ContentValues();
        row.put("uuid", "v3");
        row.put("file_path", "/records/v3");
        row.put("retry_count", 0);
        row.put("upload_flag", 0);
        // A clip inserted after the first round is picked up by the next broadcast.
        db.insert("report_voice", null, row);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("yyt.user.voice.file.UPLOAD"));
        await(() -> flagOf("v3") == 1);
    }
}
