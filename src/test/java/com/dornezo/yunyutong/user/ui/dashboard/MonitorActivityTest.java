/*
 * Tests the live monitoring screen end to end on Robolectric: Bluetooth LE frames through shadow
 * GATT callbacks, drawing, recording, 30-second uploads, the live MQTT channel, alarms, detect
 * settings, reconnecting, and records kept while uploads are refused. setUp seeds the user's
 * monitor settings and a startRecord answer and makes a fresh device. launch() opens the screen as
 * the monitor tab would, and connect() completes the GATT link the screen opened. send() then
 * feeds data frames and waits past the screen's half-second sampling timer. Tests check the
 * requests sent, the bytes written back to the device, started services and activities, and the
 * local databases.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import api.MqttService;
import app.db.ReportDao;
import app.db.ReportVoiceDao;
import app.model.ScheduleItem;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.BLEBluetoothService;
import com.dornezo.yunyutong.user.service.MonitorGuardService;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.widget.MonitorView;
import testsupport.Screens;
import testsupport.AppState;

/** Real-time monitoring: the device's bytes over BLE (GATT shadows), recording, uploads, the live channel (MQTT), alarms, settings. */
@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest extends AppState {
    /**
     * Base path of the report endpoints; a seeded key is this plus the endpoint name and .json.
     */
    static final String R_ = "api.example/monitor/user/app/fhm/monitor/report/";
    final Context app = RuntimeEnvironment.getApplication();
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;
    ActivityController<MonitorActivity> controller;
    /**
     * Bumped in each setUp to build the last octet of the device address in hex, for example
     * 00:11:22:33:44:01 and then :02.
     */
    static int address;

    @Before
    public void setUp() throws Exception {
        registerServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        logIn(USER);
        Map<String, String> data = new HashMap<>();
        // Alarm off, a monitor duration of 20, and a contraction reset value of 10, which the
        // settings test expects to be handed to the settings screen.
        data.put(R_ + "queryUserMonitorSetting.json", "{\"alarm_switch\":0,\"monitor_duration\":20,\"contraction_reset_value\":10}");
        data.put(R_ + "queryHpServiceSetting.json", "{\"report_record_disconnect_delete_min\":20}");
        // The record's report_id 9 is what the stop flow passes on to the report player.
        data.put(R_ + "startRecord.json", "{\"report_code\":\"RC9\",\"start_time\":1700000000000,\"report_id\":\"9\"}");
        seed(data);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a new address each test: Robolectric keeps a device's GATT links across tests
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", ++address));
        shadowOf(device).setName("DEV9");
    }

    @After
    public void close() {
        // stops the screen's half-second timer, which would otherwise go on into the next test
        controller.pause().stop().destroy();
    }

    /** The screen as the monitor tab opens it for the found device (GuardFragment.linkDevice). */
    Activity launch(boolean linkUp) {
        // The model's uuid "uuid-1" and id "21" turn up in the record and upload requests, and
        // linkUrl "3" with the uuid forms the MQTT topics used below.
        ScheduleItem model = new ScheduleItem("uuid-1", "21");
        model.setCode("DEV9");
        model.linkUrl = "3";
        model.enabled = true;
        Intent intent = new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra("device_type", "")
                .putExtra("intent_report_model", model).setClass(app, MonitorActivity.class);
        // setup() runs the activity through create, start and resume; controller is kept so
        // close() can stop it.
        controller = Robolectric.buildActivity(MonitorActivity.class, intent).setup();
        settle();
        // With linkUp false the GATT link stays unconnected, for tests of the screen before a
        // link.
        if (linkUp) connect(0);
        return controller.get();
    }

    void connect(int index) {
        // index picks which GATT the screen has opened on the device: 0 for the first link, 1
        // after a reconnect.
        gatt = shadowOf(device).getBluetoothGatts().get(index);
        // The UUIDs are random, so only the notify property with its CCC descriptor and the write
        // property identify the characteristics.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BLEBluetoothService.CCC_DESCRIPTOR, 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the link as connected makes the screen go on to service discovery and
        // subscribe to notifications.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();
    }

    /** The device sends data frames (LMTPDecoder's format): heart rate, contraction, status bits, battery level. */
    void send(int frames, int fhr, int toco) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            // A 10-byte frame: two header bytes, the heart rate at index 3, the contraction value
            // at index 5, and a checksum at index 9.
            byte[] f = {0x55, (byte) 0xAA, 1, (byte) fhr, 0, (byte) toco, 0, (byte) 0x43, 4, 0};
            int sum = 0;
            // The checksum is the low byte of the sum of indexes 2 to 8. For fhr 140 and toco 25:
            // 1+140+25+0x43+4 = 237, or 0xED, and the signed sum -19 gives the same byte.
            for (int j = 2; j < 9; j++) sum += f[j];
            f[9] = (byte) sum;
            notify.setValue(f);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
        settle();
        // the screen samples the values on its half-second timer
        Thread.sleep(600);
        settle();
    }

    /** The action of the last start of MonitorGuardService (the foreground notice while recording). */
    static String guardService() {
        String action = null;
        // Drains every started service, so a later call sees only starts made after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (MonitorGuardService.class.getName().equals(i.getComponent().getClassName())) action = i.getAction();
        }
        return action;
    }

    @Test
    public void theDevicesValuesAreDrawnRecordedUploadedEvery30SecondsAndTheRecordStops() throws Exception {
        Activity a = launch(true);
        send(1, 140, 25);
        MonitorView view = a.findViewById(R.id.viewMonitor);
        // The last frame's contraction is on the chart before any record starts.
        assertEquals(25, view.lastData.tocoWave);

        a.findViewById(R.id.tvRecord).performClick();
        settle();
        assertEquals("21", sent("startRecord.do").getString("service_id"));
        assertEquals("uuid-1", sent("startRecord.do").getString("uuid"));
        // Starting a record starts the guard service in the foreground.
        assertEquals("start_foreground_service", guardService());
        send(1204, 140, 30);
        // The assertions expect four frames per second: 1204 frames make ten full batches of 120
        // (1200 frames) with 4 left over, and the stop reports 1204 × 250 = 301000 ms.
        assertEquals(10, count("per30SecondUpload.do"));
        JSONObject upload = sent("per30SecondUpload.do");
        JSONArray list = upload.getJSONArray("dataList");
        assertEquals(120, list.length());
        assertEquals(30, list.getJSONObject(0).getInt("toco"));
        assertEquals("uuid-1", list.getJSONObject(0).getString("uuid"));
        assertEquals("21", upload.getString("service_id"));
        // no manual beat for five minutes of record: the alarm text shows
        TextView alarm = a.findViewById(R.id.tvBeatException);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertEquals("未检测到胎心", alarm.getText().toString());

        a.findViewById(R.id.ivManualBeat).performClick();
        // A manual beat writes a 5-byte command whose last byte is the same checksum, 0x81 + 1 =
        // 0x82.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, (byte) 0x81, 1, (byte) 0x82}, shadowOf(gatt).getLatestWrittenBytes());
        a.findViewById(R.id.tvRecord).performClick();
        settle();
        // The negative button of the stop dialog is the choice that stops the record here.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNegative).performClick();
        settle();
        assertEquals("301000", sent("stopRecord.do").getString("duration"));
        assertEquals("stop_foreground_service", guardService());
        Intent play = nextStarted();
        assertEquals(PlayReportActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("9", ((ScheduleItem) play.getParcelableExtra("intent_report_model")).reportId);
        // The recording's voice row is stored under the model's uuid.
        try (Cursor voice = ReportVoiceDao.getInstance().dbHelper.getReadableDatabase()
                .query("report_voice", null, "uuid = ?", new String[]{"uuid-1"}, null, null, null)) {
            assertEquals(1, voice.getCount());
        }
    }

    @Test
    public void aRecordSendsItsDataLiveAndShowsTheDoctorsRealTimeNotice() throws Exception {
        Activity a = launch(true);
        // the doctor's side, at the broker the app reaches as mqtt.example
        MqttClient doctor = new MqttClient(MqttService.serverUri, MqttClient.generateClientId(), new MemoryPersistence());
        doctor.connect();
        List<String> live = new CopyOnWriteArrayList<>();
        doctor.subscribe("/fetal_monitor/monitor_data/3/uuid-1", (topic, message) -> live.add(new String(message.getPayload())));
        a.findViewById(R.id.tvRecord).performClick();
        settle();
        // the record's channel connects while the device goes on sending
        for (int i = 0; i < 20 && live.isEmpty(); i++) send(4, 140, 30);
        JSONObject first = new JSONArray(live.get(0)).getJSONObject(0);
        assertEquals(30, first.getInt("toco"));
        assertEquals("uuid-1", first.getString("uuid"));

        // "胎心偏快" as JSON escapes: the app reads payloads in the JVM's default charset
        byte[] notice = "{\"monitor_result_type\":2,\"monitor_result_content\":\"\\u80ce\\u5fc3\\u504f\\u5feb\"}".getBytes(US_ASCII);
        View alert = a.findViewById(R.id.layoutRealTimeAlert);
        // the app subscribes once its client is connected: the doctor's side sends until the notice shows
        for (int i = 0; i < 20 && !alert.isShown(); i++) {
            // QoS 1, not retained, so the notice has to be sent again until the app has subscribed
            // and shows it.
            doctor.publish("/fetal_monitor/real_time_monitor_notice/3/uuid-1", notice, 1, false);
            settle();
        }
        doctor.disconnect();
        doctor.close();
        // Type 2 is shown as 异常, and the content appears as decoded from the escapes.
        assertTrue(alert.isShown());
        assertEquals("异常", text(a, R.id.tvRealTimeType));
        assertEquals("胎心偏快", text(a, R.id.tvRealTimeAlertContent));
    }

    @Test
    public void detectSettingsAreSavedAndTheNewResetValueGoesToTheDevice() throws Exception {
        Activity a = launch(true);
        a.findViewById(R.id.tb_right).performClick();
        Intent settings = nextStarted();
        assertEquals(10, settings.getIntExtra("intent_cont_reset_value", -1));
        Activity s = Screens.launch(settings);
        RadioGroup reset = s.findViewById(R.id.rgContReset);
        // The third reset option; saving sends 15 as contraction_reset_value.
        reset.check(reset.getChildAt(2).getId());
        s.findViewById(R.id.tvSave).performClick();
        settle();
        assertEquals("15", sent("monitorSettingSaveOrUpdate.do").getString("contraction_reset_value"));
        // Hands the settings screen's result to the monitor screen, which updates its reset value
        // label.
        shadowOf(a).receiveResult(settings, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("宫缩复位值：15", text(a, R.id.tvContResetValue));

        a.findViewById(R.id.tvContractionRest).performClick();
        // The contraction reset button writes the command built by tocoReset(2).
        assertArrayEquals(MonitorActivity.tocoReset(2), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void recordBeforeTheDeviceIsLinkedOnlyAsksToConnect() throws Exception {
        Activity a = launch(false);
        a.findViewById(R.id.tvRecord).performClick();
        settle();
        assertEquals("开始蓝牙连接", toast());
        // Without a link, record only toasts; no startRecord request is made.
        assertNull(lastRequest("startRecord.do"));
    }

    @Test
    public void aLostLinkIsFoundAgainByBleScanAndANewRecordStarts() throws Exception {
        // BLE has to be reported as supported for the reconnect path to scan with the LE scanner.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Activity a = launch(true);
        a.findViewById(R.id.tvRecord).performClick();
        settle();
        // The first record's data thread, kept to check that it stops once the link is replaced.
        MonitorActivity.DataThread first = ((MonitorActivity) a).dataThread;
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        // the device advertises again; the reconnect button starts the BLE scan that finds it
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{2, 1, 6});
        // The scanner's only result is the same device, so the scan finds it again and the screen
        // opens a second GATT.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -50, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        settle();
        List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
        assertEquals(2, links.size());
        connect(1);
        assertTrue("the chart's timer of the first link stops", first.getStopState());
        // Linking again starts a second record with a new uuid.
        assertEquals(2, count("startRecord.do"));
        assertNotEquals("uuid-1", sent("startRecord.do").getString("uuid"));
    }

    /** The last upload of kept (offline) records since the last seed; live batches carry no report_id. */
    static JSONObject keptUpload() throws Exception {
        JSONObject kept = null;
        // Goes through all requests in order and keeps the last per30SecondUpload.do whose param
        // has report_id, so live batches without one are skipped.
        for (JSONObject r : requests()) {
            JSONObject param = new JSONObject(r.getString("body")).getJSONObject("param");
            if (r.optString("path").endsWith("per30SecondUpload.do") && param.has("report_id")) kept = param;
        }
        return kept;
    }

    @Test
    public void keptRecordsAndTheirManualBeatsGoUpOnce() throws Exception {
        // A failed envelope with code 500; the screen keeps a batch answered this way to send
        // again later.
        String refused = "{\"__envelope\":true,\"success\":false,\"code\":500,\"msg\":\"busy\"}";
        // startRecord without start_time.
        seed(Map.of(R_ + "startRecord.json", "{\"report_code\":\"RC9\",\"report_id\":\"9\"}", R_ + "per30SecondUpload.json", refused));
        Activity a = launch(true);
        a.findViewById(R.id.tvRecord).performClick();
        settle();
        // One manual beat in the first batch, which goes into a refused upload.
        a.findViewById(R.id.ivManualBeat).performClick();
        send(120, 140, 30);
        // Once uploads are accepted, the kept batch goes up with its one manual beat.
        seed(Map.of(R_ + "per30SecondUpload.json", "null"));
        send(120, 140, 30);
        assertEquals(1, keptUpload().getJSONArray("fetalHeartManualList").length());
        // A second refused batch, sent after the beat went up, must not carry that beat again.
        seed(Map.of(R_ + "per30SecondUpload.json", refused));
        send(120, 140, 30);
        seed(Map.of(R_ + "per30SecondUpload.json", "null"));
        send(120, 140, 30);
        // The second kept upload holds its 120 frames and no manual beat.
        assertEquals(120, keptUpload().getJSONArray("dataList").length());
        assertEquals(0, keptUpload().getJSONArray("fetalHeartManualList").length());
    }

    @Test
    public void refusedUploadsAreKeptWithTheRecordForLaterAndItPlaysLocally() throws Exception {
        seed(Map.of(R_ + "startRecord.json", "{\"report_code\":\"RC9\",\"report_id\":\"9\"}",
                R_ + "per30SecondUpload.json", "{\"__envelope\":true,\"success\":false,\"code\":500,\"msg\":\"busy\"}",
                R_ + "stopRecord.json", "null"));
        Activity a = launch(true);
        a.findViewById(R.id.tvRecord).performClick();
        settle();
        send(120, 140, 30);
        a.findViewById(R.id.tvRecord).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNegative).performClick();
        settle();

        Intent play = nextStarted();
        // The player is told to play the report locally.
        assertTrue(play.getBooleanExtra(PlayReportActivity.INTENT_REPORT_LOCAL, false));
        List<String> saved = ReportDao.getInstance().getOfflineReports();
        assertEquals(1, saved.size());
        JSONObject offline = new JSONObject(saved.get(0));
        assertEquals(120, offline.getJSONArray("dataList").length());
        assertEquals("21", offline.getString("service_id"));
        // One kept report with all 120 frames, the service id, and 120 frames × 250 ms = 30000 ms
        // as its duration.
        assertEquals(30000, offline.getInt("duration"));
    }
}
