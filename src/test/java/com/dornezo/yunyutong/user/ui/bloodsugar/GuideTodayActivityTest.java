/*
 * Follows the blood-sugar home into today's guide when a valid order is seeded. It then checks the
 * recipe values shown and the two screens the guide starts. The order's id travels from the
 * valid-order answer through the guide into the consult screen's doctor model.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.BuyTestPaperActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;

import api.ApiUrls;
import app.model.DoctorModel;

/** Today's diet and exercise guide, opened from the home once the user holds a valid order. */
@RunWith(RobolectricTestRunner.class)
public class GuideTodayActivityTest extends BloodSugarTestBase {

    @Test
    public void theGuideShowsTheDoctorsRecipeAndLeadsToTheConsult() throws Exception {
        seedHome();
        // A valid order with id 88 turns the home's outpatient button into the consult entry and
        // lets the guide open.
        data.put(at(ApiUrls.sugarRecipeValidOrderUrl), "{\"id\":\"88\",\"doctor_id\":7,\"doctor_name\":\"王医生\",\"pkg_show_type\":0}");
        data.put(at(ApiUrls.sugarRecipeUserUrl), "{\"personalInfo\":{\"name\":\"小安\",\"height\":\"160\",\"weight\":\"52\",\"bmi\":\"20.3\"},"
                + "\"recipe\":{\"breakfast\":\"燕麦粥\",\"lunch\":\"糙米饭\"},\"statisticsList\":[{\"heat_quantity\":420.5}],"
                + "\"carbohydrate_heat_percent\":0.5,\"protein_percent\":0.2,\"fat_percent\":0.3,\"total_heat_quantity\":1800,"
                + "\"sd_config\":{\"breakfast_time\":\"7:00\"}}");
        Activity home = open(BloodSugarActivity.class);
        assertEquals(home.getString(R.string.nutrition_clinic_consult), text(home, R.id.tvOutpatient));
        home.findViewById(R.id.tvTodayGuide).performClick();
        Intent open = nextStarted();
        assertEquals(GuideTodayActivity.class.getName(), open.getComponent().getClassName());

        Activity guide = launch(open);
        assertEquals("燕麦粥", text(guide, R.id.tvBreakfastValue));
        // The breakfast label gets the configured breakfast time on a new line.
        assertTrue(text(guide, R.id.tvBreakfast).endsWith("\n7:00"));
        // The carbohydrate share of 0.5 is shown as a whole percent, 50%.
        assertEquals("50%", text(guide, R.id.tvCarbohydratePercent));
        assertEquals("1800", text(guide, R.id.tvTotalHeat));
        assertEquals("20.3", text(guide, R.id.tvBMIValue));
        // Cleared before each click that must start a screen, so the previous launch does not hold
        // the next one back.
        BaseActivity.lastLaunchTime = 0;
        guide.findViewById(R.id.tvBuyTestPaper).performClick();
        assertEquals(BuyTestPaperActivity.class.getName(), nextStarted().getComponent().getClassName());
        BaseActivity.lastLaunchTime = 0;
        guide.findViewById(R.id.tvOutpatient).performClick();
        Intent consult = nextStarted();
        assertEquals(ConsultActivity.class.getName(), consult.getComponent().getClassName());
        // The consult screen receives the order id 88 that came with the valid order.
        assertEquals("88", ((DoctorModel) consult.getParcelableExtra("intent_doctor_model")).orderId);
    }
}
