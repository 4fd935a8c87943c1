/*
 * Tests the screen that sets up monitoring on a rented device, and its help articles.
 * openForService seeds the user's service and the server time, turns location on and grants fine
 * location before the screen opens, because the connect flow reads both. The connect test starts
 * Bluetooth discovery from the button, then delivers a found-device broadcast and checks that the
 * monitor screen starts with that device and the service. The renewal test uses an end time before
 * the server time, and the help test seeds banner articles and follows one into its detail page.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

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
import android.location.LocationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.model.ScheduleItem;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.HelpDetailActivity;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import testsupport.AppState;

/** The monitor tab's "go monitor" screen (DashboardActivity) and its help and after-sale articles. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppState {

    static final String A = "api.example/monitor/user/app/fhm/";

    @Before
    public void setUp() throws Exception {
        logIn("\"user_id\":\"42\"");
    }

    /** The screen for the rented service DEV1 that ends at endTime (server time 1700000000000), location on and allowed. */
    static Activity openForService(long endTime) throws Exception {
        // The service is active or ended depending on endTime against the server time
        // 1700000000000: 4000000000000 lies after it, 1650000000000 before it.
        seed(Map.of(A + "open/monitor/service/userOpenServiceInfo.json", "{\"service_id\":\"11\",\"hospital_name\":\"H\","
                + "\"bluetooth_code\":\"DEV1\",\"hospital_id\":3,\"service_status\":1,\"service_start_time\":1600000000000,"
                + "\"service_end_time\":" + endTime + "}", "api.example/monitor/common/getServerTime.json", "1700000000000"));
        Context app = RuntimeEnvironment.getApplication();
        // GPS on and fine location granted, so the screen's location checks pass before any
        // Bluetooth scan.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return open(DashboardActivity.class);
    }

    @Test
    public void connectFindsTheRentedDeviceByClassicDiscoveryAndOpensTheMonitor() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Bluetooth is on here, so connecting goes straight to discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity d = openForService(4000000000000L);
        assertEquals("DEV1", text(d, R.id.tvDeviceName));

        d.findViewById(R.id.tvConnect).performClick();
        settle();
        // A classic device named like the service's bluetooth_code; a discovery broadcast for it
        // should make the screen open the monitor.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("DEV1");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        settle();
        Intent monitor = nextStarted();
        assertEquals(MonitorActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals(device, monitor.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        // A classic device is passed on as "spp", and the model carries the service_id 11 as its
        // name.
        assertEquals("spp", monitor.getStringExtra("device_type"));
        assertEquals("11", ((ScheduleItem) monitor.getParcelableExtra("intent_report_model")).name);
    }

    @Test
    public void connectingWithAnEndedServiceOffersItsRenewal() throws Exception {
        // The end time lies before the server time, so pressing connect brings up a dialog whose
        // positive button leads to renewal.
        Activity d = openForService(1650000000000L);
        d.findViewById(R.id.tvConnect).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        started(RenewActivity.class);
    }

    @Test
    public void helpListsTheServiceAndAfterSaleArticlesAndOpensOne() throws Exception {
        String a = A;
        // Two banner articles: one tagged for the service introduction with a title, and one
        // tagged for after-sales with no title, whose detail page is seeded for redirect_url 6.
        seed(Map.of(a + "banner/records.json", "[{\"position_tag\":\"user_fetal_heart_monitor_service_introduce\","
                + "\"title\":\"如何租用胎监\",\"redirect_url\":5},{\"position_tag\":\"user_after_sale\",\"redirect_url\":6}]",
                a + "article/6/detail.html", "<p>设备损坏请联系客服</p>"));
        Activity help = open(Help2Activity.class);
        ViewGroup introduce = help.findViewById(R.id.layoutIntroduce), afterSale = help.findViewById(R.id.layoutAfterSale);
        // Each section's seeded article is the section's last child.
        assertEquals("如何租用胎监", ((TextView) introduce.getChildAt(introduce.getChildCount() - 1)).getText().toString());
        TextView row = (TextView) afterSale.getChildAt(afterSale.getChildCount() - 1);
        // an article without a title is listed under its position's name
        assertEquals("售后说明", row.getText().toString());

        // Tapping the after-sale row opens the detail screen, which loads the seeded article HTML
        // into its WebView.
        row.performClick();
        Intent detail = nextStarted();
        assertEquals(HelpDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity page = launch(detail);
        WebView web = page.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("设备损坏请联系客服"));
    }
}
