/*
 * Tests ConsultActivity, the chat with the dietitian of a blood-sugar order, against canned
 * responses. Opened with a DoctorModel, it loads one history page for the order, marks the
 * doctor's message read and lists both messages; sending posts a text message for the same order.
 * The send button replaces the add button only while the box holds text. Opened from just an order
 * id, the screen first loads the order and only then asks for the chat page.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarTestBase;
import com.dornezo.yunyutong.user.ui.bloodsugar.GuideTodayActivity;

import api.ApiUrls;
import app.model.DoctorModel;

/** Chatting with the blood-sugar doctor of an order. */
@RunWith(RobolectricTestRunner.class)
public class ConsultActivityTest extends BloodSugarTestBase {

    @Before
    public void setUp() throws Exception {
        // One page of history: a doctor message (user_type 1) and, one minute earlier at NOW -
        // 60000, a user message (user_type 0), both of message_type 0.
        data.put(at(ApiUrls.sugarChatPageUrl), "{\"pages\":1,\"records\":[{\"\":\"9\",\"user_type\":1,\"message_type\":0,"
                + "\"content\":\"请记录三餐后血糖\",\"create_time\":" + NOW + "},{\"id\":8,\"user_type\":0,\"message_type\":0,"
                + "\"content\":\"医生您好\",\"create_time\":" + (NOW - 60000) + "}]}");
    }

    /** The consult chat of order 88, opened from the blood-sugar screens. */
    private Activity openConsult() throws Exception {
        // orderId becomes subject_id and dietitianId becomes dietitian_id in the history request.
        DoctorModel doctor = new DoctorModel();
        doctor.id = 7;
        doctor.orderId = "88";
        doctor.dietitianId = "5";
        return open(new Intent().putExtra("intent_doctor_model", doctor).putExtra("intent_is_from_blood", true),
                ConsultActivity.class);
    }

    @Test
    public void theChatShowsTheHistoryAndSendsAMessage() throws Exception {
        Activity consult = openConsult();
        RecyclerView history = consult.findViewById(R.id.rvHistory);
        assertTrue(texts(history).contains("医生您好"));
        assertTrue(texts(history).contains("请记录三餐后血糖"));
        // The doctor's message is reported read as the first entry of message_id_list.
        assertEquals("the doctor's message is marked read", 9,
                sent(ApiUrls.sugarChatReadUrl).getJSONArray("message_id_list").getInt(0));
        JSONObject asked = sent(ApiUrls.sugarChatPageUrl);
        assertEquals("88", asked.getString("subject_id"));
        assertEquals("5", asked.getString("dietitian_id"));

        ((EditText) consult.findViewById(R.id.etContent)).setText("今天空腹6.2");
        consult.findViewById(R.id.tvSend).performClick();
        // Sending is asynchronous, so the test waits until the create request is recorded before
        // reading its body.
        await(() -> lastRequest(ApiUrls.sugarChatCreateUrl) != null);
        JSONObject message = sent(ApiUrls.sugarChatCreateUrl);
        assertEquals("今天空腹6.2", message.getString("content"));
        assertEquals("88", message.getString("subject_id"));
        // message_type 0 matches the type of the text entries in the history.
        assertEquals("0", message.getString("message_type"));
        consult.findViewById(R.id.tvGuide).performClick();
        assertEquals(GuideTodayActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theSendButtonShowsOnlyOnceTextIsTypedSoAnEmptyBoxSendsNothing() throws Exception {
        Activity consult = openConsult();
        RecyclerView history = consult.findViewById(R.id.rvHistory);
        // Counted before typing so the test can show that clearing the box adds no row.
        int messages = history.getAdapter().getItemCount();
        EditText box = consult.findViewById(R.id.etContent);
        View send = consult.findViewById(R.id.tvSend);
        View add = consult.findViewById(R.id.ivAdd);
        assertTrue(box.isShown());
        // An empty box shows the add button in place of send, so there is nothing to tap that
        // would send empty text.
        assertFalse("no send button on an empty box", send.isShown());
        assertTrue(add.isShown());

        // Typing swaps the buttons at once, and clearing the text swaps them back.
        box.setText("今天空腹6.2");
        assertTrue(send.isShown());
        assertFalse(add.isShown());
        box.setText("");
        assertFalse(send.isShown());
        assertTrue(add.isShown());
        settle();
        // After text was typed and then cleared, nothing was posted and no row was added.
        assertEquals("nothing was sent", 0, count(ApiUrls.sugarChatCreateUrl));
        assertEquals(messages, history.getAdapter().getItemCount());
    }

    @Test
    public void aNotificationWithOnlyTheOrderIdLoadsTheOrderFirst() throws Exception {
        data.put(at(ApiUrls.specialDiseaseOrderByIdUrl), "{\"doctor_id\":7,\"doctor_name\":\"王医生\"}");
        seed(data);
        // launch is given only the order id and builds the Intent that is started next.
        ConsultActivity.launch(RuntimeEnvironment.getApplication(), "88");
        Activity consult = launch(nextStarted());

        // The order is fetched by id first; only after its answer is the history requested for
        // subject 88.
        assertEquals("88", body(ApiUrls.specialDiseaseOrderByIdUrl).getString("param"));
        await(() -> lastRequest(ApiUrls.sugarChatPageUrl) != null);
        assertEquals("88", sent(ApiUrls.sugarChatPageUrl).getString("subject_id"));
        settle();
        assertTrue(texts(consult.findViewById(R.id.rvHistory)).contains("医生您好"));
    }
}
