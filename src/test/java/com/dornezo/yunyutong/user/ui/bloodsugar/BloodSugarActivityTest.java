/*
 * Covers the blood-sugar home, whose answers the base class seeds from data when the home opens.
 * setUp gives a bound hospital, a reminder time, the personal info, the server time, one record
 * and the level counts, and each test removes or adds entries before opening. Results from the
 * screens the home starts are fed back through receiveResult. The tests check the overview, the
 * first-use profile and guide, hospital binding, reminder toggling, the knowledge class and the
 * guide tab.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.DoctorListActivity;
import com.dornezo.yunyutong.user.ui.guard.ArticleDetailActivity;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;

import api.ApiUrls;
import app.model.DoctorModel;
import testsupport.Screens;

/** The blood-sugar home: overview, first-use profile and guide, hospital binding, reminders, knowledge class. */
@RunWith(RobolectricTestRunner.class)
public class BloodSugarActivityTest extends BloodSugarTestBase {

    @Before
    public void setUp() throws Exception {
        data.put(at(ApiUrls.specialDiseaseHospitalBindingInfoUrl), "{\"hospital_name\":\"市妇幼保健院\",\"can_switch_hospital_switch\":1}");
        data.put(at(ApiUrls.constantNoticeTimeUrl), "[{\"time\":\"07:00\"}]");
        data.put(at(ApiUrls.personalInfoQueryUrl), "{\"name\":\"小安\",\"identity_no\":\"110101199003071233\",\"height\":160,\"weight\":52}");
        data.put(at(ApiUrls.serverTimeUrl), String.valueOf(NOW));
        // One record on NOW's day with value 6.2 at level 2, which shows in the home's list.
        data.put(at(ApiUrls.bloodRecordQueryUrl), "{\"records\":[{\"record_time\":" + NOW + ",\"empty_value\":6.2,\"empty_level\":2,\"empty_id\":11}]}");
        // The assertions count level 2 as high, 1 as low and 0 as normal, giving 3, 1 and 5.
        data.put(at(ApiUrls.bloodRecordLevelStatisticsUrl), "[{\"record_level\":2,\"count\":3},{\"record_level\":1,\"count\":1},{\"record_level\":0,\"count\":5}]");
    }

    private Activity open() throws Exception {
        return open(BloodSugarActivity.class);
    }

    @Test
    public void homeShowsTheLastSevenDaysAndTheLevelCounts() throws Exception {
        Activity home = open();
        // The counts arrive asynchronously, so the test waits for the high count before reading
        // the rest.
        await(() -> text(home, R.id.tvHighCount).equals("3"));

        assertEquals("市妇幼保健院", text(home, R.id.tvTitle));
        assertEquals("1", text(home, R.id.tvLowCount));
        assertEquals("5", text(home, R.id.tvNormalCount));
        assertTrue(texts(home.findViewById(R.id.rvBloodRecord)).contains("6.2"));
        JSONObject window = sent(ApiUrls.bloodRecordQueryUrl);
        // The query window is the seven days ending on NOW's date, June 4 to June 10.
        assertEquals("2024-06-04", window.getString("start_time"));
        assertEquals("2024-06-10", window.getString("end_time"));
        assertNotNull("a bound hospital loads the personal info", lastRequest(ApiUrls.personalInfoQueryUrl));
    }

    @Test
    public void aSavedRecordReloadsTheOverviewAndABoughtPackageUnlocksTheGuide() throws Exception {
        Activity home = open();
        home.findViewById(R.id.tvBloodRecord).performClick();
        Intent record = nextStarted();
        assertEquals(BloodRecordActivity.class.getName(), record.getComponent().getClassName());
        // The answers are seeded again before the result comes back, so the reload that the result
        // triggers is answered.
        seed(data);

        shadowOf(home).receiveResult(record, Activity.RESULT_OK, null);
        await(() -> lastRequest(ApiUrls.bloodRecordQueryUrl) != null);
        // Cleared before each click that must start a screen, so an earlier launch does not hold
        // the click back.
        BaseActivity.lastLaunchTime = 0;
        home.findViewById(R.id.tvOutpatient).performClick();
        Intent doctors = nextStarted();
        assertEquals(DoctorListActivity.class.getName(), doctors.getComponent().getClassName());
        DoctorModel doctor = new DoctorModel();
        doctor.orderId = "88";
        // The chosen doctor's order id 88 turns the outpatient button into the consult entry, and
        // the guide tab can then stay checked; without an order, the last test shows it falling
        // back to the data tab.
        shadowOf(home).receiveResult(doctors, Activity.RESULT_OK, new Intent().putExtra("intent_doctor_model", doctor));
        assertEquals(home.getString(R.string.nutrition_clinic_consult), text(home, R.id.tvOutpatient));
        home.findViewById(R.id.rbTodayGuide).performClick();
        assertEquals(R.id.rbTodayGuide, ((RadioGroup) home.findViewById(R.id.rgBloodSugarMenu)).getCheckedRadioButtonId());
    }

