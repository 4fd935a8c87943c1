/*
 * Drives the maternity-record flow from the guide screen through hospital selection to the
 * hospital detail, its QR-code screen and its doctor list, with JSON replies put in data before
 * any screen opens. The first test walks one hospital through every screen. Each screen is opened
 * from the intent the previous tap started, and after each step the request that went out is
 * checked for the filter values or ids chosen. The second test opens the detail screen directly
 * with a model that carries only the two ids, and gives it an empty doctor page.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;
import com.dornezo.yunyutong.user.ui.pregnanttools.recording.RecordingActivity;
import testsupport.Screens;

/** The maternity-record guide: pick a hospital with the filters, its guide and costs, its local doctors and its QR code. */
@RunWith(RobolectricTestRunner.class)
public class RecordingGuideTest extends ToolsTestBase {

    /**
     * Prefix for the recording endpoints' reply keys; each reply adds its file name to it, as in
     * R_ + "queryDetail.json".
     */
    private static final String R_ = P + "pregnanttools/Recording/";

    /**
     * Collects text from the whole window rather than one list, so a single check can span every
     * section of a screen.
     */
    private static List<String> texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    /** Taps the chip of a filter list whose text is name. */
    private static void chip(Activity a, int list, String name) {
        RecyclerView chips = a.findViewById(list);
        // Only children already laid out are searched, and every match is clicked, so two chips
        // with the same text would both be tapped.
        for (int i = 0; i < chips.getChildCount(); i++) {
            View c = chips.getChildAt(i);
            if (Screens.texts(c).contains(name)) c.performClick();
        }
        settle();
    }

