/*
 * Drives the monitor tab inside GuardActivity under Robolectric against seeded server answers. It
 * checks what the header, service card, report list and baby section show, and which screens or
 * requests each tap leads to. setUp registers services, logs in and fills the data map with a
 * default pregnancy status, one report page, an open service and an unread count. A test may
 * overwrite or add entries, but it must do so before calling open(), because open() seeds the map
 * and only then launches the activity. Taps are followed by settle() wherever a request has to
 * finish before the assertions read what was sent or started.
 */
package com.dornezo.yunyutong.user.ui.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import app.model.ScheduleItem;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dashboard.MonitorActivity;
import com.dornezo.yunyutong.user.ui.guardservice.LeaseInfoActivity;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.ui.report.ReportTest;
import testsupport.AppState;

/** The monitor tab (GuardFragment in GuardActivity): header, service, reports, baby photo, in-hospital scan. */
@RunWith(RobolectricTestRunner.class)
public class GuardFragmentTest extends AppState {
    /**
     * A is the base path of the app endpoints and SV adds the open-service sub-path. Seeded
     * answers are keyed by these paths with a .json suffix, while the tests look up the requests
     * the app made by their .do endpoint name.
     */
    static final String A = "api.example/monitor/user/app/fhm/", SV = A + "open/monitor/service/";
    /**
     * Endpoint-to-answer map; JUnit creates a new test instance for each test method, so each test
     * starts from setUp's defaults.
     */
    final Map<String, String> data = new HashMap<>();
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        registerServices();
        logIn(USER);
        // Default pregnancy state is status 1 at 200 days, which the header shows as 28周+4天 (200 =
        // 28 × 7 + 4), with one matching day entry marked current.
        data.put(A + "pregnant/status/queryUserStatus.json", "{\"pregnant_status\":1,\"pregnant_days\":200,"
                + "\"today\":1700000000000,\"expected_date\":1706912000000,\"pregnant_status_list\":[{\"day\":200,"
                + "\"height\":40,\"weight\":1200,\"baby_change\":\"b\",\"mom_change\":\"m\",\"is_current_day\":true}]}");
        // One server report, RC7, with a duration of 1500000 ms (25 minutes); with a locally saved
        // report it makes the two list rows.
        data.put(A + "monitor/report/queryUserReportPage.json", "{\"pages\":1,\"records\":[{\"report_id\":\"7\","
                + "\"report_code\":\"RC7\",\"start_time\":1700000000000,\"duration\":1500000,\"interpret_status\":1,"
                + "\"interpret_result_type\":0,\"pregnantDay\":200}]}");
        // Open service with rest_days 3, which the expiry tip ends with, so the tab shows the
        // device action rather than the no-service image.
        data.put(SV + "userOpenServiceInfo.json", "{\"service_id\":\"11\",\"hospital_name\":\"H\",\"rest_days\":3,"
                + "\"service_status\":1,\"bluetooth_code\":\"DEV1\"}");
        // An unread count of 2 makes the unread badge visible.
        data.put("api.example/monitor/user/app/message/countUnreadMessage.json", "2");
    }

    /**
     * Seeding here rather than in setUp lets each test change data first.
     */
    Activity open() throws Exception {
        seed(data);
        return launch(new Intent(app, GuardActivity.class));
    }

    @Test
    public void monitorTabShowsTheWeekTheServiceTheReportsAndUnreadMessages() throws Exception {
        // A local report not yet on the server lists first, before RC7, and is shown as syncing.
        ReportTest.saveLocalReport(null, "{\"uuid\":\"u-local\",\"start_time\":1700000100000,\"duration\":60000,\"pregnantDay\":200}");
        Activity a = open();

        assertEquals("28周+4天", text(a, R.id.tvDateCur));
        assertEquals("去监护", text(a, R.id.tvDeviceAction));
        assertTrue(text(a, R.id.tvExpireTips).endsWith("3"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivUnreadTag).getVisibility());
        RecyclerView reports = a.findViewById(R.id.rvReport);
        assertEquals(2, reports.getAdapter().getItemCount());
        assertTrue(texts(itemAt(reports, 0)).contains("报告同步中"));
        assertTrue(texts(itemAt(reports, 1)).contains("报告编号：RC7"));

        // Tapping the server row opens playback with its model; the model's startTime is asserted
        // to hold the record's 1500000 duration.
        itemAt(reports, 1).performClick();
        ScheduleItem report = started(PlayReportActivity.class).getParcelableExtra("intent_report_model");
        assertEquals("7", report.reportId);
        assertEquals(1500000, report.startTime);
        // The message icon, the more-reports link and the device action are each followed by a
        // check that their own screen was started.
        a.findViewById(R.id.ivMessage).performClick();
        started(com.dornezo.yunyutong.user.ui.account.MessageActivity.class);
        a.findViewById(R.id.tvMoreReport).performClick();
        started(com.dornezo.yunyutong.user.ui.report.GuardRecordActivity.class);
        a.findViewById(R.id.tvDeviceAction).performClick();
        started(com.dornezo.yunyutong.user.ui.dashboard.DashboardActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start draws: the photo is decoded by native graphics
    public void babyPhotoIsUploadedAndAnotherBabyIsSwitchedTo() throws Exception {
        // Status 2 switches the header to a born baby: b1 is current and b2 is a second baby. The
        // growth list has two months with the first marked current, so next moves to 2月 and
        // reveals the back arrow.
        data.put(A + "pregnant/status/queryUserStatus.json", "{\"pregnant_status\":2,\"baby_id\":\"b1\",\"baby_list\":["
                + "{\"baby_id\":\"b1\",\"baby_name\":\"大宝\",\"gender\":0},{\"baby_id\":\"b2\",\"baby_name\":\"小宝\","
                + "\"gender\":1,\"birthday\":1690000000000}],\"baby_change_list\":[{\"height\":\"50\",\"weight\":\"3.5\","
                + "\"time_description\":\"1月\",\"current_month\":true},{\"time_description\":\"2月\"}]}");
        // The upload answer is the icon URL that updateBabyIcon must then carry for b1.
        data.put("api.example/monitor/common/uploadFile.json", "\"https://img.example/b1.png\"");
        Activity a = open();
        assertEquals("大宝", text(a, R.id.tvBabyName));
        a.findViewById(R.id.tvDateNext).performClick();
        assertEquals("2月", text(a, R.id.tvDateCur));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvDateLast).getVisibility());

        // The avatar tap starts an ACTION_PICK for result. The test returns a 40×40 PNG file Uri
        // as the choice, then settles so the upload and the icon update both finish.
        a.findViewById(R.id.ivBabyAvatar).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(40, 40))));
        settle();
        JSONObject icon = sent("updateBabyIcon.do");
        assertEquals("https://img.example/b1.png", icon.getString("baby_icon"));
        assertEquals("b1", icon.getString("baby_id"));

        // Row 1 of the baby list is b2; tapping it sends switchToBabyBirthed with b2's id and
        // name.
        itemAt(a.findViewById(R.id.rvBabyInfo), 1).performClick();
        settle();
        JSONObject born = sent("switchToBabyBirthed.do");
        assertEquals("b2", born.getString("baby_id"));
        assertEquals("小宝", born.getString("baby_name"));
    }

    @Test
    public void aBabyWithOneGrowthEntryShowsItWithoutOtherMonths() throws Exception {
        // With only one growth entry neither arrow has another month to go to, so both are GONE.
        data.put(A + "pregnant/status/queryUserStatus.json", "{\"pregnant_status\":2,\"baby_id\":\"b1\",\"baby_list\":["
                + "{\"baby_id\":\"b1\",\"baby_name\":\"大宝\",\"gender\":0}],\"baby_change_list\":[{\"height\":\"50\","
                + "\"weight\":\"3.5\",\"time_description\":\"1月\",\"current_month\":true}]}");
        Activity a = open();
        assertEquals("1月", text(a, R.id.tvDateCur));
        assertEquals(View.GONE, a.findViewById(R.id.tvDateLast).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvDateNext).getVisibility());
    }

    @Test
    public void scanningTheHospitalCodeCompletesTheLesseeAndConnectsTheFoundDevice() throws Exception {
        // Hospital-scan answers: not a special account, a scan that opens service 21 with status
        // 0, the lessee info used to prefill the form, and hospital 3 with its pregnancy day.
        data.put(SV + "monitorInHospitalBeforeScan.json", "{\"is_monitor_in_hospital_special_account\":0}");
        data.put(SV + "monitorInHospitalUserScanQrCode.json", "{\"service_id\":\"21\",\"status\":0}");
        data.put(SV + "monitorInHospitalShowServiceUserInfo.json", "{\"idcard_no\":\"110101199001011234\",\"real_name\":\"王芳\"}");
        data.put(SV + "monitorInHospitalUserOpenServiceInfo.json", "{\"hospital_id\":3,\"hospital_name\":\"H\",\"pregnantDay\":200}");
        // GPS provider on, fine location granted and Bluetooth enabled are all set before launch,
        // so the flow can get through to the scanner and to device discovery.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity a = open();

        // The hospital-guard entry shows a dialog after the before-scan query; its positive button
        // starts the zxing CaptureActivity for result.
        a.findViewById(R.id.tvHospitalGuard).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(com.google.zxing.client.android.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned string DEV9 comes back in the scan result extra and is sent as
        // bluetooth_code.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("intent_scan_result_string", "DEV9"));
        settle();
        assertEquals("DEV9", sent("monitorInHospitalUserScanQrCode.do").getString("bluetooth_code"));

        // The lease form is launched from the started intent. Its next step sends the prefilled ID
        // number and finishes RESULT_OK, and that result is fed back to the tab.
        Intent lease = started(LeaseInfoActivity.class);
        Activity form = launch(lease);
        form.findViewById(R.id.tvNext).performClick();
        settle();
        assertEquals("110101199001011234", sent("monitorInHospitalImproveUserInfo.do").getString("idcard_no"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(a).receiveResult(lease, Activity.RESULT_OK, null);
        settle();

        // A classic device named DEV9, the same as the scanned code, is announced with
        // ACTION_FOUND, after which the tab starts MonitorActivity with that device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DEV9");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Intent monitor = started(MonitorActivity.class);
        assertEquals(device, monitor.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        // The model carries service 21 in name, hospital 3 in linkUrl and enabled set to true.
        ScheduleItem model = monitor.getParcelableExtra("intent_report_model");
        assertEquals("21", model.name);
        assertEquals("3", model.linkUrl);
        assertTrue(model.enabled);
    }

    @Test
    public void aLongReportIsSentForInterpretationFromTheTab() throws Exception {
        // A 25-minute report (1500000 ms) with no interpretation status. Its interpret button
        // calls the validation endpoint, and code 0 lets it open the request screen.
        data.put(A + "monitor/report/queryUserReportPage.json", "{\"pages\":1,\"records\":[{\"report_id\":\"8\","
                + "\"report_code\":\"RC8\",\"duration\":1500000,\"pregnantDay\":201}]}");
        data.put(A + "interpret/userInterpretValidate.json", "{\"code\":0}");
        Activity a = open();
        itemAt(a.findViewById(R.id.rvReport), 0).findViewById(R.id.tvInterpret).performClick();
        settle();
        // Validation sends report id 8 as param, and the next screen receives the report with
        // report_code RC8 as its title.
        assertEquals("8", body("userInterpretValidate.do").getString("param"));
        ScheduleItem report = started(com.dornezo.yunyutong.user.ui.report.RequestInterpretActivity.class)
                .getParcelableExtra("intent_report_model");
        assertEquals("RC8", report.title);
    }

    @Test
    public void withoutAServiceRenewOnlyShowsTheNoServiceTips() throws Exception {
        // A literal null service answer means no open service; the platform config supplies the
        // tip text shown in its place.
        data.put(SV + "userOpenServiceInfo.json", "null");
        data.put("api.example/monitor/common/queryPlatConfig.json", "{\"no_open_service_tips\":\"您还未开通监护服务\"}");
        Activity a = open();
        // Without a service the service image shows and the connect-device block is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivGuardService).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutConnectDevice).getVisibility());
        a.findViewById(R.id.tvRenew).performClick();
        assertEquals("您还未开通监护服务", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        // Renew only shows the dialog and starts no screen.
        assertEquals(null, nextStarted());
    }
}