    @Test
    public void firstUseAsksForThePersonalInfoThenShowsTheGuide() throws Exception {
        // Without personal info, the home opens the profile dialog.
        data.remove(at(ApiUrls.personalInfoQueryUrl));
        Activity home = open();
        await(() -> inDialog(R.id.etIDCard) != null);
        ((EditText) inDialog(R.id.etRealName)).setText("");
        inDialog(R.id.tvSubmit).performClick();
        assertEquals("an empty name is refused with its hint", home.getString(R.string.edit_real_name_hint), toast());
        assertNull(lastRequest(ApiUrls.personalInfoCreateUrl));

        ((EditText) inDialog(R.id.etRealName)).setText("小安");
        ((EditText) inDialog(R.id.etIDCard)).setText("110101199003071233");
        assertEquals("the birthday is read from the ID number", "1990-03-07", ((TextView) inDialog(R.id.tvBirthday)).getText().toString());
        ((EditText) inDialog(R.id.etWeight)).setText("52");
        ((EditText) inDialog(R.id.etHeight)).setText("160");
        inDialog(R.id.tvSubmit).performClick();
        await(() -> inDialog(R.id.tvNext) != null);

        // The mobile number goes out with the request even though the dialog never set it.
        JSONObject info = sent(ApiUrls.personalInfoCreateUrl);
        assertEquals("110101199003071233", info.getString("identity_no"));
        assertEquals("13800000000", info.getString("mobile"));
        assertNull("the profile dialog is closed", inDialog(R.id.etIDCard));
        // Five Next taps step through the guide to its last page, where the bottom menu is hidden;
        // Complete then closes the guide while the home stays open.
        for (int i = 0; i < 5; i++) inDialog(R.id.tvNext).performClick();
        assertEquals(View.GONE, inDialog(R.id.layoutBottomMenu).getVisibility());
        inDialog(R.id.tvComplete).performClick();
        assertNull(inDialog(R.id.tvComplete));
        assertFalse(home.isFinishing());
    }

    @Test
    public void withoutAHospitalTheUserBindsOneAndComesBack() throws Exception {
        // With no binding info, the home starts the hospital picker at once.
        data.remove(at(ApiUrls.specialDiseaseHospitalBindingInfoUrl));
        data.put(at(ApiUrls.specialDiseaseHospitalPageUrl), "{\"pages\":1,\"records\":[{\"hospital_id\":5,"
                + "\"hospital_name\":\"市妇幼保健院\",\"can_switch_hospital_switch\":0}]}");
        Activity home = open();
        Intent select = nextStarted();
        assertEquals(SelectHospitalActivity.class.getName(), select.getComponent().getClassName());

        Activity hospitals = launch(select);
        RecyclerView list = hospitals.findViewById(R.id.rvHospital);
        // Tapping hospital 5 and confirming sends its id as the binding param and finishes the
        // picker.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        inDialog(R.id.tvPositive).performClick();
        await(hospitals::isFinishing);
        assertEquals("5", body(ApiUrls.specialDiseaseHospitalBindingUrl).getString("param"));

        // The picker's own result intent is handed back, so the home shows the chosen hospital and
        // then loads the personal info.
        shadowOf(home).receiveResult(select, Activity.RESULT_OK, shadowOf(hospitals).getResultIntent());
        assertEquals("市妇幼保健院", text(home, R.id.tvTitle));
        await(() -> lastRequest(ApiUrls.personalInfoQueryUrl) != null);
    }

    @Test
    public void leavingTheHospitalChoiceUnboundClosesTheScreen() throws Exception {
        data.remove(at(ApiUrls.specialDiseaseHospitalBindingInfoUrl));
        Activity home = open();
        Intent select = nextStarted();

        // A cancelled picker finishes the home.
        shadowOf(home).receiveResult(select, Activity.RESULT_CANCELED, null);

        assertTrue(home.isFinishing());
    }

