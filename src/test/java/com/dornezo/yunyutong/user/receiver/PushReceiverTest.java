package com.dornezo.yunyutong.user.receiver;

import static org.junit.Assert.assertEquals;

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
import com.dornezo.yunyutong.user.ui.ShellTests;
import testsupport.Screens;
import testsupport.StandIn;

/** Push: the channel is bound to the user on the server; a notification tap opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Screens.registerServices();
        app = RuntimeEnvironment.getApplication();
        ShellTests.logIn();
        StandIn.seed(Map.of("portal.example/web/wechat/nav/v2/queryNavList.json", "[{\"name\":\"我的\",\"mark\":\"mine\"}]"));
    }

    private void push(String action, Intent extras) {
        app.sendBroadcast(extras.setAction(action).setPackage(app.getPackageName()));
        Screens.settle();
    }

    @Test
    public void aBoundChannelIsReportedForTheLoggedInUser() throws Exception {
        push(PushMessageReceiver.ACTION_BIND, new Intent().putExtra("error_code", 30607).putExtra("channel_id", "ch-4"));
        push(PushMessageReceiver.ACTION_BIND, new Intent().putExtra("app_id", "app-1").putExtra("user_id", "bu-9")
                .putExtra("channel_id", "ch-5").putExtra("request_id", "rq"));

        JSONObject sent = ShellTests.sent("push/bindingChannelId.do");
        assertEquals("ch-5", sent.getString("channel_id"));
        assertEquals("bu-9", sent.getString("baidu_user_id"));
        assertEquals("1", sent.getString("device_type"));
        assertEquals("a failed binding is not reported", 1,
                StandIn.requests().stream().filter(r -> r.optString("path").endsWith("bindingChannelId.do")).count());
    }

    @Test
    public void aTapWhileTheMainScreenIsShownOpensTheChatOfTheInquiry() throws Exception {
        Screens.launch(new Intent(app, MainActivity.class));
        Screens.nextStarted();
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, new Intent().putExtra("title", "医生回复了您")
                .putExtra("custom_content", "{\"action_type\":20,\"action_id\":\"301\"}"));

        Intent chat = Screens.nextStarted();
        assertEquals(InquiryChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("301", ((InquiryModel) chat.getParcelableExtra("intent_inquiry_model")).getId());
    }

    @Test
    public void aTapElsewhereStartsTheAppWithTheLink() throws Exception {
        String link = "{\"action_type\":20,\"action_id\":\"302\"}";
        Screens.launch(new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.INTENT_WEB_DATA, "<p>x</p>"));
        Thread.sleep(1000); // the app drops a launch within 1 s of the last one
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, new Intent().putExtra("custom_content", link));

        Intent first = Screens.nextStarted();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(link, first.getStringExtra(FirstActivity.INTENT_CUSTOM_STRING));
    }
}
