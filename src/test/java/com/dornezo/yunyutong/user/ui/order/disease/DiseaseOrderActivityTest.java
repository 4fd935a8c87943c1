/*
 * Checks the special-disease package order list with two seeded orders: order 88 in status 1 and
 * order 60 in status 2. The running order's contact button opens ConsultActivity with a
 * DoctorModel carrying its order and dietitian ids. On the finished order the same button reads
 * buy again and opens BloodManageActivity. The complete tab's query is checked last.
 */
package com.dornezo.yunyutong.user.ui.order.disease;

import static org.junit.Assert.assertEquals;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarTestBase;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.disease.BloodManageActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;

import api.ApiUrls;
import app.model.DoctorModel;
import testsupport.Screens;

/** The special-disease package orders: a running one leads to the doctor's chat, a finished one to buying again. */
@RunWith(RobolectricTestRunner.class)
public class DiseaseOrderActivityTest extends BloodSugarTestBase {

    @Test
    public void runningAndFinishedOrdersLeadToTheChatOrToBuyingAgain() throws Exception {
        // Order 88 has a dietitian_id, which the chat intent must carry; order 60 has buy_days 0
        // and no expire_time.
        seed(Map.of(at(ApiUrls.specialDiseaseOrderPageUrl), "{\"pages\":1,\"records\":["
                + "{\"id\":\"88\",\"doctor_id\":7,\"doctor_name\":\"王医生\",\"buy_days\":30,\"expire_time\":" + NOW + ","
                + "\"money\":199,\"order_title\":\"控糖月卡\",\"order_status\":1,\"dietitian_id\":\"5\"},"
                + "{\"id\":\"60\",\"doctor_id\":7,\"doctor_name\":\"王医生\",\"buy_days\":0,\"money\":99,\"order_title\":\"控糖周卡\",\"order_status\":2}]}"));
        Activity orders = Screens.open(DiseaseOrderActivity.class);
        RecyclerView list = ((ViewPager) orders.findViewById(R.id.vpOrder)).getChildAt(0).findViewById(R.id.rvOrderList);
        View running = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(orders.getString(R.string.processing), ((TextView) running.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("￥199", ((TextView) running.findViewById(R.id.tvMoney)).getText().toString());
        running.findViewById(R.id.tvContactDoctor).performClick();
        Intent chat = nextStarted();
        assertEquals(ConsultActivity.class.getName(), chat.getComponent().getClassName());
        DoctorModel doctor = chat.getParcelableExtra("intent_doctor_model");
        // The model's orderId is the order's own id, 88, not the doctor_id 7.
        assertEquals("88", doctor.orderId);
        assertEquals("5", doctor.dietitianId);
        // Row 1 may have no view holder until it is scrolled to and laid out.
        list.scrollToPosition(1);
        settle();
        View finished = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(orders.getString(R.string.buy_again), ((TextView) finished.findViewById(R.id.tvContactDoctor)).getText().toString());
        // The finished order's days field is INVISIBLE rather than GONE, so it still takes its
        // space in the row.
        assertEquals(View.INVISIBLE, finished.findViewById(R.id.tvDays).getVisibility());
        // Zeroes the shared last-launch time, set by the ConsultActivity launch just before, ahead
        // of a second launch from the same screen.
        BaseActivity.lastLaunchTime = 0;
        finished.findViewById(R.id.tvContactDoctor).performClick();
        assertEquals(BloodManageActivity.class.getName(), nextStarted().getComponent().getClassName());

        orders.findViewById(R.id.rbOrderComplete).performClick();
        settle();
        // The complete tab queries with user_query_status 1.
        assertEquals("1", sent(ApiUrls.specialDiseaseOrderPageUrl).getString("user_query_status"));
    }
}
