/*
 * Turns a login reply into a callback result. onSuccess parses the body as a LenientJsonObject.
 * When its success flag is true, it hands the object to LoginActivity.parseJson, starts push with
 * the stored context, then reports true. Otherwise it reports false and clears the stored user
 * through UserInfo.logout. A null callback is simply skipped.
 */
package app.user;

import android.content.Context;

import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import app.net.LenientJsonObject;
import app.net.MainLooperHandler;

import org.json.JSONException;

public final class LoginResponseHandler extends MainLooperHandler {

        public final Context context;
        public final UserInfo.LoginCallback listener;

        public LoginResponseHandler(Context context, UserInfo.LoginCallback callback) {
            this.context = context;
            this.listener = callback;
        }

        @Override
        public final void onSuccess(String response) {
            try {
                LenientJsonObject jsonObject = new LenientJsonObject(response);
                if (jsonObject.optBoolean("success")) {
                    LoginActivity.parseJson(jsonObject);
                    AppUtils.initPush(context);
                    if (listener != null) {
                        listener.onResult(true);
                    }
                } else {
                    // The callback hears false before logout runs, so at that moment the user
                    // fields still hold their old values.
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    UserInfo.logout();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Transport failures end here without telling the callback.
         */
        @Override
        public final void onFailure(Throwable e, String errorMsg) {
        }
}
