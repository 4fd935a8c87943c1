/*
 * Robolectric tests for the monitoring records list, playing one record back, and asking a doctor
 * to interpret it. setUp registers services, sets two DashboardFragment statics to 0, logs in, and
 * seeds a page of two reports plus report 7's interpret detail. records() seeds data and opens
 * GuardRecordActivity; open() clicks a list row and launches the PlayReportActivity that click
 * started. The tests cover an unsynced local record listed first, playback of wave and audio with
 * sharing as an image, applying after validation, the renewal offered when uses run out, and a
 * local report that must sync before it can be interpreted.
 */
package com.dornezo.yunyutong.user.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

import app.db.ReportDao;
import app.model.ScheduleItem;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardFragment;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import testsupport.AppState;

/** My monitoring records, playing one back, and asking a doctor to interpret it. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppState {
    /**
     * Path prefixes for the report and interpret endpoints that data is keyed by.
     */
    static final String R_ = "api.example/monitor/user/app/fhm/monitor/report/", I = "api.example/monitor/user/app/fhm/interpret/";
    /**
     * The voice file of report 7; the playback test registers 2000 ms of media for it, matching
     * that report's duration.
     */
    static final String VOICE = "https://files.example/voice/RC7.mp3";
    /**
     * Response bodies keyed by path. It is filled per test and only takes effect once seed runs.
     */
    final Map<String, String> data = new HashMap<>();
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        registerServices();
        // Both fields are static, so each test sets them to 0 instead of inheriting whatever an
        // earlier test left.
        DashboardFragment.payMethod = 0;
        DashboardFragment.interpretChargeType = 0;
        logIn(USER);
        // Report 7 (RC7, 2000 ms, interpreted, result type 2) and report 8 (RC8, 1500000 ms, no
        // interpret status), in that order.
        data.put(R_ + "queryUserReportPage.json", "{\"pages\":1,\"records\":[{\"report_id\":\"7\",\"report_code\":\"RC7\","
                + "\"start_time\":1700000000000,\"duration\":2000,\"interpret_status\":1,\"interpret_result_type\":2,"
                + "\"pregnantDay\":200},{\"report_id\":\"8\",\"report_code\":\"RC8\",\"duration\":1500000,\"pregnantDay\":201}]}");
        // Report 7's samples: at 0 ms fhr1 140 and toco 10, at 250 ms 150 and 20. It also has one
        // manual mark at 500 ms and one toco reset to 15 at 250 ms.
        data.put(R_ + "queryUserReportInterpretDetail.json", "{\"report_code\":\"RC7\",\"duration\":2000,"
                + "\"start_time\":1700000000000,\"interpret_status\":1,\"effective_status\":1,\"interpret_result_type\":2,"
                + "\"interpret_result_content\":\"胎心偏快\",\"pregnantDay\":200,\"reportData\":{\"voice_url\":\"" + VOICE + "\","
                + "\"monitor_report_list\":[{\"timestamp\":0,\"fhr1\":140,\"toco\":10},{\"timestamp\":250,\"fhr1\":150,\"toco\":20}],"
                + "\"monitor_manual_list\":[{\"timestamp\":500}],\"monitor_reset_list\":[{\"timestamp\":250,\"value\":15}]}}");
    }

    /** User 42's record u-local as the phone keeps it until it is on the server: its samples (data) and offline_data. */
    public static void saveLocalReport(String data, String offlineData) {
        // The row goes straight into the report table of ReportDao's database. When data is null
        // that column is not written, so a record can be saved with only its offline_data.
        ContentValues local = new ContentValues();
        local.put("user_id", "42");
        local.put("uuid", "u-local");
        if (data != null) local.put("data", data);
        local.put("offline_data", offlineData);
        ReportDao.getInstance().dbHelper.getWritableDatabase().insert("report", null, local);
    }

    /** GuardRecordActivity as the mine tab and the monitor tab open it. */
    Activity records() throws Exception {
        // Seeding happens here, so anything a test puts in data before calling records() is
        // served.
        seed(data);
        return launch(new Intent(app, GuardRecordActivity.class));
    }

    /** The report at this row of the list, opened as the list opens it. */
    Activity open(Activity list, int row) throws Exception {
        // The row's click must start PlayReportActivity; the intent it started is then launched
        // unchanged.
        itemAt(list.findViewById(R.id.rvReport), row).performClick();
        return launch(started(PlayReportActivity.class));
    }

    @Test
    public void myRecordsListTheUnsyncedLocalOnesFirstThenTheServersAndFilter() throws Exception {
        saveLocalReport(null, "{\"uuid\":\"u-local\",\"start_time\":1700000100000,\"duration\":60000,\"pregnantDay\":199}");
        Activity a = records();
        RecyclerView rv = a.findViewById(R.id.rvReport);
        // The local record plus two server reports make 3 items. The local one comes first and is
        // marked checked; the server's RC7 comes second.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(((ScheduleItem) ((ReportAdapter) rv.getAdapter()).getItem(0)).checked);
        assertEquals("RC7", ((ScheduleItem) ((ReportAdapter) rv.getAdapter()).getItem(1)).title);

        a.findViewById(R.id.tb_right).performClick();
        ((android.widget.RadioGroup) a.findViewById(R.id.rgCategory)).check(R.id.rbInterpreted);
        settle();
        assertEquals("0", sent("queryUserReportPage.do").getString("query_status"));
    }

    @Test
    public void aReportPlaysBackItsWaveAndAudioShowsTheInterpretationAndSharesAsAnImage() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity p = open(records(), 0);
        // With no local record saved here, row 0 is report 7, and its detail request sends "7".
        assertEquals("7", body("queryUserReportInterpretDetail.do").getString("param"));
        assertTrue(text(p, R.id.tvReportData).contains("异常"));
        assertTrue(text(p, R.id.tvReportData).contains("胎心偏快"));
        // One manual mark is counted as 1, and the reset entry's value 15 is shown.
        assertEquals("1", text(p, R.id.tvManualTimes));
        assertEquals("宫缩复位值：15", text(p, R.id.tvTocoResetValue));

        p.findViewById(R.id.tvPlayReport).performClick();
        // 400 ms of playback passes the sample at 250 ms, so the readouts show 150 and 20 from it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals("150", text(p, R.id.tvBeatTimes));
        assertEquals("20", text(p, R.id.tvContractionTimes));
        MediaPlayer audio = ((com.dornezo.yunyutong.user.widget.PlaydemoView) p.findViewById(R.id.playReportView)).mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio).getState());
        // Settling lets the 2000 ms voice play to its end, after which the play button offers to
        // play again.
        settle();
        assertEquals("重新播放", text(p, R.id.tvPlayReport));

        // A package with this name is installed so that sharing targets it; the chooser's inner
        // intent must name it and carry the image as EXTRA_STREAM.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        p.findViewById(R.id.tvViewPic).performClick();
        settle();
        // The picture dialog is the DialogFragment under tag "1".
        DialogFragment picture = (DialogFragment) ((FragmentActivity) p).getSupportFragmentManager().findFragmentByTag("1");
        // the dialog draws the wave; the image shared is that drawing
        android.view.View wave = picture.getDialog().findViewById(R.id.fhrDetail);
        // Laying the view out at 1080 by 800 and drawing it onto a bitmap of that size gives the
        // wave a size and a drawing before share is pressed.
        wave.layout(0, 0, 1080, 800);
        wave.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        picture.getDialog().findViewById(R.id.tvShare).performClick();
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertNotNull((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void askingADoctorChecksTheRemainingUsesThenApplies() throws Exception {
        // Report 8's detail is seeded with empty sample and reset lists.
        data.put(R_ + "queryUserReportInterpretDetail.json", "{\"report_code\":\"RC8\",\"duration\":1500000,\"pregnantDay\":201,"
                + "\"reportData\":{\"monitor_report_list\":[],\"monitor_reset_list\":[]}}");
        // Validation answers code 0, so the apply request goes out; applyInterpret answers with a
        // null body.
        data.put(I + "userInterpretValidate.json", "{\"code\":0}");
        data.put(I + "applyInterpret.json", "null");
        Activity p = open(records(), 1);
        p.findViewById(R.id.tvRequestReport).performClick();
        Intent ask = started(RequestReportActivity.class);
        Activity form = launch(ask);
        ((EditText) form.findViewById(R.id.etContent)).setText("最近胎动少");
        form.findViewById(R.id.tvSubmit).performClick();
        settle();
        JSONObject apply = sent("applyInterpret.do");
        // The apply carries report 8's id as report_id and the typed text as self_report.
        assertEquals("8", apply.getString("report_id"));
        assertEquals("最近胎动少", apply.getString("self_report"));
        // Confirming the success dialog finishes the form with RESULT_OK. That result, with its
        // intent, is passed back to the playback screen, which then shows the self report.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(p).receiveResult(ask, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(text(p, R.id.tvReportData).contains("最近胎动少"));
    }

    @Test
    public void usedUpInterpretationsOfferARenewalAndApplyForNothing() throws Exception {
        // Validation answers code 1, so the dialog says no interpretations are left, its positive
        // button starts RenewActivity, and no apply is sent.
        data.put(I + "userInterpretValidate.json", "{\"code\":1}");
        seed(data);
        // The form opens directly with a report model that has only reportId 8 and title RC8.
        ScheduleItem report = new ScheduleItem(null, null);
        report.reportId = "8";
        report.title = "RC8";
        Activity form = launch(new Intent(app, RequestReportActivity.class).putExtra("intent_report_model", report));
        form.findViewById(R.id.tvSubmit).performClick();
        settle();
        assertEquals("判读次数已用完", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        started(RenewActivity.class);
        assertNull(lastRequest("applyInterpret.do"));
    }

    @Test
    public void aLocalReportPlaysFromTheDeviceDataAndIsSyncedBeforeItCanBeInterpreted() throws Exception {
        String samples = "[{\"timestamp\":0,\"fhr1\":138,\"toco\":12},{\"timestamp\":250,\"fhr1\":139,\"toco\":13}]";
        // data holds what the screen plays; offline_data holds what is uploaded, with the same
        // uuid and service_id 21.
        saveLocalReport("{\"dataList\":" + samples + ",\"tocoResetList\":[]}",
                "{\"uuid\":\"u-local\",\"service_id\":\"21\",\"duration\":500,\"dataList\":" + samples + "}");
        data.put(R_ + "per30SecondUpload.json", "null");
        data.put(R_ + "stopRecord.json", "null");
        seed(data);
        // The model carries the local uuid and service id 21, matching the saved row, and is
        // opened with INTENT_REPORT_LOCAL set.
        ScheduleItem report = new ScheduleItem("u-local", "21");
        report.startTime = 500;
        // as MonitorActivity opens it (launchLocal) when a record stops offline
        Activity p = launch(new Intent(app, PlayReportActivity.class)
                .putExtra(PlayReportActivity.INTENT_REPORT_LOCAL, true).putExtra("intent_report_model", report));
        p.findViewById(R.id.tvPlayReport).performClick();
        // 100 ms of playback is still before the 250 ms sample, so the first sample's 138 shows.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("138", text(p, R.id.tvBeatTimes));

        // On an unsynced report, asking for interpretation starts the sync with a toast and skips
        // validation. Once the text reads 同步成功, stopRecord has been sent with the uuid.
        p.findViewById(R.id.tvRequestReport).performClick();
        settle();
        assertEquals("本地报告正在同步中，请保持网络畅通", toast());
        assertNull(lastRequest("userInterpretValidate.do"));
        await(() -> text(p, R.id.tvReportData).equals("同步成功"));
        assertEquals("u-local", sent("stopRecord.do").getString("uuid"));
    }
}
