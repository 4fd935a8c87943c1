/*
 * Checks what happens when a request gets the expired-token answer, code -1. In one test a refresh
 * succeeds: the original request is replayed and its answer reaches the caller. In the other the
 * refresh is refused: the user is logged out and login opens for a result. Both tests start logged
 * in through AppState's logIn, and they read the backend's recorded requests to check order and
 * contents.
 */
package app.net;

import static com.dornezo.yunyutong.user.ui.login.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.Screens.open;
import static testsupport.StandIn.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import api.ApiUrls;
import app.user.UserInfo;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.ui.setting.NotificationSettingActivity;
import crypto.PasswordUtils;
import testsupport.AppState;

/** A {"code":-1} answer: the token is refreshed with the stored login code and the request replayed, or login opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginRetryTaskTest extends AppState {
    /**
     * The __envelope flag makes the backend return this object as the whole reply instead of
     * wrapping it as data.
     */
    private static final String EXPIRED = "{\"__envelope\":true,\"success\":false,\"code\":-1,\"msg\":\"token expired\"}";

    @Before
    public void setUp() throws Exception {
        logIn(user(",\"pregnant_status\":1"));
    }

    @Test
    public void aRefreshedTokenReplaysTheRequest() throws Exception {
        // The __times entry limits the expired answer to one use, so the replayed queryMyInfo gets
        // a successful reply. The refreshed login data carries tok-7 in place of tok-1.
        seed(API + "my/queryMyInfo.json", EXPIRED.replace("}", ",\"__times\":1}"),
                LOGIN + "refreshToken.json", loginData(user(",\"pregnant_status\":1")).replace("tok-1", "tok-7"));
        String[] answer = new String[1];
        ApiClient.send(ApiUrls.myInfoUrl, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                answer[0] = data;
            }
        }, new RequestParams().toString(), true);
        await(() -> answer[0] != null);

        assertTrue("the replay's answer reaches the screen", new JSONObject(answer[0]).getBoolean("success"));
        List<String> paths = new ArrayList<>();
        for (JSONObject r : requests()) paths.add(r.getString("path").replaceAll(".*/", ""));
        // Keeping only these two paths drops any other traffic, leaving the order first call,
        // refresh, replay.
        paths.retainAll(List.of("queryMyInfo.do", "refreshToken.do"));
        assertEquals(List.of("queryMyInfo.do", "refreshToken.do", "queryMyInfo.do"), paths);
        JSONObject p = sent("refreshToken.do");
        assertEquals("6", p.getString("user_id"));
        // The refresh code is the uppercased PasswordUtils.encrypt of "c1", the time 1700000000000
        // and user id 6, followed by the sign salt constant.
        assertEquals(PasswordUtils.encrypt("c1" + 1700000000000L + "6" + "YOUR_SIGN_SALT").toUpperCase(),
                p.getString("new_login_auth_request_code"));
        // After the refresh, the new tok-7 value is what UserInfo's nickname field holds.
        assertEquals("tok-7", UserInfo.getInstance().nickname);
    }

    @Test
    public void aFailedRefreshLogsOutAndOpensLogin() throws Exception {
        seed(API + "my/queryAppSetting.json", EXPIRED,
                LOGIN + "refreshToken.json", "{\"__envelope\":true,\"success\":false,\"msg\":\"login again\"}");
        // Opening this screen triggers the queryAppSetting request that gets the expired answer;
        // the wait ends once the refused refresh has logged the user out.
        Activity screen = open(NotificationSettingActivity.class);
        await(() -> !UserInfo.isLoggedIn());

        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), next.intent.getComponent().getClassName());
        // Login is started for a result with request code 20.
        assertEquals(20, next.requestCode);
        assertFalse(UserInfo.isLoggedIn());
    }
}
