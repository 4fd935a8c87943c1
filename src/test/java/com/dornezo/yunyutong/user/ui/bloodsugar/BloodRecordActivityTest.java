/*
 * Exercises the blood-sugar record screen, whose answers the base class seeds from data when a
 * screen opens. setUp fills data with the range standard, the intake levels and the food list.
 * pickSlot chooses a meal slot through its picker dialog, and the tests tap the ruler buttons and
 * submit. They check the request sent, the warning for a low value, the refusal of zero, and the
 * filling of a stored record from its detail request.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;

import api.ApiUrls;
import app.model.TimedItem;

/** Recording a blood-sugar value: meal slot, ruler, food intake, and the range check after saving. */
@RunWith(RobolectricTestRunner.class)
public class BloodRecordActivityTest extends BloodSugarTestBase {

    @Before
    public void setUp() throws Exception {
        StringBuilder standard = new StringBuilder("[");
        // Each of the eight time types, 0 to 7, gets the same 4.4 to 6.7 range, so any slot shows
        // and checks that range.
        for (int t = 0; t < 8; t++) standard.append(t == 0 ? "" : ",").append("{\"time_type\":").append(t).append(",\"min\":4.4,\"max\":6.7}");
        data.put(at(ApiUrls.constantStandardUrl), standard + "]");
        data.put(at(ApiUrls.constantFoodIntakeListUrl), "[{\"title\":\"少量\"},{\"title\":\"适量\"},{\"title\":\"大量\"}]");
        // One food category holding a single food, 米饭 with id 7, which the food dialog lists on
        // its first page.
        data.put(at(ApiUrls.constantFoodListUrl), "[{\"id\":1,\"name\":\"主食\",\"child_list\":[{\"id\":7,\"name\":\"米饭\"}]}]");
    }

    /**
     * Opens the slot picker, sets it to the given index and confirms; the index is the picker's
     * position, not the type sent to the server.
     */
    private static void pickSlot(Activity a, int index) {
        a.findViewById(R.id.tvTimeType).performClick();
        ((NumberPicker) inDialog(R.id.pickerValue)).setValue(index);
        inDialog(R.id.finish).performClick();
    }

    @Test
    public void aValueWithItsMealSlotAndFoodIsSaved() throws Exception {
        Activity record = open(BloodRecordActivity.class);
        pickSlot(record, 3);
        // Three taps up give 5.3, and in the next test ten taps down give 4.0, so each tap moves
        // the value 0.1 from a start of 5.0.
        for (int i = 0; i < 3; i++) record.findViewById(R.id.ivBloodAdd).performClick();
        assertEquals("5.3", text(record, R.id.tvBloodValue));
        assertEquals(record.getString(R.string.blood_normal_range, "4.4-6.7"),
                text(record, R.id.tvNormalValue));

        record.findViewById(R.id.tvFoodSelect).performClick();
        settle();
        RecyclerView foods = (RecyclerView) ((ViewPager) inDialog(R.id.vpFood)).getChildAt(0);
        // Picking the second intake level, 适量, for the one food makes the text the food name, then
        // the level, then a semicolon.
        foods.findViewById(R.id.rbFoodIntake2).performClick();
        inDialog(R.id.finish).performClick();
        assertEquals("米饭适量;", ((EditText) record.findViewById(R.id.etFoodIntake)).getText().toString());
        record.findViewById(R.id.tvSubmit).performClick();
        // A value inside the range lets the screen finish on its own with RESULT_OK.
        await(record::isFinishing);

        JSONObject p = sent(ApiUrls.bloodRecordCreateUrl);
        assertEquals("5.3", p.getString("record_value"));
        assertEquals("the after-lunch slot goes out as the server's type 2", "2", p.getString("time_type"));
        assertEquals("米饭适量;", p.getString("food"));
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
    }

    @Test
    public void aValueBelowTheRangeIsSavedWithALowWarning() throws Exception {
        Activity record = open(BloodRecordActivity.class);
        pickSlot(record, 0);
        // Ten taps down take 5.0 to 4.0, below the 4.4 minimum, so after saving a low warning
        // keeps the screen open until it is confirmed.
        for (int i = 0; i < 10; i++) record.findViewById(R.id.ivBloodSub).performClick();
        record.findViewById(R.id.tvSubmit).performClick();
        await(() -> inDialog(R.id.tvPositive) != null);

        assertEquals(record.getString(R.string.blood_low_tips), ((TextView) inDialog(R.id.tvContent)).getText().toString());
        assertFalse(record.isFinishing());
        inDialog(R.id.tvPositive).performClick();
        assertTrue(record.isFinishing());
        // The low value is still sent as it stands.
        assertEquals("4.0", sent(ApiUrls.bloodRecordCreateUrl).getString("record_value"));
    }

    @Test
    public void aZeroValueIsRefusedWithoutSending() throws Exception {
        Activity record = open(BloodRecordActivity.class);
        // Sixty taps would pass zero after fifty, but the value stops at 0.0, and a toast refuses
        // to submit it before any request goes out.
        for (int i = 0; i < 60; i++) record.findViewById(R.id.ivBloodSub).performClick();
        assertEquals("0.0", text(record, R.id.tvBloodValue));

        record.findViewById(R.id.tvSubmit).performClick();

        assertEquals(record.getString(R.string.blood_value_must_more_than_0), toast());
        assertNull(lastRequest(ApiUrls.bloodRecordCreateUrl));
    }

    @Test
    public void tappingAStoredValueOpensItWithItsFoodAndSlot() throws Exception {
        data.put(at(ApiUrls.bloodRecordDetailUrl), "{\"food\":\"燕麦适量;\",\"sport_time\":\"30分钟\"}");
        TimedItem stored = new TimedItem();
        stored.id = 11;
        // The stored value, slot index 4 and id 11 come in through the intent; the id goes out as
        // the detail request's param, and the detail fills in the food and sport time.
        stored.ratio = 6.2f;
        stored.index = 4;
        stored.timestamp = NOW;
        Activity record = open(new Intent().putExtra("intent_blood_record", stored), BloodRecordActivity.class);
        await(() -> lastRequest(ApiUrls.bloodRecordDetailUrl) != null);
        settle();

        assertEquals("11", body(ApiUrls.bloodRecordDetailUrl).getString("param"));
        assertEquals("燕麦适量;", ((EditText) record.findViewById(R.id.etFoodIntake)).getText().toString());
        assertEquals("30分钟", text(record, R.id.tvSportTime));
        assertEquals("午餐前半小时", text(record, R.id.tvTimeType));
        assertEquals("6.2", text(record, R.id.tvBloodValue));
        // Opening a stored value shows no range warning.
        assertNull(inDialog(R.id.tvPositive));
    }
}
