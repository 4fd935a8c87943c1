/*
 * Checks the fetal weight estimate: the measurements typed on BabyWeightActivity, the chosen week,
 * and the result screen's wording, advice and range bar. The seeded config gives week 28 and one
 * expert advice for each weight band. estimate opens the screen and fills BPD, AC and FL. The
 * result screen is opened with the intent the input screen started.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.babyweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;
import com.dornezo.yunyutong.user.widget.DoubleSeekbar;

/** Estimating the fetal weight from the ultrasound's BPD, AC and FL, against the week's normal range. */
@RunWith(RobolectricTestRunner.class)
public class BabyWeightTest extends ToolsTestBase {

    @Before
    public void seedConfig() {
        // Week 28 is the screen's starting week; the advice shown on the result screen tells which
        // band, low, normal or high, the estimate fell in.
        data.put(P + "pregnanttools/fetal/weight/predict/queryConfig.json", "{\"week\":28,\"config\":{\"low_expert_advice\":\"多补充营养\","
                + "\"normal_expert_advice\":\"继续保持\",\"high_expert_advice\":\"控制饮食\",\"warm_prompt\":\"仅供参考\"}}");
    }

    private Activity estimate(String bpd, String ac, String fl) throws Exception {
        Activity a = open(new Intent(), BabyWeightActivity.class);
        ((EditText) a.findViewById(R.id.etBPD)).setText(bpd);
        ((EditText) a.findViewById(R.id.etAC)).setText(ac);
        ((EditText) a.findViewById(R.id.etFL)).setText(fl);
        return a;
    }

    @Test
    public void theEstimateForThePickedWeekIsShownOnItsNormalRange() throws Exception {
        Activity a = estimate("9", "30", "7");
        assertEquals("28周", text(a, R.id.tvPregnantWeek));
        // Before any week change, the BPD hint shows week 28's normal value.
        assertEquals("7.24±0.65", ((EditText) a.findViewById(R.id.etBPD)).getHint().toString());
        click(a, R.id.tvPregnantWeek);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.pickerValue)).setValue(36 - 13);
        tapDialog(R.id.finish);
        assertEquals("36周", text(a, R.id.tvPregnantWeek));

        click(a, R.id.tvStartEstimation);
        // The started intent is replayed through open, so the result screen gets a parcelled copy.
        Activity result = open(started(BabyPredictResultActivity.class), BabyPredictResultActivity.class);

        // 0.3 * 30 * 30 * 7 + 1.07 * 9 * 9 * 9 = 2670.03 g; week 36 is normal from 1975 to 3201 g
        assertEquals("恭喜你，宝宝的体重 2670克，属于正常体重范围", text(result, R.id.tvResultDesc));
        assertEquals("继续保持", text(result, R.id.tvExpertSuggest));
        assertEquals("仅供参考", text(result, R.id.tvTips));
        DoubleSeekbar bar = result.findViewById(R.id.dsbResult);
        assertEquals(2670f, bar.getCurValue(), 0f);
        assertEquals(1975f, bar.getNormalMin(), 0f);
        // The bar's maximum is 1.2 times the top of the normal range: 3201 × 1.2 = 3841.2.
        assertEquals(3201f * 1.2f, bar.getMax(), 0.01f);
    }

    @Test
    public void aHeavyEstimateGetsTheHighAdviceAndValuesAreCappedAt100() throws Exception {
        Activity a = estimate("5", "20", "500");
        // FL was typed as 500, but the field holds 100.
        assertEquals("100", ((EditText) a.findViewById(R.id.etFL)).getText().toString());
        click(a, R.id.tvStartEstimation);
        // The shown grams drop the fraction: 0.3×20×20×100 + 1.07×5×5×5 is 12133.75 and shows as
        // 12133, just as 2670.03 showed as 2670.
        Activity result = open(started(BabyPredictResultActivity.class), BabyPredictResultActivity.class);

        // 0.3 * 400 * 100 + 1.07 * 125 = 12133 g is heavy for week 28 (908 to 1655 g)
        assertEquals("宝宝的体重 12133克，属于偏重", text(result, R.id.tvResultDesc));
        assertEquals("控制饮食", text(result, R.id.tvExpertSuggest));
    }

    @Test
    public void aMissingMeasurementIsAskedFor() throws Exception {
        Activity a = estimate("9", "", "7");
        click(a, R.id.tvStartEstimation);

        // With AC empty, the screen names the missing field in a toast and starts nothing.
        assertEquals("请输入腹围", toast());
        assertNull(nextStarted());
    }
}
