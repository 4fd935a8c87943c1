package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.NOW;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.at;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.sent;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.wasSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest;
import com.dornezo.yunyutong.user.ui.bloodsugar.GuideTodayActivity;

import api.ApiUrls;
import app.model.DoctorModel;
import testsupport.Screens;
import testsupport.StandIn;

/** Chatting with the blood-sugar doctor of an order. */
@RunWith(RobolectricTestRunner.class)
public class ConsultActivityTest {

    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        BloodSugarActivityTest.login();
        data.put(at(ApiUrls.sugarChatPageUrl), "{\"pages\":1,\"records\":[{\"\":\"9\",\"user_type\":1,\"message_type\":0,"
                + "\"content\":\"请记录三餐后血糖\",\"create_time\":" + NOW + "},{\"id\":8,\"user_type\":0,\"message_type\":0,"
                + "\"content\":\"医生您好\",\"create_time\":" + (NOW - 60000) + "}]}");
    }

    @Test
    public void theChatShowsTheHistoryAndSendsAMessage() throws Exception {
        StandIn.seed(data);
        DoctorModel doctor = new DoctorModel();
        doctor.id = 7;
        doctor.orderId = "88";
        doctor.dietitianId = "5";
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ConsultActivity.class)
                .putExtra("intent_doctor_model", doctor).putExtra("intent_is_from_blood", true);
        Activity consult = Screens.launch(intent);
        RecyclerView history = consult.findViewById(R.id.rvHistory);
        assertTrue(Screens.texts(history).contains("医生您好"));
        assertTrue(Screens.texts(history).contains("请记录三餐后血糖"));
        assertEquals("the doctor's message is marked read", 9,
                sent(ApiUrls.sugarChatReadUrl).getJSONObject("param").getJSONArray("message_id_list").getInt(0));
        JSONObject asked = sent(ApiUrls.sugarChatPageUrl).getJSONObject("param");
        assertEquals("88", asked.getString("subject_id"));
        assertEquals("5", asked.getString("dietitian_id"));

        ((EditText) consult.findViewById(R.id.etContent)).setText("今天空腹6.2");
        consult.findViewById(R.id.tvSend).performClick();
        StandIn.await(() -> wasSent(ApiUrls.sugarChatCreateUrl));
        JSONObject message = sent(ApiUrls.sugarChatCreateUrl).getJSONObject("param");
        assertEquals("今天空腹6.2", message.getString("content"));
        assertEquals("88", message.getString("subject_id"));
        assertEquals("0", message.getString("message_type"));
        consult.findViewById(R.id.tvGuide).performClick();
        assertEquals(GuideTodayActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aNotificationWithOnlyTheOrderIdLoadsTheOrderFirst() throws Exception {
        data.put(at(ApiUrls.specialDiseaseOrderByIdUrl), "{\"doctor_id\":7,\"doctor_name\":\"王医生\"}");
        StandIn.seed(data);
        ConsultActivity.launch(RuntimeEnvironment.getApplication(), "88");
        Activity consult = Screens.launch(Screens.nextStarted());

        assertEquals("88", sent(ApiUrls.specialDiseaseOrderByIdUrl).getString("param"));
        StandIn.await(() -> wasSent(ApiUrls.sugarChatPageUrl));
        assertEquals("88", sent(ApiUrls.sugarChatPageUrl).getJSONObject("param").getString("subject_id"));
        Screens.settle();
        assertTrue(Screens.texts(consult.findViewById(R.id.rvHistory)).contains("医生您好"));
    }
}
