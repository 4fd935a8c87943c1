/*
 * Holds the process-wide login callback state: a lazily created singleton, a Handler on the main
 * Looper, the registered LoginResultCallback, and a static resultSent flag that ResultDeliveryTask
 * uses so that only one result is delivered. sendLoginFail builds a failure JSON payload and hands
 * it straight to the callback it is given.
 */
package app.login;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import listener.LoginResultCallback;
import util.DebugLog;

/**
 * @Description 登录回调处理
 */
public final class LoginCallbackManager {

    public static volatile LoginCallbackManager instance;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public LoginResultCallback callback = null;

    public static volatile boolean resultSent;

    public static LoginCallbackManager getInstance() {
        if (instance == null) {
            // Because instance is volatile, other threads see only a fully constructed manager.
            synchronized (LoginCallbackManager.class) { // 双重检查锁定
                if (instance == null) {
                    instance = new LoginCallbackManager();
                }
            }
        }
        return instance;
    }

    public static void sendLoginFail(LoginResultCallback callback, String resultMsg) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("resultCode", 1);
            jSONObject.put("resultMsg", resultMsg);
            jSONObject.put("resultData", "");
            jSONObject.put("traceId", "");
            jSONObject.put("operatorType", "CU");
            // This runs on the caller's thread rather than through mainHandler, and it skips the
            // resultSent check. A null callback throws here, and the error is only logged.
            callback.onResult(jSONObject.toString());
        } catch (Exception e) {
            DebugLog.info("sendLoginFail error:" + e.getMessage());
        }
    }
}
