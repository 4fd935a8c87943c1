package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.NOW;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.at;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.inDialog;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.sent;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.wasSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONObject;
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
import app.user.UserInfo;
import testsupport.Screens;
import testsupport.StandIn;

/** Weight management: the first-use intro and guide, records with BMI, the gain curve and its help. */
@RunWith(RobolectricTestRunner.class)
public class WeightRecordActivityTest {

    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        BloodSugarActivityTest.login();
        UserInfo.getInstance().active = false;
        data.put(at(ApiUrls.weightUserInfoUrl), "{\"weight\":\"52.5\",\"height\":\"160\",\"bmi\":\"20.5\",\"increase_min\":\"11.5\",\"increase_max\":\"16\"}");
        data.put("portal.example/web/wechat/blood/sugar/weight/records.json", "[{\"id\":1,\"record_date\":" + NOW
                + ",\"weight\":52.5,\"increase_type\":1,\"increase_value\":0.5,\"pregnant_days\":100}]");
    }

    private Activity open() throws Exception {
        StandIn.seed(data);
        return Screens.launch(new Intent(RuntimeEnvironment.getApplication(), WeightRecordActivity.class));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstVisitShowsTheIntroAndTheGuideOnce() throws Exception {
        UserInfo.getInstance().active = true;
        StandIn.seed(data);
        Activity intro = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), WeightActivity.class));
        intro.findViewById(R.id.tvStartManage).performClick();

        Screens.launch(Screens.nextStarted());
        assertNotNull(inDialog(R.id.tvKnow));
        assertFalse(UserInfo.getInstance().active);
        inDialog(R.id.tvKnow).performClick();
        assertNull(inDialog(R.id.tvKnow));
    }

    @Test
    public void aWeightIsRecordedAndListedUnderTheBmi() throws Exception {
        Activity weight = open();
        assertEquals("52.5kg", text(weight, R.id.tvWeight));
        assertEquals("20.5", text(weight, R.id.tvBMI));
        assertTrue(text(weight, R.id.tvIncreaseRange).endsWith(" 11.5~16kg"));
        RecyclerView rows = weight.findViewById(R.id.rvWeight);
        assertTrue(Screens.texts(rows).contains("52.5 Kg"));

        weight.findViewById(R.id.tb_right).performClick();
        ((EditText) inDialog(R.id.etWeight)).setText("53");
        inDialog(R.id.tvSubmit).performClick();
        StandIn.await(() -> rows.getAdapter().getItemCount() == 2);

        JSONObject record = sent(ApiUrls.weightRecordCreateUrl).getJSONObject("param");
        assertEquals("53", record.getString("weight"));
        assertFalse("a new record carries no id", record.has("id"));
        assertNull(inDialog(R.id.tvSubmit));
    }

    @Test
    public void aRecordIsEditedOrDeletedFromItsMenu() throws Exception {
        Activity weight = open();
        RecyclerView rows = weight.findViewById(R.id.rvWeight);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        inDialog(R.id.tvModify).performClick();
        assertEquals("52.5", ((EditText) inDialog(R.id.etWeight)).getText().toString());
        inDialog(R.id.tvSubmit).performClick();
        StandIn.await(() -> wasSent(ApiUrls.weightRecordCreateUrl));
        assertEquals("1", sent(ApiUrls.weightRecordCreateUrl).getJSONObject("param").getString("id"));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        inDialog(R.id.tvDelete).performClick();
        StandIn.await(() -> wasSent(ApiUrls.weightRecordDeleteUrl));
        assertEquals("1", sent(ApiUrls.weightRecordDeleteUrl).getString("param"));
        assertEquals(weight.getString(R.string.delete_success), BloodSugarActivityTest.toast());
    }

    @Test
    public void theCurveShowsTheGainRangeAndLeadsToTheHelp() throws Exception {
        data.put(at(ApiUrls.weightStatisticsUrl), "{\"dataList\":[{\"pregnant_week\":14,\"weight\":52},{\"pregnant_week\":16,\"weight\":53}],"
                + "\"standardList\":[{\"pregnant_week\":13,\"min_weight\":50,\"max_weight\":55}]}");
        Activity weight = open();
        weight.findViewById(R.id.rbWeightCurve).performClick();
        StandIn.await(() -> wasSent(ApiUrls.weightStatisticsUrl));
        Screens.settle();

        assertEquals("11.5~16kg", text(weight, R.id.tvWeightRange));
        LineChart chart = weight.findViewById(R.id.chartWeight);
        assertEquals("the weight axis shows whole kilograms", "52", chart.getAxisLeft().getFormattedLabel(52.4f));
        weight.findViewById(R.id.tvHowManageWeight).performClick();
        Intent open = Screens.nextStarted();
        assertEquals(WeightHelpActivity.class.getName(), open.getComponent().getClassName());
        Activity help = Screens.launch(open);
        help.findViewById(R.id.tb_left).performClick();
        assertTrue(help.isFinishing());
    }
}
