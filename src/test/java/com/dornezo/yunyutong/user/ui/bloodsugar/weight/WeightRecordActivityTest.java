/*
 * Tests the weight-management screens against canned responses and the UserInfo active flag. The
 * intro screen leads to the record screen, which shows the weight, BMI and advised gain from the
 * user-info response, lists records, and lets a record be added, edited or deleted through dialogs
 * that post to the record endpoints. The curve tab loads statistics into a LineChart and links to
 * the help screen. The last test destroys the screen before the curve answer is handled.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarTestBase;

import api.ApiUrls;
import app.user.UserInfo;

/** Weight management: the first-use intro and guide, records with BMI, the gain curve and its help. */
@RunWith(RobolectricTestRunner.class)
public class WeightRecordActivityTest extends BloodSugarTestBase {

    @Before
    public void setUp() throws Exception {
        // active is cleared for most tests so the record screen opens without its first-use guide;
        // the first test sets it again.
        UserInfo.getInstance().active = false;
        // The advised gain range is built from increase_min and increase_max, giving 11.5~16kg.
        data.put(at(ApiUrls.weightUserInfoUrl), "{\"weight\":\"52.5\",\"height\":\"160\",\"bmi\":\"20.5\",\"increase_min\":\"11.5\",\"increase_max\":\"16\"}");
        // One existing record with id 1 and weight 52.5, listed as "52.5 Kg"; this response is
        // keyed by its full path rather than through at.
        data.put("portal.example/web/wechat/blood/sugar/weight/records.json", "[{\"id\":1,\"record_date\":" + NOW
                + ",\"weight\":52.5,\"increase_type\":1,\"increase_value\":0.5,\"pregnant_days\":100}]");
    }

    @Test
    public void theFirstVisitShowsTheIntroAndTheGuideOnce() throws Exception {
        UserInfo.getInstance().active = true;
        Activity intro = open(WeightActivity.class);
        // tvStartManage starts the record screen, which the test then launches by hand.
        intro.findViewById(R.id.tvStartManage).performClick();

        launch(nextStarted());
        assertNotNull(inDialog(R.id.tvKnow));
        // Opening the record screen with the flag set shows the guide dialog and clears the flag,
        // so the guide comes only once.
        assertFalse(UserInfo.getInstance().active);
        inDialog(R.id.tvKnow).performClick();
        assertNull(inDialog(R.id.tvKnow));
    }

    @Test
    public void aWeightIsRecordedAndListedUnderTheBmi() throws Exception {
        Activity weight = open(WeightRecordActivity.class);
        assertEquals("52.5kg", text(weight, R.id.tvWeight));
        assertEquals("20.5", text(weight, R.id.tvBMI));
        assertTrue(text(weight, R.id.tvIncreaseRange).endsWith(" 11.5~16kg"));
        RecyclerView rows = weight.findViewById(R.id.rvWeight);
        assertTrue(texts(rows).contains("52.5 Kg"));

        // The toolbar's right button opens the add dialog.
        weight.findViewById(R.id.tb_right).performClick();
        ((EditText) inDialog(R.id.etWeight)).setText("53");
        inDialog(R.id.tvSubmit).performClick();
        // The list grows to two rows once the new record is saved.
        await(() -> rows.getAdapter().getItemCount() == 2);

        JSONObject record = sent(ApiUrls.weightRecordCreateUrl);
        assertEquals("53", record.getString("weight"));
        // A new record is sent without an id, while the edit below sends id 1 to the same create
        // endpoint.
        assertFalse("a new record carries no id", record.has("id"));
        assertNull(inDialog(R.id.tvSubmit));
    }

    @Test
    public void aRecordIsEditedOrDeletedFromItsMenu() throws Exception {
        Activity weight = open(WeightRecordActivity.class);
        RecyclerView rows = weight.findViewById(R.id.rvWeight);
        // Tapping a row opens its menu with modify and delete.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        inDialog(R.id.tvModify).performClick();
        // The modify dialog is prefilled with the record's weight.
        assertEquals("52.5", ((EditText) inDialog(R.id.etWeight)).getText().toString());
        inDialog(R.id.tvSubmit).performClick();
        await(() -> lastRequest(ApiUrls.weightRecordCreateUrl) != null);
        assertEquals("1", sent(ApiUrls.weightRecordCreateUrl).getString("id"));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        inDialog(R.id.tvDelete).performClick();
        await(() -> lastRequest(ApiUrls.weightRecordDeleteUrl) != null);
        // Deleting sends the record id as param and toasts success.
        assertEquals("1", body(ApiUrls.weightRecordDeleteUrl).getString("param"));
        assertEquals(weight.getString(R.string.delete_success), toast());
        settle();
        assertEquals("the reloaded list no longer holds the record", 0, rows.getAdapter().getItemCount());
    }

    @Test
    public void theCurveShowsTheGainRangeAndLeadsToTheHelp() throws Exception {
        // Two measured points in weeks 14 and 16 and one standard band at week 13 from 50 to 55
        // kg.
        data.put(at(ApiUrls.weightStatisticsUrl), "{\"dataList\":[{\"pregnant_week\":14,\"weight\":52},{\"pregnant_week\":16,\"weight\":53}],"
                + "\"standardList\":[{\"pregnant_week\":13,\"min_weight\":50,\"max_weight\":55}]}");
        Activity weight = open(WeightRecordActivity.class);
        weight.findViewById(R.id.rbWeightCurve).performClick();
        await(() -> lastRequest(ApiUrls.weightStatisticsUrl) != null);
        settle();

        // The curve tab repeats the advised range from the user info.
        assertEquals("11.5~16kg", text(weight, R.id.tvWeightRange));
        LineChart chart = weight.findViewById(R.id.chartWeight);
        // The left-axis formatter drops decimals, so 52.4 shows as 52.
        assertEquals("the weight axis shows whole kilograms", "52", chart.getAxisLeft().getFormattedLabel(52.4f));
        weight.findViewById(R.id.tvHowManageWeight).performClick();
        Intent open = nextStarted();
        assertEquals(WeightHelpActivity.class.getName(), open.getComponent().getClassName());
        Activity help = launch(open);
        help.findViewById(R.id.tb_left).performClick();
        // The help screen's left toolbar button finishes it.
        assertTrue(help.isFinishing());
    }

    @Test
    public void aCurveAnsweredAfterTheUserLeftIsDropped() throws Exception {
        seed(data);
        // Built through Robolectric directly so the controller can pause, stop and destroy it; the
        // responses are seeded by hand first.
        ActivityController<WeightRecordActivity> screen = Robolectric.buildActivity(WeightRecordActivity.class).setup();
        settle();
        screen.get().findViewById(R.id.rbWeightCurve).performClick();
        // The screen is destroyed right after asking for the curve, before the statistics answer
        // is handled.
        screen.pause().stop().destroy();
        await(() -> lastRequest(ApiUrls.weightStatisticsUrl) != null);
        // The test has no assertions: it passes when handling the late answer throws nothing.
        settle();
    }
}
