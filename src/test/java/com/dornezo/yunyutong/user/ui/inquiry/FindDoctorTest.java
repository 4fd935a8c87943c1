/*
 * Exercises the inquiry home screen: loading the user's default hospital, its department tabs and
 * doctor pages, the fast-inquiry, all-doctors and followed lists, and changing hospital.
 * seedHospital() supplies hospital 3 with one department, 11, and two doctors, one in department
 * 11 and one in 12. page() reads the texts of one ViewPager page. Each test opens InquiryActivity,
 * drives it by clicks, then opens the started intents as the next screens and checks the requests
 * they sent. A refused hospital reply checks that no doctor list is asked for afterwards.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;

/** Finding a doctor: the default hospital's departments, the doctors of one department, the fast inquiry. */
@RunWith(RobolectricTestRunner.class)
public class FindDoctorTest extends InquiryTestBase {

    /**
     * The reply holds only one department, 产科, yet the test expects two tabs, so the first tab
     * holds every doctor of the hospital.
     */
    private void seedHospital() {
        data.put(P + "doctor/queryUserDefaultHospitalAllInfo.json", "{\"hospital\":{\"id\":3,\"name\":\"市妇幼\"},"
                + "\"hospitalInquiryInfo\":{\"can_switch_hospital_switch\":0},"
                + "\"clnList\":[{\"id\":11,\"name\":\"产科\",\"show_status\":0,\"fast_inquiry\":1}]}");
        // Doctor 7 has inquiry_cln_id 11 and online_switch 0; doctor 8 has 12, online_switch 1 and
        // a score of -1, and the all tab is expected to show 离线.
        data.put(P + "doctor/records.json", "[{\"id\":7,\"user_name\":\"王医生\",\"hospital_id\":3,\"inquiry_cln_id\":11,"
                + "\"online_switch\":0,\"text_inquiry_switch\":0,\"comment_score\":4.5},"
                + "{\"id\":8,\"user_name\":\"李医生\",\"hospital_id\":3,\"inquiry_cln_id\":12,\"online_switch\":1,\"comment_score\":-1}]");
    }

    /**
     * Pages are taken by child position in the pager, and list is the id of the list view inside
     * that page whose texts are collected.
     */
    private static List<String> page(Activity a, int index, int list) {
        View page = ((ViewPager) a.findViewById(R.id.vpDoctor)).getChildAt(index);
        return texts(page.findViewById(list));
    }

    @Test
    public void departmentTabListsItsDoctorsAndARowOpensTheProfile() throws Exception {
        seedHospital();
        Activity a = open(new Intent(), InquiryActivity.class);
        // With key null this waits only until the doctor list request has gone out and its reply
        // is handled, so page 0 has rows to read.
        awaitSent("queryInquiryDoctorList.do", null, null);

        assertEquals("市妇幼", text(a, R.id.tvTitle));
        RadioGroup tabs = a.findViewById(R.id.rgDepartment);
        assertEquals(2, tabs.getChildCount());
        List<String> all = page(a, 0, R.id.rvData);
        assertTrue(all.toString(), all.contains("王医生") && all.contains("李医生") && all.contains("离线"));

        // The second tab loads its own list, sending the department id 11 and the hospital id 3.
        tabs.getChildAt(1).performClick();
        settle();
        assertEquals("11", sent("queryInquiryDoctorList.do").getString("inquiry_cln_id"));
        assertEquals("3", sent("queryInquiryDoctorList.do").getString("hospital_id"));
        // Only doctor 7 has inquiry_cln_id 11, so the department page must hold him and not doctor
        // 8.
        List<String> obstetrics = page(a, 1, R.id.rvData);
        assertTrue(obstetrics.contains("王医生"));
        assertFalse(obstetrics.contains("李医生"));

        RecyclerView rows = ((ViewPager) a.findViewById(R.id.vpDoctor)).getChildAt(1).findViewById(R.id.rvData);
        // A tap on the first row opens the profile with that row's doctor id, 7.
        rows.getChildAt(0).performClick();
        assertEquals(7, started(ExpertDetailActivity.class).getIntExtra(ExpertDetailActivity.INTENT_DOCTOR_ID, 0));
    }

