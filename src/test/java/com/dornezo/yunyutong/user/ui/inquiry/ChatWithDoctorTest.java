/*
 * Tests the chat screen of inquiry 31 with HTTP replies and a live MQTT client. openChat seeds the
 * full inquiry, the message history (one doctor text, optionally one doctor voice) and the upload
 * reply, opens InquiryChatActivity and waits for the read receipt before returning. The tests then
 * send text, a photo and voice, receive a doctor message on the inquiry's topic, count down the
 * questions left and check the finished state. The voice test changes the shared user state, which
 * the @After method puts back.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import api.ChatMqttService;
import com.dornezo.yunyutong.user.R;
import com.zlw.main.recorderlib.recorder.RecordService;
import app.db.UserDao;
import app.user.UserInfo;

/** Chatting with the doctor over the chat's HTTP endpoints and its MQTT topic: history, text, photo, voice, the doctor's messages, closing. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithDoctorTest extends InquiryTestBase {

    private Activity openChat(String detail, boolean withVoice) throws Exception {
        // detail is spliced into the inquiry JSON and sets the bottom bar, either OPEN or
        // bottom_show_status 1 for a finished inquiry.
        data.put(P + "inquiry/queryInquiryFull.json", "{\"id\":\"31\",\"inquiry_type\":0,\"doctor_name\":\"王医生\","
                + "\"show_finish_btn\":true,\"content\":\"孕28周血糖偏高\"," + detail + "}");
        // Both records have user_type 1; the voice record's audio_time 5000 is expected in the
        // history as 5".
        data.put(P + "inquiryChat/records.json", "[{\"id\":9,\"\":\"9\",\"inquiry_id\":\"31\",\"user_type\":1,\"message_type\":0,"
                + "\"content\":\"您好，请说说情况\",\"create_time\":1700000000000}" + (withVoice ? ",{\"id\":10,\"\":\"10\",\"inquiry_id\":\"31\","
                + "\"user_type\":1,\"message_type\":2,\"audio_time\":5000,\"audio_mp3_url\":\"https://img.example/v.mp3\",\"create_time\":1700000060000}]" : "]"));
        data.put("api.example/monitor/common/uploadFile.json", "\"https://img.example/a.jpg\"");
        InquiryModel inquiry = new InquiryModel();
        inquiry.setId("31");
        Activity chat = open(new Intent().putExtra(InquiryModel.INTENT_INQUIRY_MODEL, inquiry), InquiryChatActivity.class);
        // The chat is handed back only after readMessage.do went out, so each test starts with the
        // history loaded.
        awaitSent("readMessage.do", null, null);
        return chat;
    }

    /**
     * Status 2 with five questions left keeps the input bar in use for the tests that send.
     */
    private static final String OPEN = "\"bottom_show_status\":2,\"user_current_can_ask_count\":5";

    /** The last message the chat sent, once one of this type went out. */
    private static JSONObject sentMessage(int type) throws Exception {
        // Waits for a sendMessage request whose message_type matches; the tests use 0 for text, 1
        // for an image and 2 for voice.
        return awaitSent("sendMessage.do", "message_type", String.valueOf(type));
    }

    @Test
    public void chatShowsTheHistorySendsTextAndAPhotoAndClosesTheInquiry() throws Exception {
        Activity a = openChat(OPEN, true);

        // The full inquiry is requested with the id as a bare param.
        assertEquals("31", body("queryInquiryFull.do").getString("param"));
        List<String> shown = texts(a.findViewById(R.id.rvHistory));
        // The inquiry's own content is shown in the history next to the records.
        assertTrue(shown.toString(), shown.contains("您好，请说说情况") && shown.contains("5\"") && shown.contains("孕28周血糖偏高"));
        JSONArray read = sent("readMessage.do").getJSONArray("message_id_list");
        // Both history record ids are marked read, in their order.
        assertEquals(9, read.getInt(0));
        assertEquals(10, read.getInt(1));

        ((EditText) a.findViewById(R.id.etContent)).setText("空腹血糖7.8");
        click(a, R.id.tvSend);
        JSONObject text = sentMessage(0);
        assertEquals("31", text.getString("inquiry_id"));
        assertEquals("空腹血糖7.8", text.getString("content"));
        assertTrue(texts(a.findViewById(R.id.rvHistory)).contains("空腹血糖7.8"));

        click(a, R.id.ivAdd);
        click(a, R.id.ivAlbum);
        // The album starts a system ACTION_PICK for a result; the reply carries the file URI of a
        // 20 by 20 PNG, which is uploaded and sent with the upload URL as content.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(20, 20))));
        assertEquals("https://img.example/a.jpg", sentMessage(1).getString("content"));

        click(a, R.id.ivFinishInquiry);
        // Confirming the dialog marks the inquiry done, shows a toast and finishes the chat.
        tapDialog(POSITIVE);
        assertEquals("31", body("markInquiryDone.do").getString("param"));
        assertEquals("问诊已结束", toast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aMessageTheDoctorSendsOnTheInquirysTopicShowsInTheChat() throws Exception {
        Activity a = openChat(OPEN, false);
        // A second client on the chat's server URI plays the doctor.
        MqttClient doctor = new MqttClient(ChatMqttService.serverUri, MqttClient.generateClientId(), new MemoryPersistence());
        doctor.connect();
        // "请复查血糖" as JSON escapes: the app reads payloads in the JVM's default charset
        byte[] message = ("{\"user_id\":\"7\",\"message_type\":0,\"content\":\"\\u8bf7\\u590d\\u67e5\\u8840\\u7cd6\","
                + "\"create_time\":1700000120000}").getBytes(US_ASCII);
        // the chat subscribes once its client is connected: the doctor's side sends until the message shows
        for (int i = 0; i < 20 && !texts(a.findViewById(R.id.rvHistory)).contains("请复查血糖"); i++) {
            // The message is published with QoS 1 and not retained, so one sent before the chat
            // subscribes is lost; hence the repeats.
            doctor.publish("/inquiry/31", message, 1, false);
            settle();
        }
        doctor.disconnect();
        doctor.close();
        List<String> shown = texts(a.findViewById(R.id.rvHistory));
        // The live message is added after the loaded history, which stays.
        assertTrue(shown.toString(), shown.contains("请复查血糖") && shown.contains("您好，请说说情况"));
    }

    /** Runs the recorder's service for the next start or stop the app asked of it, as the system would. */
    private static Intent runRecorder() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips started services until the recorder's, so its start and stop intents are run in
        // the order asked.
        while (!RecordService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService(); // Paho's MqttService started by the chat
        }
        // The service is built from the same intent and runs that one command through
        // startCommand.
        Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private static void touch(View v, int action, boolean settle) {
        // Events at (10,10) with zero times; passing settle false leaves queued work unrun so the
        // next event follows at once.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        if (settle) settle();
    }

    @After
    public void backToTextInput() {
        UserInfo.getInstance().index = 0; // the user state is one object for every test
    }

    @Test
    public void heldTalkButtonRecordsAndSendsTheVoiceAndATooShortOneIsDropped() throws Exception {
        UserInfo.getInstance().index = 1; // the voice input the user chose last time
        // The saved index 1 makes the chat start with the hold-to-talk button showing.
        UserDao.getInstance().saveUser(UserInfo.getInstance());
        Activity a = openChat(OPEN, true);
        View talk = a.findViewById(R.id.tvTouchToTalk);
        assertTrue(talk.isShown());

        // A DOWN and an immediate UP give the recorder a start and a stop, both run before the
        // too-short tip is checked.
        touch(talk, MotionEvent.ACTION_DOWN, false);
        touch(talk, MotionEvent.ACTION_UP, true);
        runRecorder();
        runRecorder();
        assertEquals("说话时间太短", toast());
        assertNull(lastRequest("uploadFile.do"));

        touch(talk, MotionEvent.ACTION_DOWN, true);
        // The start intent's path extra names the file the recording is written to.
        String path = runRecorder().getStringExtra("path");
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3}); // Robolectric's MediaRecorder writes no audio
        // The injected track's duration of 1,500,000 µs is 1.5 s, which the message carries as
        // audio_time 1500.
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setLong(MediaFormat.KEY_DURATION, 1500000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[]{1, 2, 3});
        // A second of real time between press and release keeps this recording from being dropped
        // as too short.
        Thread.sleep(1000);
        touch(talk, MotionEvent.ACTION_UP, true);
        runRecorder();
        JSONObject voice = sentMessage(2);
        assertEquals("https://img.example/a.jpg", voice.getString("audio_mp3_url"));
        assertEquals("31", voice.getString("inquiry_id"));
        assertEquals("1500", voice.getString("audio_time"));
    }

    @Test
    public void questionsLeftAreCountedDownAndAFinishedInquiryOffersTheRating() throws Exception {
        // With two questions left, the first send shows the last-question dialog and the second
        // hides the bottom menu and shows the used-up tip.
        Activity a = openChat("\"bottom_show_status\":2,\"user_current_can_ask_count\":2", false);
        EditText input = a.findViewById(R.id.etContent);
        input.setText("第一问");
        click(a, R.id.tvSend);
        awaitSent("sendMessage.do", "content", "第一问");
        assertEquals("您的问诊次数仅剩最后一次", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        input.setText("第二问");
        click(a, R.id.tvSend);
        awaitSent("sendMessage.do", "content", "第二问");
        assertFalse(a.findViewById(R.id.layoutBottomMenu).isShown());
        assertEquals("您的问诊次数已用完", text(a, R.id.tvTips));

        // bottom_show_status 1 is a finished inquiry: no input bar and a tip with a rating link.
        a = openChat("\"bottom_show_status\":1", false);
        assertFalse(a.findViewById(R.id.layoutBottomMenu).isShown());
        TextView tips = a.findViewById(R.id.tvTips);
        assertEquals("本次问诊已结束！去评价", tips.getText().toString());
        ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class)[0].onClick(tips);
        // Clicking the tip's span opens CommentActivity with the inquiry id.
        assertEquals("31", started(CommentActivity.class).getStringExtra("intent_inquiry_id"));
    }
}