    @Test
    public void aHospitalPickedWithTheFiltersShowsItsGuideDoctorsAndQrCode() throws Exception {
        // The config's list fields are JSON arrays stored inside strings, hence the double
        // escaping; B超 and 单人间 here are the values the filter chips are tapped for later.
        data.put(R_ + "queryConfig.json", "{\"visit_condition\":\"[\\\"早孕建册\\\",\\\"B超\\\"]\",\"recording_cycle\":\"[\\\"孕12周前\\\"]\","
                + "\"room\":\"[\\\"单人间\\\"]\",\"index_image_url\":\"\",\"index_content\":\"<p>建档攻略</p>\"}");
        data.put(R_ + "queryRecodingHospitalPage.json", "{\"pages\":1,\"records\":[{\"hospital_id\":8,\"hospital_name\":\"市妇幼\","
                + "\"hospital_level_desc\":\"三甲\",\"recording_hp_id\":21}]}");
        // Level code 3 is what the query must carry once the chip showing this description is
        // tapped.
        data.put(R_ + "queryHospitalLevelList.json", "[{\"code\":3,\"description\":\"三级甲等\"}]");
        // This district's code, 330102, is expected as district_code after the first district
        // entry is touched.
        data.put(P + "area/areaQuery.json", "[{\"code\":\"330102\",\"full_name\":\"上城区\"}]");
        // pic_list holds one image, so the detail's image list must count one item; the <br> in
        // the QR description must come out as a line break on the QR screen.
        data.put(R_ + "queryDetail.json", "{\"pregnantToolsRecordingDetailVO\":{\"hospital_name\":\"市妇幼\",\"hospital_address\":\"解放路1号\","
                + "\"pic_list\":\"[\\\"https://img.example/1.jpg\\\"]\",\"wechat_qr_code_desc\":\"扫码<br>入群\","
                + "\"wechat_qr_code_url\":\"https://img.example/qr.png\",\"wechat_qr_code_under_text\":\"孕妈交流群\"},"
                + "\"pregnantToolsRecordingFrameworkVO\":{\"framework_config\":[{\"name\":\"建档流程\",\"contentVO\":{\"content\":\"<p>先挂号</p>\"}}]},"
                + "\"visit_guide_list\":[{\"item\":\"挂号\",\"address\":\"门诊1楼\"}],\"reference_cost_list\":[{\"item\":\"建档费\",\"price\":120,\"specs\":\"次\"}],"
                + "\"visit_condition_list\":[{\"condition_name\":\"B超\"}],\"room_list\":[{\"name\":\"单人间\"}]}");
        // A single doctor, expected both on the detail page and on the full doctor list.
        data.put(R_ + "queryHospitalDoctorPage.json", "{\"pages\":1,\"records\":[{\"doctor_id\":5,\"doctor_name\":\"王医生\",\"label_names\":\"产科\"}]}");

        Activity guide = open(new Intent(), RecordingActivity.class);
        // The guide HTML reaches the WebView through loadDataWithBaseURL, so the shadow's last
        // such call holds index_content.
        assertTrue(shadowOf((WebView) guide.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL().data.contains("建档攻略"));
        click(guide, R.id.tvEnter);
        // The hospital list is built from the intent the enter tap started, and it lists the one
        // record from the page reply.
        Activity select = open(started(SelectHospitalActivity.class), SelectHospitalActivity.class);
        assertTrue(Screens.texts(select.findViewById(R.id.rvHospital)).contains("市妇幼"));

        // the district list: a tap on 上城区 filters by it
        click(select, R.id.tvArea);
        // The first child of the district group is the single area from the area reply.
        View district = ((RadioGroup) select.findViewById(R.id.rgArea)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (1,1) is dispatched, with down time equal to event time, and the
        // test relies on that one event to select the district.
        district.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        // The refreshed hospital query carries the picked district's code.
        assertEquals("330102", sent("queryRecodingHospitalPage.do").getString("district_code"));

        // the filter panel: level, conditions and rooms from the guide's config
        click(select, R.id.tvFilter);
        chip(select, R.id.rvLevel, "三级甲等");
        chip(select, R.id.rvRecordCondition, "B超");
        chip(select, R.id.rvRoom, "单人间");
        // Completing the panel sends the filtered query and must hide the panel, checked through
        // layoutDialog below.
        click(select, R.id.tvComplete);
        JSONObject query = sent("queryRecodingHospitalPage.do");
        // level goes out as the code 3, not as the description shown on the chip.
        assertEquals("3", query.getString("level"));
        assertEquals("B超", query.getJSONArray("visit_condition_list").getString(0));
        assertEquals("单人间", query.getJSONArray("room_list").getString(0));
        assertEquals(View.GONE, select.findViewById(R.id.layoutDialog).getVisibility());

        ((RecyclerView) select.findViewById(R.id.rvHospital)).getChildAt(0).performClick();
        // The first hospital row opens its detail; the detail request uses hospital_id 8 and the
        // doctor request recording_hp_id 21, both taken from that row's record.
        Activity detail = open(started(HospitalDetailActivity.class), HospitalDetailActivity.class);
        assertEquals("8", sent("Recording/queryDetail.do").getString("hospital_id"));
        assertEquals("21", sent("queryHospitalDoctorPage.do").getString("recording_hp_id"));
        // The cost line is built from price 120 and specs 次 and comes out as ￥120.0/次, so the
        // price is shown as a decimal number.
        assertTrue(texts(detail).toString(), texts(detail).containsAll(List.of("解放路1号", "建档流程", "挂号", "门诊1楼", "￥120.0/次", "王医生")));
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.rvHospitalImages)).getAdapter().getItemCount());

        // The QR screen and the doctor list are both started from the same detail activity.
        click(detail, R.id.tvJoinGroup);
        Activity qr = open(started(HospitalQRCodeActivity.class), HospitalQRCodeActivity.class);
        assertTrue(texts(qr).containsAll(List.of("扫码\n入群", "孕妈交流群")));

        click(detail, R.id.tvViewAllDoctor);
        Activity doctors = open(started(LocalDoctorActivity.class), LocalDoctorActivity.class);
        // The full doctor list sends its own doctor query with the same recording_hp_id.
        assertEquals("21", sent("queryHospitalDoctorPage.do").getString("recording_hp_id"));
        assertTrue(Screens.texts(doctors.findViewById(R.id.rvMessage)).containsAll(List.of("王医生", "产科")));
    }

    @Test
    public void aHospitalWithoutLocalDoctorsHidesThatBlock() throws Exception {
        // The model carries only the ids the detail screen reads, and the doctor reply has zero
        // pages and no records.
        HospitalModel model = new HospitalModel();
        model.setId(8);
        model.setRecordingHpId(21);
        data.put(R_ + "queryHospitalDoctorPage.json", "{\"pages\":0,\"records\":[]}");
        Activity detail = open(new Intent().putExtra("intent_hospital_model", model), HospitalDetailActivity.class);

        // With no doctors the whole local-doctor block is GONE, not just left empty.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutLocalDoctor).getVisibility());
    }
}
