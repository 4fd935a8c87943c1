package com.dornezo.yunyutong.user.ui.bloodsugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.DoctorListActivity;
import com.dornezo.yunyutong.user.ui.guard.ArticleDetailActivity;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;

import api.ApiUrls;
import app.model.DoctorModel;
import app.net.LenientJsonObject;
import testsupport.Screens;
import testsupport.StandIn;

/** The blood-sugar home: overview, first-use profile and guide, hospital binding, reminders, knowledge class. */
@RunWith(RobolectricTestRunner.class)
public class BloodSugarActivityTest {

    // 2024-06-10 12:00 UTC: the same calendar day in every time zone the build runs in
    public static final long NOW = 1718020800000L;

    public static String at(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("\\.do$", ".json");
    }

    public static JSONObject sent(String url) throws Exception {
        JSONObject r = StandIn.lastRequest(url.substring(url.lastIndexOf('/') + 1));
        return r == null ? null : new JSONObject(r.getString("body"));
    }

    public static boolean wasSent(String url) {
        try {
            return sent(url) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void login() throws Exception {
        Screens.registerServices();
        LoginActivity.parseJson(new LenientJsonObject("{\"data\":{\"token\":\"tok-1\",\"user\":{\"user_id\":\"42\","
                + "\"user_nick\":\"小安\",\"user_phone\":\"13800000000\",\"pregnant_status\":1,"
                + "\"last_menstrual_date\":1704067200000}}}"));
        BaseActivity.lastLaunchTime = 0;
    }

    /** The message of the toast the app shows next (DialogUtils reuses one toast and puts the text in its view). */
    public static String toast() throws InterruptedException {
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }

    /** The dialog on screen that holds this view. */
    public static View inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).findViewById(id);
            if (v != null && dialogs.get(i).isShowing()) return v;
        }
        return null;
    }

    private Map<String, String> data;

    @Before
    public void setUp() throws Exception {
        login();
        data = new HashMap<>();
        data.put(at(ApiUrls.specialDiseaseHospitalBindingInfoUrl), "{\"hospital_name\":\"市妇幼保健院\",\"can_switch_hospital_switch\":1}");
        data.put(at(ApiUrls.constantNoticeTimeUrl), "[{\"time\":\"07:00\"}]");
        data.put(at(ApiUrls.personalInfoQueryUrl), "{\"name\":\"小安\",\"identity_no\":\"110101199003071233\",\"height\":160,\"weight\":52}");
        data.put(at(ApiUrls.serverTimeUrl), String.valueOf(NOW));
        data.put(at(ApiUrls.bloodRecordQueryUrl), "{\"records\":[{\"record_time\":" + NOW + ",\"empty_value\":6.2,\"empty_level\":2,\"empty_id\":11}]}");
        data.put(at(ApiUrls.bloodRecordLevelStatisticsUrl), "[{\"record_level\":2,\"count\":3},{\"record_level\":1,\"count\":1},{\"record_level\":0,\"count\":5}]");
    }

    private Activity open() throws Exception {
        StandIn.seed(data);
        return Screens.launch(new Intent(RuntimeEnvironment.getApplication(), BloodSugarActivity.class));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheLastSevenDaysAndTheLevelCounts() throws Exception {
        Activity home = open();
        StandIn.await(() -> text(home, R.id.tvHighCount).equals("3"));

        assertEquals("市妇幼保健院", text(home, R.id.tvTitle));
        assertEquals("1", text(home, R.id.tvLowCount));
        assertEquals("5", text(home, R.id.tvNormalCount));
        assertTrue(Screens.texts(home.findViewById(R.id.rvBloodRecord)).contains("6.2"));
        JSONObject window = sent(ApiUrls.bloodRecordQueryUrl).getJSONObject("param");
        assertEquals("2024-06-04", window.getString("start_time"));
        assertEquals("2024-06-10", window.getString("end_time"));
        assertNotNull("a bound hospital loads the personal info", sent(ApiUrls.personalInfoQueryUrl));
    }

    @Test
    public void aSavedRecordReloadsTheOverviewAndABoughtPackageUnlocksTheGuide() throws Exception {
        Activity home = open();
        home.findViewById(R.id.tvBloodRecord).performClick();
        Intent record = Screens.nextStarted();
        assertEquals(BloodRecordActivity.class.getName(), record.getComponent().getClassName());
        StandIn.seed(data);

        shadowOf(home).receiveResult(record, Activity.RESULT_OK, null);
        StandIn.await(() -> wasSent(ApiUrls.bloodRecordQueryUrl));
        BaseActivity.lastLaunchTime = 0;
        home.findViewById(R.id.tvOutpatient).performClick();
        Intent doctors = Screens.nextStarted();
        assertEquals(DoctorListActivity.class.getName(), doctors.getComponent().getClassName());
        DoctorModel doctor = new DoctorModel();
        doctor.orderId = "88";
        shadowOf(home).receiveResult(doctors, Activity.RESULT_OK, new Intent().putExtra("intent_doctor_model", doctor));
        assertEquals(home.getString(R.string.nutrition_clinic_consult), text(home, R.id.tvOutpatient));
        home.findViewById(R.id.rbTodayGuide).performClick();
        assertEquals(R.id.rbTodayGuide, ((RadioGroup) home.findViewById(R.id.rgBloodSugarMenu)).getCheckedRadioButtonId());
    }

    @Test
    public void firstUseAsksForThePersonalInfoThenShowsTheGuide() throws Exception {
        data.remove(at(ApiUrls.personalInfoQueryUrl));
        Activity home = open();
        StandIn.await(() -> inDialog(R.id.etIDCard) != null);
        ((EditText) inDialog(R.id.etRealName)).setText("");
        inDialog(R.id.tvSubmit).performClick();
        assertEquals("an empty name is refused with its hint", home.getString(R.string.edit_real_name_hint), toast());
        assertFalse(wasSent(ApiUrls.personalInfoCreateUrl));

        ((EditText) inDialog(R.id.etRealName)).setText("小安");
        ((EditText) inDialog(R.id.etIDCard)).setText("110101199003071233");
        assertEquals("the birthday is read from the ID number", "1990-03-07", ((TextView) inDialog(R.id.tvBirthday)).getText().toString());
        ((EditText) inDialog(R.id.etWeight)).setText("52");
        ((EditText) inDialog(R.id.etHeight)).setText("160");
        inDialog(R.id.tvSubmit).performClick();
        StandIn.await(() -> inDialog(R.id.tvNext) != null);

        JSONObject info = sent(ApiUrls.personalInfoCreateUrl).getJSONObject("param");
        assertEquals("110101199003071233", info.getString("identity_no"));
        assertEquals("13800000000", info.getString("mobile"));
        assertNull("the profile dialog is closed", inDialog(R.id.etIDCard));
        for (int i = 0; i < 5; i++) inDialog(R.id.tvNext).performClick();
        assertEquals(View.GONE, inDialog(R.id.layoutBottomMenu).getVisibility());
        inDialog(R.id.tvComplete).performClick();
        assertNull(inDialog(R.id.tvComplete));
        assertFalse(home.isFinishing());
    }

    @Test
    public void withoutAHospitalTheUserBindsOneAndComesBack() throws Exception {
        data.remove(at(ApiUrls.specialDiseaseHospitalBindingInfoUrl));
        data.put(at(ApiUrls.specialDiseaseHospitalPageUrl), "{\"pages\":1,\"records\":[{\"hospital_id\":5,"
                + "\"hospital_name\":\"市妇幼保健院\",\"can_switch_hospital_switch\":0}]}");
        Activity home = open();
        Intent select = Screens.nextStarted();
        assertEquals(SelectHospitalActivity.class.getName(), select.getComponent().getClassName());

        Activity hospitals = Screens.launch(select);
        RecyclerView list = hospitals.findViewById(R.id.rvHospital);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        inDialog(R.id.tvPositive).performClick();
        StandIn.await(hospitals::isFinishing);
        assertEquals("5", sent(ApiUrls.specialDiseaseHospitalBindingUrl).getString("param"));

        shadowOf(home).receiveResult(select, Activity.RESULT_OK, shadowOf(hospitals).getResultIntent());
        assertEquals("市妇幼保健院", text(home, R.id.tvTitle));
        StandIn.await(() -> wasSent(ApiUrls.personalInfoQueryUrl));
    }

    @Test
    public void leavingTheHospitalChoiceUnboundClosesTheScreen() throws Exception {
        data.remove(at(ApiUrls.specialDiseaseHospitalBindingInfoUrl));
        Activity home = open();
        Intent select = Screens.nextStarted();

        shadowOf(home).receiveResult(select, Activity.RESULT_CANCELED, null);

        assertTrue(home.isFinishing());
    }

    @Test
    public void theBellTurnsTheMeasurementRemindersOnAndOff() throws Exception {
        data.put(at(ApiUrls.bloodNoticeStatusUrl), "false");
        Activity home = open();
        home.findViewById(R.id.ivMore).performClick();
        Screens.settle();
        CheckBox remind = (CheckBox) inDialog(R.id.cbRemind);
        assertFalse(remind.isChecked());

        inDialog(R.id.tvPositive).performClick();
        assertNull("nothing changed, nothing sent", sent(ApiUrls.bloodNoticeToggleUrl));
        home.findViewById(R.id.ivMore).performClick();
        remind.setChecked(true);
        inDialog(R.id.tvPositive).performClick();
        StandIn.await(() -> inDialog(R.id.cbRemind) == null);
        assertNotNull(sent(ApiUrls.bloodNoticeToggleUrl));
    }

    @Test
    public void theReminderPageSendsTheToggleOnlyWhenTheSwitchChanged() throws Exception {
        StandIn.seed(Map.of(at(ApiUrls.bloodNoticeStatusUrl), "true"));
        Activity alert = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), BloodAlertActivity.class));
        android.widget.Switch sw = alert.findViewById(R.id.swBloodRemind);
        assertTrue(sw.isChecked());

        sw.setChecked(false);
        alert.onBackPressed();
        StandIn.await(() -> wasSent(ApiUrls.bloodNoticeToggleUrl));

        assertTrue(alert.isFinishing());
    }

    @Test
    public void theKnowledgeClassListsBannersAndArticles() throws Exception {
        data.put(at(ApiUrls.sugarConfigUrl), "{\"article_cln_id\":\"9\"}");
        data.put(at(ApiUrls.bannerByLabelUrl), "[{\"img_url\":\"https://portal.example/b1.png\"}]");
        data.put(at(ApiUrls.articleListUrl), "{\"pages\":1,\"records\":[{\"id\":\"31\",\"title\":\"孕期控糖\","
                + "\"description\":\"少食多餐\",\"read_count\":8,\"images\":[{\"image_url\":\"https://portal.example/a.png\"}]}]}");
        Activity home = open();
        RadioGroup menu = home.findViewById(R.id.rgBloodSugarMenu);
        menu.getChildAt(2).performClick();
        Screens.settle();

        RecyclerView articles = home.findViewById(R.id.rvArticle);
        StandIn.await(() -> articles.getAdapter().getItemCount() == 2);
        assertEquals("9", sent(ApiUrls.articleListUrl).getJSONObject("param").getString("parent_cln_id"));
        articles.scrollToPosition(1);
        Screens.settle();
        View article = articles.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(Screens.texts(article).contains("孕期控糖"));
        article.performClick();
        assertEquals(ArticleDetailActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void todaysGuideWithoutAnOrderOffersTheDoctors() throws Exception {
        Activity home = open();
        home.findViewById(R.id.rbTodayGuide).performClick();
        Screens.settle();

        inDialog(R.id.tvPositive).performClick();

        assertEquals(DoctorListActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertEquals(R.id.rbBloodSugarData, ((RadioGroup) home.findViewById(R.id.rgBloodSugarMenu)).getCheckedRadioButtonId());
    }
}
