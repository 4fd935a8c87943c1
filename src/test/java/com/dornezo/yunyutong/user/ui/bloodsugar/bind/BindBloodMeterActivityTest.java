/*
 * Covers the glucose meter screen: scanning a code through the capture screen, confirming the
 * bind, and seeing the meter and its history. It then unbinds a meter that the seeded records show
 * as bound. The goods config supplies the meter title shown on the screen.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarTestBase;

import api.ApiUrls;

/** Binding a glucose meter by scanning its QR code, the binding history, and unbinding. */
@RunWith(RobolectricTestRunner.class)
public class BindBloodMeterActivityTest extends BloodSugarTestBase {

    @Before
    public void setUp() throws Exception {
        data.put(at(ApiUrls.constantGoodsConfigUrl), "{\"meter_goods_title\":\"掌上血糖仪\"}");
    }

    @Test
    public void aScannedMeterIsBoundAndListedInTheHistory() throws Exception {
        // While unbound, the right button starts the QR capture screen.
        Activity meter = open(BindBloodMeterActivity.class);
        meter.findViewById(R.id.tvRightBtn).performClick();
        Intent scan = nextStarted();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // The scan comes back as a string extra, and the confirm dialog quotes it before anything
        // is sent.
        shadowOf(meter).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("intent_scan_result_string", "SN-2024"));
        assertEquals(meter.getString(R.string.bind_tips, "SN-2024"), ((TextView) inDialog(R.id.tvContent)).getText().toString());
        inDialog(R.id.tvPositive).performClick();
        // The left button turning into unbind marks the bind as done.
        await(() -> text(meter, R.id.tvLeftBtn).equals(meter.getString(R.string.unbind)));

        assertEquals("SN-2024", sent(ApiUrls.sugarMeterBindingUrl).getString(""));
        assertEquals("掌上血糖仪", text(meter, R.id.tvBloodMeterTitle));
        assertTrue(text(meter, R.id.tvMeterData).startsWith(meter.getString(R.string.meter_code) + "SN-2024"));
        // Once bound, the right button opens the binding history, which lists the meter with the
        // binding status text.
        meter.findViewById(R.id.tvRightBtn).performClick();
        Activity history = launch(nextStarted());
        RecyclerView rows = history.findViewById(R.id.rvRecord);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(texts(rows).contains("掌上血糖仪"));
        assertTrue(texts(rows).contains(history.getString(R.string.binding)));
    }

    @Test
    public void aBoundMeterIsUnbound() throws Exception {
        // One binding record for meter SN-7, so the screen opens already bound.
        data.put("portal.example/web/wechat/blood/sugar/meter/binding/records.json",
                "[{\"binding_status\":0,\"binding_time\":" + NOW + ",\"\":\"SN-7\"}]");
        Activity meter = open(BindBloodMeterActivity.class);
        assertEquals(meter.getString(R.string.unbind), text(meter, R.id.tvLeftBtn));

        // Unbinding also asks for confirmation; afterwards both buttons go back to the manual and
        // scan bind choices.
        meter.findViewById(R.id.tvLeftBtn).performClick();
        inDialog(R.id.tvPositive).performClick();
        await(() -> lastRequest(ApiUrls.sugarMeterUnbindingUrl) != null);
        settle();

        assertEquals(meter.getString(R.string.manual_bind), text(meter, R.id.tvLeftBtn));
        assertEquals(meter.getString(R.string.scan_bind), text(meter, R.id.tvRightBtn));
    }
}
