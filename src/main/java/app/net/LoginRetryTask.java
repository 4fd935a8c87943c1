/*
 * Handles a response that ResponseCallback judged failed by refreshing the login token once and
 * replaying the request. Tasks coordinate through the static RequestTask.reloginState under the
 * LoginRetryTask class lock. The first task to find 0 sets 1 and sends the refresh while the
 * others wait, and the refresh result stores 2 or 3. A waiting task that then sees 2 resends its
 * own request, and one that sees 3 drops it; either one resets the state to 0.
 */
package app.net;

import android.content.Context;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.YytApplication;
import com.dornezo.yunyutong.user.ui.ActivityManager;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

import api.ApiUrls;
import app.user.LoginResponseHandler;
import app.user.UserInfo;
import crypto.PasswordUtils;

import java.util.ArrayList;
import java.util.Objects;

public final class LoginRetryTask implements Runnable {
    /**
     * The task of this callback holds, in retryHandler, the PendingRequest to replay.
     */
    public final ResponseCallback owner;

    @Override
    public final void run() {
        int state;
        // Polls every 100 ms while another refresh is running (state 1). There is no timeout.
        // Reading the state and marking a new refresh as in progress happen under one lock, so
        // that other tasks wait in this loop.
        while (true) {
            synchronized (LoginRetryTask.class) {
                state = RequestTask.reloginState;
                if (state != 1) {
                    if (state != 2 && state != 3) {
                        RequestTask.reloginState = 1;
                    }
                    break;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Another task's refresh succeeded. The state is reset to 0 only when there was a request
        // to resend.
        if (state == 2) {
            RetryHandler retryHandler = owner.task.retryHandler;
            if (retryHandler != null) {
                ApiClient.PendingRequest request = (ApiClient.PendingRequest) retryHandler;
                ApiClient.send(request.url, request.handler, request.body, request.addAuth);
                synchronized (LoginRetryTask.class) {
                    RequestTask.reloginState = 0;
                }
            }
            return;
        }
        // Another task's refresh failed, so this request is dropped and its handler gets no
        // further callback.
        if (state == 3) {
            synchronized (LoginRetryTask.class) {
                RequestTask.reloginState = 0;
            }
            return;
        }
        Context context = YytApplication.context;
        // Receives the refresh result. Success stores 2 and replays this task's request. Failure
        // stores 3 and, if there is a request, shows a toast, cancels all AppState calls and opens
        // the login screen. The stored value stays until a task in the wait loop resets it, so a
        // later task that finds 2 resends without refreshing.
        UserInfo.LoginCallback loginCallback = new UserInfo.LoginCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    synchronized (LoginRetryTask.class) {
                        RequestTask.reloginState = 2;
                    }
                    RetryHandler retryHandler = LoginRetryTask.this.owner.task.retryHandler;
                    if (retryHandler != null) {
                        ApiClient.PendingRequest request = (ApiClient.PendingRequest) retryHandler;
                        ApiClient.send(request.url, request.handler, request.body, request.addAuth);
                    }
                } else {
                    synchronized (LoginRetryTask.class) {
                        RequestTask.reloginState = 3;
                    }
                    RetryHandler retryHandler = LoginRetryTask.this.owner.task.retryHandler;
                    if (retryHandler != null) {
                        Objects.requireNonNull((ApiClient.PendingRequest) retryHandler);
                        DialogUtils.showToast(MainActivity.getInstance(), R.string.relogin, Toast.LENGTH_SHORT);
                        ApiClient.cancelAll();
                        LoginActivity.launch(ActivityManager.getManager().currentActivity(), BaseActivity.REQUEST_CODE_LOGIN_FROM_HOME);
                    }
                }
            }
        };


        // When not logged in, no refresh is sent and reloginState is reset to 0.
        if (UserInfo.isLoggedIn()) {
            // Builds the refresh body: the current timestamp; a sign made from remark, points,
            // userId and a fixed suffix, passed through PasswordUtils.encrypt and uppercased;
            // points as old_timestamp; and the user id.
            ArrayList<HttpParam> params = new ArrayList<HttpParam>();
            params.add(new HttpParam("current_timestamp", System.currentTimeMillis()));
            String source = UserInfo.instance.remark + UserInfo.instance.points + UserInfo.instance.userId + "YOUR_SIGN_SALT";
            String sign = PasswordUtils.encrypt(source).toUpperCase();
            params.add(new HttpParam("new_login_auth_request_code", sign));
            params.add(new HttpParam("old_timestamp", UserInfo.instance.points));
            params.add(new HttpParam("user_id", UserInfo.instance.userId));
            // useAuth is false, so send skips the login check and setAuthHeader. The body is the
            // RequestParams JSON envelope with these values under param.
            ApiClient.send(ApiUrls.loginRefreshTokenUrl,
                    new LoginResponseHandler(context, loginCallback),
                    new RequestParams(params).toString(),
                    false);
        } else {
            synchronized (LoginRetryTask.class) {
                RequestTask.reloginState = 0;
            }
        }
    }

    public LoginRetryTask(ResponseCallback owner) {
        this.owner = owner;
    }
}