    @Test
    public void theBellTurnsTheMeasurementRemindersOnAndOff() throws Exception {
        // A status of false leaves the reminder box unchecked.
        data.put(at(ApiUrls.bloodNoticeStatusUrl), "false");
        Activity home = open();
        home.findViewById(R.id.ivMore).performClick();
        settle();
        CheckBox remind = (CheckBox) inDialog(R.id.cbRemind);
        assertFalse(remind.isChecked());

        // Confirming with the box unchanged sends no toggle; only a change is sent, and the dialog
        // then closes.
        inDialog(R.id.tvPositive).performClick();
        assertNull("nothing changed, nothing sent", lastRequest(ApiUrls.bloodNoticeToggleUrl));
        home.findViewById(R.id.ivMore).performClick();
        remind.setChecked(true);
        inDialog(R.id.tvPositive).performClick();
        await(() -> inDialog(R.id.cbRemind) == null);
        assertNotNull(lastRequest(ApiUrls.bloodNoticeToggleUrl));
    }

    @Test
    public void theReminderPageSendsTheToggleOnlyWhenTheSwitchChanged() throws Exception {
        // Opened through Screens directly, which skips the base class's seeding from data, so this
        // screen's answer is seeded here.
        seed(Map.of(at(ApiUrls.bloodNoticeStatusUrl), "true"));
        Activity alert = Screens.open(BloodAlertActivity.class);
        android.widget.Switch sw = alert.findViewById(R.id.swBloodRemind);
        assertTrue(sw.isChecked());

        // Turning the switch off and going back sends the toggle and closes the screen.
        sw.setChecked(false);
        alert.onBackPressed();
        await(() -> lastRequest(ApiUrls.bloodNoticeToggleUrl) != null);

        assertTrue(alert.isFinishing());
    }

    @Test
    public void theKnowledgeClassListsBannersAndArticles() throws Exception {
        RecyclerView articles = knowledgeClassWith("{\"id\":\"31\",\"title\":\"孕期控糖\","
                + "\"description\":\"少食多餐\",\"read_count\":8,\"images\":[{\"image_url\":\"https://portal.example/a.png\"}]}");
        // The class id 9 from the sugar config goes out as the article list's parent_cln_id.
        assertEquals("9", sent(ApiUrls.articleListUrl).getString("parent_cln_id"));
        // The banner takes row 0 and the article row 1; scrolling and settling make sure row 1 has
        // a bound view holder.
        articles.scrollToPosition(1);
        settle();
        View article = articles.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(texts(article).contains("孕期控糖"));
        article.performClick();
        assertEquals(ArticleDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theKnowledgeClassListsAnArticleThatHasNoImages() throws Exception {
        // The same list still shows an article that has no images field.
        RecyclerView articles = knowledgeClassWith("{\"id\":\"32\",\"title\":\"孕期散步\","
                + "\"description\":\"饭后半小时\",\"read_count\":3}");
        articles.scrollToPosition(1);
        settle();
        assertTrue(texts(articles.findViewHolderForAdapterPosition(1).itemView).contains("孕期散步"));
    }

    /** Opens the knowledge class with one banner and the given article record; waits for both rows. */
    private RecyclerView knowledgeClassWith(String article) throws Exception {
        data.put(at(ApiUrls.sugarConfigUrl), "{\"article_cln_id\":\"9\"}");
        data.put(at(ApiUrls.bannerByLabelUrl), "[{\"img_url\":\"https://portal.example/b1.png\"}]");
        data.put(at(ApiUrls.articleListUrl), "{\"pages\":1,\"records\":[" + article + "]}");
        Activity home = open();
        RadioGroup menu = home.findViewById(R.id.rgBloodSugarMenu);
        // The third menu child is the knowledge class tab.
        menu.getChildAt(2).performClick();
        settle();

        RecyclerView articles = home.findViewById(R.id.rvArticle);
        // Two rows, the banner and the article, mean both loads have landed.
        await(() -> articles.getAdapter().getItemCount() == 2);
        return articles;
    }

    @Test
    public void todaysGuideWithoutAnOrderOffersTheDoctors() throws Exception {
        Activity home = open();
        // The default data has no valid order, so the guide tab shows a dialog; confirming it
        // starts the doctor list, and the menu goes back to the data tab.
        home.findViewById(R.id.rbTodayGuide).performClick();
        settle();

        inDialog(R.id.tvPositive).performClick();

        assertEquals(DoctorListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(R.id.rbBloodSugarData, ((RadioGroup) home.findViewById(R.id.rgBloodSugarMenu)).getCheckedRadioButtonId());
    }
}
