package com.dornezo.yunyutong.user.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import app.net.LenientJsonObject;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardFragment;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import testsupport.Screens;
import testsupport.StandIn;

/** My monitoring records, playing one back, and asking a doctor to interpret it. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    static final String R_ = "api.example/monitor/user/app/fhm/monitor/report/", I = "api.example/monitor/user/app/fhm/interpret/";
    static final String VOICE = "https://files.example/voice/RC7.mp3";
    final Map<String, String> data = new HashMap<>();
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        Screens.registerServices();
        BaseActivity.lastLaunchTime = 0;
        DashboardFragment.payMethod = 0;
        DashboardFragment.interpretChargeType = 0;
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"tok\",\"user\":{\"user_id\":\"42\","
                + "\"user_phone\":\"13800000000\",\"pregnant_status\":1}}}"));
        data.put(R_ + "queryUserReportPage.json", "{\"pages\":1,\"records\":[{\"report_id\":\"7\",\"report_code\":\"RC7\","
                + "\"start_time\":1700000000000,\"duration\":2000,\"interpret_status\":1,\"interpret_result_type\":2,"
                + "\"pregnantDay\":200},{\"report_id\":\"8\",\"report_code\":\"RC8\",\"duration\":1500000,\"pregnantDay\":201}]}");
        data.put(R_ + "queryUserReportInterpretDetail.json", "{\"report_code\":\"RC7\",\"duration\":2000,"
                + "\"start_time\":1700000000000,\"interpret_status\":1,\"effective_status\":1,\"interpret_result_type\":2,"
                + "\"interpret_result_content\":\"胎心偏快\",\"pregnantDay\":200,\"reportData\":{\"voice_url\":\"" + VOICE + "\","
                + "\"monitor_report_list\":[{\"timestamp\":0,\"fhr1\":140,\"toco\":10},{\"timestamp\":250,\"fhr1\":150,\"toco\":20}],"
                + "\"monitor_manual_list\":[{\"timestamp\":500}],\"monitor_reset_list\":[{\"timestamp\":250,\"value\":15}]}}");
    }

    static JSONObject sent(String suffix) throws Exception {
        return new JSONObject(StandIn.lastRequest(suffix).getString("body")).getJSONObject("param");
    }

    static Intent started(Class<?> cls) {
        Screens.settle();
        Intent next = Screens.nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        BaseActivity.lastLaunchTime = 0;
        return next;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** GuardRecordActivity as the mine tab and the monitor tab open it. */
    Activity records() throws Exception {
        StandIn.seed(data);
        return Screens.launch(new Intent(app, GuardRecordActivity.class));
    }

    /** The report at this row of the list, opened as the list opens it. */
    Activity open(Activity list, int row) throws Exception {
        RecyclerView rv = list.findViewById(R.id.rvReport);
        rv.scrollToPosition(row);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        return Screens.launch(started(PlayReportActivity.class));
    }

    @Test
    public void myRecordsListTheUnsyncedLocalOnesFirstThenTheServersAndFilter() throws Exception {
        ContentValues local = new ContentValues();
        local.put("user_id", "42");
        local.put("uuid", "u-local");
        local.put("offline_data", "{\"uuid\":\"u-local\",\"start_time\":1700000100000,\"duration\":60000,\"pregnantDay\":199}");
        ReportDao.getInstance().dbHelper.getWritableDatabase().insert("report", null, local);
        Activity a = records();
        RecyclerView rv = a.findViewById(R.id.rvReport);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(((ScheduleItem) ((ReportAdapter) rv.getAdapter()).getItem(0)).checked);
        assertEquals("RC7", ((ScheduleItem) ((ReportAdapter) rv.getAdapter()).getItem(1)).title);

        a.findViewById(R.id.tb_right).performClick();
        ((android.widget.RadioGroup) a.findViewById(R.id.rgCategory)).check(R.id.rbInterpreted);
        Screens.settle();
        assertEquals("0", sent("queryUserReportPage.do").getString("query_status"));
    }

    @Test
    public void aReportPlaysBackItsWaveAndAudioShowsTheInterpretationAndSharesAsAnImage() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity p = open(records(), 0);
        assertEquals("7", new JSONObject(StandIn.lastRequest("queryUserReportInterpretDetail.do").getString("body")).getString("param"));
        assertTrue(text(p, R.id.tvReportData).contains("异常"));
        assertTrue(text(p, R.id.tvReportData).contains("胎心偏快"));
        assertEquals("1", text(p, R.id.tvManualTimes));
        assertEquals("宫缩复位值：15", text(p, R.id.tvTocoResetValue));

        p.findViewById(R.id.tvPlayReport).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals("150", text(p, R.id.tvBeatTimes));
        assertEquals("20", text(p, R.id.tvContractionTimes));
        MediaPlayer audio = ((com.dornezo.yunyutong.user.widget.PlaydemoView) p.findViewById(R.id.playReportView)).mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio).getState());
        Screens.settle();
        assertEquals("重新播放", text(p, R.id.tvPlayReport));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        p.findViewById(R.id.tvViewPic).performClick();
        Screens.settle();
        DialogFragment picture = (DialogFragment) ((FragmentActivity) p).getSupportFragmentManager().findFragmentByTag("1");
        // the dialog draws the wave; the image shared is that drawing
        android.view.View wave = picture.getDialog().findViewById(R.id.fhrDetail);
        wave.layout(0, 0, 1080, 800);
        wave.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        picture.getDialog().findViewById(R.id.tvShare).performClick();
        Intent chooser = Screens.nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertNotNull((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void askingADoctorChecksTheRemainingUsesThenApplies() throws Exception {
        data.put(R_ + "queryUserReportInterpretDetail.json", "{\"report_code\":\"RC8\",\"duration\":1500000,\"pregnantDay\":201,"
                + "\"reportData\":{\"monitor_report_list\":[],\"monitor_reset_list\":[]}}");
        data.put(I + "userInterpretValidate.json", "{\"code\":0}");
        data.put(I + "applyInterpret.json", "null");
        Activity p = open(records(), 1);
        p.findViewById(R.id.tvRequestReport).performClick();
        Intent ask = started(RequestReportActivity.class);
        Activity form = Screens.launch(ask);
        ((EditText) form.findViewById(R.id.etContent)).setText("最近胎动少");
        form.findViewById(R.id.tvSubmit).performClick();
        Screens.settle();
        JSONObject apply = sent("applyInterpret.do");
        assertEquals("8", apply.getString("report_id"));
        assertEquals("最近胎动少", apply.getString("self_report"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(p).receiveResult(ask, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(text(p, R.id.tvReportData).contains("最近胎动少"));
    }

    @Test
    public void usedUpInterpretationsOfferARenewalAndApplyForNothing() throws Exception {
        data.put(I + "userInterpretValidate.json", "{\"code\":1}");
        StandIn.seed(data);
        ScheduleItem report = new ScheduleItem(null, null);
        report.category = "8";
        report.title = "RC8";
        Activity form = Screens.launch(new Intent(app, RequestReportActivity.class).putExtra("intent_report_model", report));
        form.findViewById(R.id.tvSubmit).performClick();
        Screens.settle();
        assertEquals("判读次数已用完", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        started(RenewActivity.class);
        assertNull(StandIn.lastRequest("applyInterpret.do"));
    }

    @Test
    public void aLocalReportPlaysFromTheDeviceDataAndIsSyncedBeforeItCanBeInterpreted() throws Exception {
        String samples = "[{\"timestamp\":0,\"fhr1\":138,\"toco\":12},{\"timestamp\":250,\"fhr1\":139,\"toco\":13}]";
        ContentValues local = new ContentValues();
        local.put("user_id", "42");
        local.put("uuid", "u-local");
        local.put("data", "{\"dataList\":" + samples + ",\"tocoResetList\":[]}");
        local.put("offline_data", "{\"uuid\":\"u-local\",\"service_id\":\"21\",\"duration\":500,\"dataList\":" + samples + "}");
        ReportDao.getInstance().dbHelper.getWritableDatabase().insert("report", null, local);
        data.put(R_ + "per30SecondUpload.json", "null");
        data.put(R_ + "stopRecord.json", "null");
        StandIn.seed(data);
        ScheduleItem report = new ScheduleItem("u-local", "21");
        report.startTime = 500;
        // as MonitorActivity opens it (launchLocal) when a record stops offline
        Activity p = Screens.launch(new Intent(app, PlayReportActivity.class)
                .putExtra(PlayReportActivity.INTENT_REPORT_LOCAL, true).putExtra("intent_report_model", report));
        p.findViewById(R.id.tvPlayReport).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("138", text(p, R.id.tvBeatTimes));

        p.findViewById(R.id.tvRequestReport).performClick();
        Screens.settle();
        assertEquals("本地报告正在同步中，请保持网络畅通", ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tvMessage)).getText().toString());
        assertNull(StandIn.lastRequest("userInterpretValidate.do"));
        StandIn.await(() -> text(p, R.id.tvReportData).equals("同步成功"));
        assertEquals("u-local", sent("stopRecord.do").getString("uuid"));
    }
}
