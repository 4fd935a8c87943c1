/*
 * Drives the push receiver with broadcasts and checks two outcomes. A successful channel binding
 * is sent to the server for the logged-in user. A tapped notification opens a screen that depends
 * on what is currently shown. Each broadcast is followed by settle, so work the receiver starts
 * has finished before the assertions. The seeded navigation list gives screens that fetch it an
 * answer.
 */
package com.dornezo.yunyutong.user.receiver;

import static org.junit.Assert.assertEquals;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.dornezo.yunyutong.user.ui.FirstActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryChatActivity;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryModel;
import testsupport.AppState;

/** Push: the channel is bound to the user on the server; a notification tap opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest extends AppState {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Services are registered and the user logged in with a nickname and real name before any
        // broadcast.
        registerServices();
        app = RuntimeEnvironment.getApplication();
        logIn(USER + ",\"user_nick\":\"小安\",\"real_name\":\"安安\"");
        seed(Map.of("portal.example/web/wechat/nav/v2/queryNavList.json", "[{\"name\":\"我的\",\"mark\":\"mine\"}]"));
    }

    private void push(String action, Intent extras) {
        // Setting the package confines the broadcast to this app's receivers.
        app.sendBroadcast(extras.setAction(action).setPackage(app.getPackageName()));
        settle();
    }

    @Test
    public void aBoundChannelIsReportedForTheLoggedInUser() throws Exception {
        // This bind carries error code 30607, and the one after it succeeds with a channel and a
        // user id.
        push(PushMessageReceiver.ACTION_BIND, new Intent().putExtra("error_code", 30607).putExtra("channel_id", "ch-4"));
        push(PushMessageReceiver.ACTION_BIND, new Intent().putExtra("app_id", "app-1").putExtra("user_id", "bu-9")
                .putExtra("channel_id", "ch-5").putExtra("request_id", "rq"));

        JSONObject sent = sent("push/bindingChannelId.do");
        assertEquals("ch-5", sent.getString("channel_id"));
        assertEquals("bu-9", sent.getString("baidu_user_id"));
        assertEquals("1", sent.getString("device_type"));
        // Only the successful bind is counted, so the failed one sent no binding request.
        assertEquals("a failed binding is not reported", 1,
                count("bindingChannelId.do"));
    }

    @Test
    public void aTapWhileTheMainScreenIsShownOpensTheChatOfTheInquiry() throws Exception {
        open(MainActivity.class);
        // This consumes the start MainActivity itself makes on opening, so the next start read is
        // the one caused by the tap.
        nextStarted();
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, new Intent().putExtra("title", "医生回复了您")
                .putExtra("custom_content", "{\"action_type\":20,\"action_id\":\"301\"}"));

        Intent chat = nextStarted();
        assertEquals(InquiryChatActivity.class.getName(), chat.getComponent().getClassName());
        // action_type 20 with action_id 301 opens the chat, passing an InquiryModel whose id is
        // 301.
        assertEquals("301", ((InquiryModel) chat.getParcelableExtra("intent_inquiry_model")).getId());
    }

    @Test
    public void aTapElsewhereStartsTheAppWithTheLink() throws Exception {
        String link = "{\"action_type\":20,\"action_id\":\"302\"}";
        launch(new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.INTENT_WEB_DATA, "<p>x</p>"));
        Thread.sleep(1000); // the app drops a launch within 1 s of the last one
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, new Intent().putExtra("custom_content", link));

        // With a web page in front instead of the main screen, the tap starts FirstActivity and
        // passes the custom_content string through unchanged.
        Intent first = nextStarted();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(link, first.getStringExtra(FirstActivity.INTENT_CUSTOM_STRING));
    }
}
