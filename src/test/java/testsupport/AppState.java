package testsupport;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.user.UserInfo;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;

/**
 * The app's own state around a test: its statics reset, logging in as the app does, the toast it showed last. A test
 * class extending it starts each test from that fresh state and logs the user out after it.
 */
public class AppState {
    /** The fields of data.user in a login reply for the user most tests log in as: 42, pregnant. */
    public static final String USER = "\"user_id\":\"42\",\"user_phone\":\"13800000000\",\"pregnant_status\":1";
    private static boolean connected;
    private static OkHttpClient online;

    /**
     * A fresh start: nobody logged in, no launch debounce, an empty backend stand-in. The JVM's first HTTPS exchange
     * is slow, so one request goes out first and is awaited.
     */
    @Before
    public void resetAppState() throws Exception {
        if (!connected) {
            boolean[] done = new boolean[1];
            ApiClient.send(ApiUrls.platConfigUrl, new HttpCallback() {
                @Override
                public void onFinish() {
                    done[0] = true;
                }
            }, "{}", false);
            StandIn.await(() -> done[0]);
            connected = true;
        }
        // FileProvider keeps the folders of the JVM's first test for good, and each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        UserInfo.logout();
        LoginActivity.WX_LOGIN_TYPE = -1;
        BaseActivity.lastLaunchTime = 0;
        StandIn.seed(Map.of());
    }

    @After
    public void logOutAfterTest() {
        UserInfo.logout();
        if (online != null) {
            ApiClient.client = ApiClient.getState().client = online;
            online = null;
        }
    }

    /** Until the test ends, the app's requests to paths ending with one of these reach the stand-in, but their answers are lost as when the network drops. */
    public static void answersLost(String... pathSuffixes) {
        online = ApiClient.getClient();
        ApiClient.client = ApiClient.getState().client = online.newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (Arrays.stream(pathSuffixes).noneMatch(chain.request().url().encodedPath()::endsWith)) return response;
            response.close();
            throw new IOException("network down");
        }).build();
    }

    /** A login reply's data as the server answers it; user holds the fields of data.user. */
    public static String loginData(String user) {
        return "{\"token\":\"tok-1\",\"login_auth_code\":\"c1\",\"login_auth_timestamp\":1700000000000,\"user\":{" + user + "}}";
    }

    /** Logs in the way the app stores a login reply. */
    public static void logIn(String user) throws Exception {
        LoginActivity.parseJson(new LenientJsonObject("{\"success\":true,\"data\":" + loginData(user) + "}"));
    }

    /** The text of the app's latest toast (DialogUtils puts it into its own view; a plain toast has its text), once one shows. */
    public static String toast() {
        Screens.settle();
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        View view = ShadowToast.getLatestToast().getView();
        TextView message = view == null ? null : view.findViewById(R.id.tvMessage);
        return message != null ? message.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
