/*
 * Drives the doctor profile screen against seeded backend replies and checks both what it shows
 * and what it sends. doctor() builds the detail record that every test starts from, with extra
 * fields appended through its argument. openDoctor() seeds that record together with the comment,
 * config, free-inquiry and subscription replies, then opens the profile for doctor 7. The first
 * test goes on to the doctor's home page and follows the doctor. The other tests vary the switch
 * and status fields to check the month-package label and the tiles that only show a dialog.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import com.dornezo.yunyutong.user.R;

/** A doctor's profile with the patients' comments, the doctor's home page and following the doctor. */
@RunWith(RobolectricTestRunner.class)
public class DoctorProfileTest extends InquiryTestBase {

    /**
     * The argument is spliced in just before the closing brace, so any extra fields must begin
     * with a comma, as in ",\"online_switch\":1".
     */
    static String doctor(String more) {
        return "{\"id\":7,\"user_name\":\"王医生\",\"dept_name\":\"产科\",\"hospital_name\":\"市妇幼\",\"skills\":\"妊娠糖尿病\","
                + "\"inquiry_count\":12,\"subscribe_count\":3,\"comment_score\":4.5,\"text_inquiry_price\":20,"
                + "\"tel_inquiry_switch\":1,\"month_service_switch\":1,\"inquiry_month_pkg_list\":[]" + more + "}";
    }

    Activity openDoctor(String detail) throws Exception {
        data.put(P + "doctor/queryInquiryDoctorDetail.json", detail);
        // The second comment carries anonymous 1, and the first test expects it to read 匿名用户
        // instead of its nick 小李.
        data.put(P + "inquiryComment/queryComment.json", "{\"pages\":1,\"records\":[{\"id\":1,\"user_nick\":\"小安\",\"score\":5,"
                + "\"content\":\"很耐心\"},{\"id\":2,\"user_nick\":\"小李\",\"anonymous\":1,\"content\":\"回复及时\"}]}");
        data.put(P + "inquiryConfig/queryConfig.json", "{\"image_limit\":3,\"free_times\":1}");
        data.put(P + "inquiry/userFreeInquiryUsed.json", "1");
        data.put(P + "doctor/isUserSubscribeDoctor.json", "false");
        // The intent carries only the doctor id, which the detail request is expected to send on.
        return open(new Intent().putExtra(ExpertDetailActivity.INTENT_DOCTOR_ID, 7), ExpertDetailActivity.class);
    }

    @Test
    public void profileShowsTheDoctorAndCommentsAndTheHomePageFollowsTheDoctor() throws Exception {
        Activity a = openDoctor(doctor(""));

        // body() reads the whole request, where the intent's id 7 is expected as the param field.
        assertEquals("7", body("queryInquiryDoctorDetail.do").getString("param"));
        List<String> shown = texts(a.getWindow().getDecorView());
        // The counts 12 and 3 and the score 4.5 come straight from the seeded detail, while the
        // price 20 is expected formatted as ￥20.0.
        for (String s : new String[]{"王医生", "12", "3", "4.5", "￥20.0", "暂未开放", "很耐心", "匿名用户", "回复及时"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // The anonymous comment's nick must not appear anywhere on the screen.
        assertTrue(!shown.contains("小李"));

        click(a, R.id.tvDoctorCenter);
        // The home page is opened with the very intent the profile started, so it gets the same
        // doctor id.
        Activity home = open(started(DoctorHomeActivity.class), DoctorHomeActivity.class);
        TextView follow = home.findViewById(R.id.tvFollow);
        assertEquals("+ 关注", follow.getText().toString());
        // The home page asks for the comments of doctor 7 under doctor_id.
        assertEquals("7", sent("queryComment.do").getString("doctor_id"));

        // The follow request must carry doctorId 7 and subscribe true, and the label turns from "+
        // 关注" to 已关注 once its reply is handled.
        follow.performClick();
        settle();
        assertEquals("7", sent("subscribeDoctor.do").getString("doctorId"));
        assertEquals("true", sent("subscribeDoctor.do").getString("subscribe"));
        assertEquals("已关注", follow.getText().toString());
    }

    @Test
    public void monthServiceWithoutPackagesShowsNoPackageYet() throws Exception {
        // Only month_service_switch changes, to 0; the package list is already empty in the base
        // record.
        String noPackages = doctor("").replace("\"month_service_switch\":1", "\"month_service_switch\":0");
        Activity a = openDoctor(noPackages);
        assertEquals("暂无套餐", text(a, R.id.tvMonthInquiryPrice));

        // The record has a single closing brace, so replace appends online_switch 1 at its end
        // while keeping the month switch at 0.
        a = openDoctor(noPackages.replace("}", ",\"online_switch\":1}"));
        // With online_switch 1 the status is expected to read 离线, and the package label is
        // unchanged by it.
        assertEquals("离线", text(a, R.id.tvDoctorStatus));
        assertEquals("暂无套餐", text(a, R.id.tvMonthInquiryPrice));
    }

    @Test
    public void offlineOrRestingDoctorsTilesOnlyExplain() throws Exception {
        // online_switch 1 alone should make the picture-inquiry tile open a dialog instead of a
        // screen.
        Activity a = openDoctor(doctor(",\"online_switch\":1"));
        assertEquals("离线", text(a, R.id.tvDoctorStatus));
        click(a, R.id.layoutPicInquiry);
        assertEquals("医生当前不在线", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        // The tap must not have started any activity.
        assertNull(nextStarted());

        // A resting doctor with the rest-time switch on: the dialog is expected to quote the
        // inquiry hours joined as start~end, here 08:00~17:00.
        a = openDoctor(doctor(",\"rest\":true,\"doctor_rest_time_can_inquiry_switch\":1,"
                + "\"inquiry_start_time\":\"08:00\",\"inquiry_end_time\":\"17:00\""));
        click(a, R.id.layoutPicInquiry);
        String tip = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
        assertTrue(tip, tip.contains("08:00~17:00"));
        assertNull(nextStarted());
    }
}
