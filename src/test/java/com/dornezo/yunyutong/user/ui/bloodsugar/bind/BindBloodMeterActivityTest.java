package com.dornezo.yunyutong.user.ui.bloodsugar.bind;

import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.NOW;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.at;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.inDialog;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.sent;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.wasSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest;

import api.ApiUrls;
import testsupport.Screens;
import testsupport.StandIn;

/** Binding a glucose meter by scanning its QR code, the binding history, and unbinding. */
@RunWith(RobolectricTestRunner.class)
public class BindBloodMeterActivityTest {

    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        BloodSugarActivityTest.login();
        data.put(at(ApiUrls.constantGoodsConfigUrl), "{\"meter_goods_title\":\"掌上血糖仪\"}");
    }

    private Activity open() throws Exception {
        StandIn.seed(data);
        return Screens.launch(new Intent(RuntimeEnvironment.getApplication(), BindBloodMeterActivity.class));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aScannedMeterIsBoundAndListedInTheHistory() throws Exception {
        Activity meter = open();
        meter.findViewById(R.id.tvRightBtn).performClick();
        Intent scan = Screens.nextStarted();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(meter).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("intent_scan_result_string", "SN-2024"));
        assertEquals(meter.getString(R.string.bind_tips, "SN-2024"), ((TextView) inDialog(R.id.tvContent)).getText().toString());
        inDialog(R.id.tvPositive).performClick();
        StandIn.await(() -> text(meter, R.id.tvLeftBtn).equals(meter.getString(R.string.unbind)));

        assertEquals("SN-2024", sent(ApiUrls.sugarMeterBindingUrl).getJSONObject("param").getString(""));
        assertEquals("掌上血糖仪", text(meter, R.id.tvBloodMeterTitle));
        assertTrue(text(meter, R.id.tvMeterData).startsWith(meter.getString(R.string.meter_code) + "SN-2024"));
        meter.findViewById(R.id.tvRightBtn).performClick();
        Activity history = Screens.launch(Screens.nextStarted());
        RecyclerView rows = history.findViewById(R.id.rvRecord);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(Screens.texts(rows).contains("掌上血糖仪"));
        assertTrue(Screens.texts(rows).contains(history.getString(R.string.binding)));
    }

    @Test
    public void aBoundMeterIsUnbound() throws Exception {
        data.put("portal.example/web/wechat/blood/sugar/meter/binding/records.json",
                "[{\"binding_status\":0,\"binding_time\":" + NOW + ",\"\":\"SN-7\"}]");
        Activity meter = open();
        assertEquals(meter.getString(R.string.unbind), text(meter, R.id.tvLeftBtn));

        meter.findViewById(R.id.tvLeftBtn).performClick();
        inDialog(R.id.tvPositive).performClick();
        StandIn.await(() -> wasSent(ApiUrls.sugarMeterUnbindingUrl));
        Screens.settle();

        assertEquals(meter.getString(R.string.manual_bind), text(meter, R.id.tvLeftBtn));
        assertEquals(meter.getString(R.string.scan_bind), text(meter, R.id.tvRightBtn));
    }
}
