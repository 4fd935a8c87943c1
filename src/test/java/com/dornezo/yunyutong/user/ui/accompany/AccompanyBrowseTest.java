/*
 * Checks the accompany home screen of the bound hospital and the screens it opens. On start it
 * requests goods for hospital 5, fills the location and comment count from the hospital detail,
 * and lists only that hospital's goods. The seeded list holds goods of hospitals 5 and 6, so the
 * title on screen shows which hospital is current. A goods row opens its detail with its comments.
 * The hospital picker's choice, once confirmed and returned, rebinds the hospital and reloads the
 * goods. The second test swaps the detail answer for a failed envelope.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;

/** The accompany services of the bound hospital: goods, a package's detail and comments, switching hospital. */
@RunWith(RobolectricTestRunner.class)
public class AccompanyBrowseTest extends AccompanyTestBase {

    /**
     * Goods 21 belongs to hospital 5 and goods 22 to hospital 6. Both comments are for goods 21.
     */
    private void seed() {
        data.put(P + "accompany/hospital/hospitalDetail.json", "{\"comment_count\":12,\"service_attitude_score\":4.8,"
                + "\"response_speed_score\":4.6,\"fit_score_score\":4.9,\"address\":\"解放路1号\"}");
        data.put(P + "accompany/goods/records.json", "[{\"id\":21,\"title\":\"产检陪诊\",\"current_price\":199,"
                + "\"original_price\":299,\"hospital_id\":5,\"hospital_name\":\"市妇幼\",\"sell_count\":2,\"display_sell_count\":100,"
                + "\"image_url\":\"http://cdn.example/g.png\",\"abbr_title\":\"单次陪诊\",\"can_use_count\":1},"
                + "{\"id\":22,\"title\":\"分娩陪护\",\"current_price\":599,\"original_price\":699,\"hospital_id\":6,\"hospital_name\":\"省妇保\","
                + "\"image_url\":\"http://cdn.example/h.png\",\"abbr_title\":\"全程\",\"can_use_count\":3}]");
        // The second comment has anonymous 1 and no create_time; its nickname 小李 must not appear
        // on the detail page.
        data.put(P + "accompany/comment/records.json", "[{\"goods_id\":21,\"user_nick\":\"小王\",\"whole_score\":5,"
                + "\"content\":\"很贴心\",\"anonymous\":0,\"create_time\":1700000000000},"
                + "{\"goods_id\":21,\"user_nick\":\"小李\",\"whole_score\":4,\"content\":\"准时\",\"anonymous\":1}]");
        // The picker lists only hospital 6, so its first row is the one tapped below.
        data.put(P + "accompany/hospital/records.json", "[{\"id\":6,\"name\":\"省妇保\",\"address\":\"湖滨路2号\"}]");
    }

    @Test
    public void boundHospitalsGoodsOpenTheirDetailAndPickingAnotherHospitalShowsItsGoods() throws Exception {
        seed();
        Activity a = open(launchedBy(AccompanyActivity.class, host -> AccompanyActivity.launch(host, 5)));

        assertEquals("5", sent("goodsList.do").getString("hospital_id"));
        assertEquals("解放路1号", text(a, R.id.tvLocation));
        // comment_count 12 is shown after the fixed label 累计评价.
        assertEquals("累计评价 12", text(a, R.id.tvComment));
        RecyclerView goods = a.findViewById(R.id.rvGoods);
        List<String> shown = texts(goods);
        assertTrue(shown.toString(), shown.contains("产检陪诊") && !shown.contains("分娩陪护"));

        // The first row is goods 21, so its detail asks for comments with goods_id 21.
        goods.getChildAt(0).performClick();
        Activity detail = open(started(GoodsDetailActivity.class));
        assertEquals("21", sent("queryComment.do").getString("goods_id"));
        List<String> page = texts(detail.findViewById(R.id.layoutMain));
        assertTrue(page.toString(), page.contains("产检陪诊") && page.contains("很贴心") && page.contains("小王")
                && page.contains("准时") && page.contains("单次陪诊"));
        assertFalse("an anonymous comment hides the name", page.contains("小李"));

        // Switching takes four steps in order: open the picker, tap the row, confirm the dialog,
        // then return the picker's result to the home screen.
        click(a, R.id.tvSwitchHospital);
        Intent pick = started(SelectHospitalActivity.class);
        Activity hospitals = open(pick);
        ((RecyclerView) hospitals.findViewById(R.id.rvHospital)).getChildAt(0).performClick();
        // settle lets the row click show its confirmation dialog before tapDialog presses the
        // positive button.
        settle();
        tapDialog(R.id.tvPositive);
        // The binding request carries the new hospital id as its bare param.
        assertEquals(6, body("bindingHospital.do").getInt("param"));
        returnResult(a, pick, hospitals);

        // After the result, the static MainActivity.hospitalId is 6. The same RecyclerView now
        // lists only hospital 6's goods.
        assertEquals(6, MainActivity.hospitalId);
        shown = texts(goods);
        assertTrue(shown.toString(), shown.contains("分娩陪护") && !shown.contains("产检陪诊"));
    }

    /**
     * The detail answer fails with code 500 while the goods answer is unchanged.
     */
    @Test
    public void aRefusedHospitalShowsTheServersMessageOnceBothAnswersAreIn() throws Exception {
        seed();
        data.put(P + "accompany/hospital/hospitalDetail.json", "{\"__envelope\":true,\"success\":false,\"code\":500,"
                + "\"msg\":\"该医院暂停陪诊\"}");
        Activity a = open(launchedBy(AccompanyActivity.class, host -> AccompanyActivity.launch(host, 5)));

        // The toast carries the server's msg, and the goods list still fills in spite of the
        // failed detail.
        assertEquals("该医院暂停陪诊", toast());
        assertTrue(texts(a.findViewById(R.id.rvGoods)).contains("产检陪诊"));
    }
}