    @Test
    public void fastInquiryListsTheHospitalsFastInquiryDoctors() throws Exception {
        seedHospital();
        Activity home = open(new Intent(), InquiryActivity.class);
        // The fast-inquiry tile opens the doctor list screen, which asks for the fast-inquiry
        // doctors of hospital 3.
        click(home, R.id.layoutFastInquiry);

        Activity list = open(started(InquiryDoctorListActivity.class), InquiryDoctorListActivity.class);

        assertEquals("3", sent("queryFastInquiryDoctorList.do").getString("hospital_id"));
        List<String> shown = page(list, 0, R.id.rvMessage);
        assertTrue(shown.toString(), shown.contains("王医生"));
    }

    @Test
    public void allDoctorsSearchTheKeywordAndFollowedDoctorsHaveTheirOwnList() throws Exception {
        seedHospital();
        Activity home = open(new Intent(), InquiryActivity.class);
        // Expanding the department grid shows the 更多... cell last, and it opens the list of all
        // doctors.
        click(home, R.id.ivMoreDepartment);
        RecyclerView grid = home.findViewById(R.id.rvDept);
        TextView more = grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.tvName);
        assertEquals("更多...", more.getText().toString());
        more.performClick();
        Activity all = open(started(InquiryDoctorListActivity.class), InquiryDoctorListActivity.class);
        ((EditText) all.findViewById(R.id.etSearch)).setText("王");
        // The search sends the typed keyword together with the current hospital id.
        click(all, R.id.tvSearch);
        assertEquals("王", sent("queryInquiryDoctorList.do").getString("keywords"));
        assertEquals("3", sent("queryInquiryDoctorList.do").getString("hospital_id"));

        // This is seeded after the home screen is open, and it takes effect when the next screen
        // opens because open() seeds data again.
        data.put(P + "doctor/inquirySubscribeDoctorQuery.json", "{\"pages\":1,\"records\":[{\"id\":7,\"user_name\":\"王医生\"}]}");
        click(home, R.id.layoutFollowDoctor);
        Activity followed = open(started(InquiryDoctorListActivity.class), InquiryDoctorListActivity.class);
        // The followed list asks for page 1 first.
        assertEquals("1", sent("inquirySubscribeDoctorQuery.do").getString("page"));
        // Only the first text on the page is compared, so the other labels in the row don't affect
        // the check.
        assertEquals(List.of("王医生"), page(followed, 0, R.id.rvMessage).subList(0, 1));
        // The followed list must not ask for the fast-inquiry doctors.
        assertNull(lastRequest("queryFastInquiryDoctorList.do"));
    }

    @Test
    public void hospitalTheServerRefusesIsToldAndNoDoctorsAreAsked() throws Exception {
        // The hospital reply refuses with success false and a message, which the screen is
        // expected to show as a toast.
        data.put(P + "doctor/queryUserDefaultHospitalAllInfo.json",
                "{\"__envelope\":true,\"success\":false,\"code\":0,\"msg\":\"暂无可问诊的医院\"}");
        open(new Intent(), InquiryActivity.class);
        assertEquals("暂无可问诊的医院", toast());
        // After the refusal no doctor list is requested.
        assertNull(lastRequest("queryInquiryDoctorList.do"));
    }

    @Test
    public void choosingAnotherHospitalMakesItTheDefaultAndReloadsItsDepartments() throws Exception {
        seedHospital();
        // The hospital picker's list holds a single hospital, id 5.
        data.put(P + "inquiry/hospital/queryHospital.json", "{\"pages\":1,\"records\":[{\"id\":5,\"name\":\"省人民医院\"}]}");
        Activity home = open(new Intent(), InquiryActivity.class);
        click(home, R.id.ivSelectHospital);
        Intent pickIntent = started(SelectHospitalActivity.class);
        Activity pick = open(pickIntent, SelectHospitalActivity.class);
        ((RecyclerView) pick.findViewById(R.id.rvHospital)).getChildAt(0).performClick();
        settle();
        // The confirmation dialog's positive button commits the choice.
        tapDialog(POSITIVE);

        // The picked id 5 goes to updateUserDefaultHpId as its param, and the picker then finishes
        // with RESULT_OK.
        assertEquals("5", body("updateUserDefaultHpId.do").getString("param"));
        assertEquals(Activity.RESULT_OK, resultOf(pick));
        // The picker's result, with its own result intent, is handed back to the home screen
        // directly.
        shadowOf(home).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // The wait asks for hospital_id 5, because an earlier hospital request was already sent
        // when the screen opened.
        assertEquals("5", awaitSent("queryUserDefaultHospitalAllInfo.do", "hospital_id", "5").getString("hospital_id"));
    }
}
