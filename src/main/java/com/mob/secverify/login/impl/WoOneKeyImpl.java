/*
 * Performs the same one-key flow as CuccOneKeyImpl but gets the access code from an operator SDK
 * reached through SdkContext and OperatorSdkInitializer, which replies with a JSON string.
 * getAccessToken applies the SIM-serial check and the 30-second expiry margin, then either reuses
 * the cached code or calls preGetAccessToken. preGetAccessToken parses the reply into an
 * AccessCodeWO, which is stored in VerifySession before verifyWithToken hands off to
 * CuccOAuthManager with the argument 2. initOperatorSdk must run first, because it stores the
 * application context in SdkContext, which login reads, and it records whether the SDK
 * initialized.
 */
package com.mob.secverify.login.impl;

import app.login.ErrorDispatchTask;
import app.login.LoginCallbackManager;
import app.login.OperatorSdkInitializer;
import sdkdata.SdkData;
import sdklog.DebugLog;
import sdkapi.LoginResultCallback;
import sdkapi.SdkContext;

import android.content.Context;
import android.text.TextUtils;

import com.mob.secverify.core.InternalCallback;
import com.mob.secverify.core.VerifyManager;
import com.mob.secverify.core.VerifySession;
import com.mob.secverify.core.VerifyTask;
import com.mob.secverify.datatype.AccessCode;
import com.mob.secverify.datatype.AccessCodeWO;
import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyException;
import com.mob.secverify.log.VerifyLog;
import com.mob.secverify.login.BaseOneKeyImpl;
import com.mob.secverify.login.impl.cucc.CuccOAuthManager;
import com.mob.secverify.util.ConfigHelper;
import com.mob.secverify.util.MapFormatter;
import com.mob.secverify.util.SimSerialCache;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联通登录验证处理类
 */
public class WoOneKeyImpl extends BaseOneKeyImpl {

    public int timeout = 10;
    /**
     * Set by initOperatorSdk to the result of SDK initialization.
     */
    public boolean initialized = false;
    private static WoOneKeyImpl instance;

    private int timeoutSeconds;

    private WoOneKeyImpl() {
        VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "WoOneKeyImpl", "WoOneKeyImpl", "Initialize WoOneKeyImpl.");
    }

    /**
     * Double-checked lazy creation. The lock is the CuccOneKeyImpl class object, so creating
     * either singleton serializes on the same monitor.
     */
    public static WoOneKeyImpl getInstance() {
        if (instance == null) {
            synchronized (CuccOneKeyImpl.class) {
                if (instance == null) {
                    instance = new WoOneKeyImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void getAccessToken(final InternalCallback<VerifyResult> callback) {
        VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "WoOneKeyImpl", "getAccessToken", "Start getting operator token from wo");
        // SIM 卡变化时清除缓存的 access code
        if (ConfigHelper.getMode() < 1 && !VerifySession.getInstance().getBlockedFields().contains("simserial")) {
            // If no serial is cached yet, the current one is only recorded. If a different serial
            // appears later, the session code is cleared so a fresh login follows.
            if (TextUtils.isEmpty(SimSerialCache.getSimSerial())) {
                SimSerialCache.setSimSerial(deviceHelper.getSimSerialNumber());
            } else if (!TextUtils.isEmpty(SimSerialCache.getSimSerial()) && !SimSerialCache.getSimSerial().equals(deviceHelper.getSimSerialNumber())) {
                VerifySession.getInstance().setAccessCode((AccessCode) null);
                SimSerialCache.setSimSerial(deviceHelper.getSimSerialNumber());
            }
        }
        AccessCode accessCode = VerifySession.getInstance().getAccessCode();
        // A code is reused only if expireAt minus 30 000 ms is still in the future. For example, a
        // code expiring in 45 s is reused, and one expiring in 25 s is not.
        if (accessCode != null
                && accessCode.getExpireAt() - 30 * 1000 > System.currentTimeMillis()) {
            VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "WoOneKeyImpl", "getAccessToken", "Use cached access token.");
            verifyWithToken(callback);
        } else {
            VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "WoOneKeyImpl", "getAccessToken", "No cache, invoke preGetAccessToken firstly.");
            preGetAccessToken(new InternalCallback<AccessCode>() {
                @Override
                public void onSuccess(AccessCode accessCode) {
                    // The code is stored before verifying, so later calls can take the cached
                    // branch.
                    VerifySession.getInstance().setAccessCode(accessCode);
                    doVerify(WoOneKeyImpl.this, callback);
                }

                @Override
                public void onFailure(VerifyException e) {
                    callback.onFailure(e);
                }
            });
        }
    }

    @Override
    public void preGetAccessToken(final InternalCallback<AccessCode> callback) {
        // sdkContext.context is whatever initOperatorSdk assigned. Before that call it has not
        // been set by this class.
        SdkContext sdkContext = SdkContext.getInstance();
        LoginResultCallback resultCallback = new LoginResultCallback() {
            @Override
            public void onResult(String resultJson) {
                VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "WoOneKeyImpl"
                        , "WO login response", resultJson);
                try {
                    // The reply is an object with resultCode, resultMsg and resultData. optString
                    // yields an empty string for a missing key.
                    JSONObject jsonObject = new JSONObject(resultJson);
                    String resultCode = jsonObject.optString("resultCode");
                    String resultMsg = jsonObject.optString("resultMsg");
                    String resultData = jsonObject.optString("resultData");

                    // resultCode "0" is success. resultData is itself a JSON string holding
                    // accessCode, expires and mobile, and expires defaults to 0 if absent.
                    if ("0".equals(resultCode)) {
                        //沃取号接口返回
                        JSONObject dataJson = new JSONObject(resultData);
                        String accessCode = dataJson.optString("accessCode");
                        long expires = dataJson.optLong("expires");
                        String operator = dataJson.optString("mobile");
                        AccessCodeWO accessCodeWO = new AccessCodeWO(accessCode, expires, operator);

                        callback.onSuccess(accessCodeWO);

                    } else {
                        // Other codes become the exception's int code. A non-numeric or empty code
                        // throws NumberFormatException, which is reported below.
                        VerifyException exception = new VerifyException(Integer.valueOf(resultCode), resultMsg);
                        callback.onFailure(exception);
                    }
                } catch (JSONException e) {
                    // Malformed JSON in either the outer reply or resultData is reported as a
                    // VerifyException wrapping the parse error.
                    callback.onFailure(new VerifyException(e));
                } catch (NumberFormatException e) {
                    callback.onFailure(new VerifyException(e));
                }
            }

        };
        try {
            // If login throws synchronously, callback is not called. Instead an ErrorDispatchTask
            // with a fixed message is posted to the LoginCallbackManager handler.
            OperatorSdkInitializer.getInstance().login(sdkContext.context, resultCallback);
        } catch (Exception e) {
            DebugLog.i(e.getMessage());
            LoginCallbackManager manager = LoginCallbackManager.getInstance();
            manager.handler.post(new ErrorDispatchTask(manager, "sdk\u5f02\u5e38"));
        }
    }

    @Override
    public void cancelAuth() {
        CuccOAuthManager.getInstance().cancelAuth();
    }

    @Override
    public void clearAuth() {
        CuccOAuthManager.getInstance().clearAuth();
    }

    /**
     * Static bridge that lets the anonymous callback reach the private verifyWithToken. The raw
     * callback type is passed through unchecked.
     */
    public static void doVerify(WoOneKeyImpl impl, InternalCallback callback) {
        impl.verifyWithToken(callback);
    }

    private void verifyWithToken(final InternalCallback<VerifyResult> callback) {
        // If a task exists but its request is missing or canceled, or the session is finished, the
        // method returns without calling callback.
        VerifyTask task = VerifyManager.getInstance().getCurrentTask();
        if (task != null) {
            if (task.getRequest() != null && !task.getRequest().isCanceled() && !VerifySession.getInstance().isFinished()) {
                task.proceed();
            } else {
                return;
            }
        }

        // Same hand-off as CuccOneKeyImpl except the second argument is 2. Results are forwarded
        // unchanged.
        CuccOAuthManager.getInstance().verify(context, 2, appId, appKey, new InternalCallback<VerifyResult>() {
            @Override
            public void onSuccess(VerifyResult verifyResult) {
                callback.onSuccess(verifyResult);
            }

            @Override
            public void onFailure(VerifyException e) {
                callback.onFailure(e);
            }
        });
    }

    @Override
    public void setTimeout(int timeout) {
        // Whole seconds by truncation, for example 1999 becomes 1. Only this method sets the
        // field.
        this.timeoutSeconds = timeout / 1000;
    }

    public WoOneKeyImpl initOperatorSdk(HashMap params) {
        VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "WoOneKeyImpl", "initOperatorSDK", "Initialize operator sdk. params: " + (params == null ? null : MapFormatter.format(params)));
        boolean success = false;
        //初始化联通SDK
        SdkContext sdkContext = SdkContext.getInstance();
        Context context = this.context;
        String clientId = (String) params.get("clientId");
        String clientSecret = (String) params.get("clientSecret");
        // The application context is stored before the credentials are checked, so it is set even
        // when clientId or clientSecret is empty.
        sdkContext.context = context.getApplicationContext();
        OperatorSdkInitializer initializer = OperatorSdkInitializer.getInstance();
        // 参数为空、已初始化或初始化失败时提前结束
        initBlock:
        {
            try {
                // Each break skips the assignment after the try. success therefore stays false
                // when credentials are missing or init fails, and it already holds the
                // initializer's flag in the repeat case.
                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
                    DebugLog.d("\u521d\u59cb\u5316\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
                    break initBlock;
                }
                // If already initialized, success copies the true flag and prepare and init are
                // skipped, so later calls with different credentials do not re-run them.
                if (initializer.initialized) {
                    DebugLog.d("\u91cd\u590d\u521d\u59cb\u5316");
                    success = initializer.initialized;
                    break initBlock;
                }
                initializer.prepare(context);
                boolean sdkReady = initializer.init(context, clientId, clientSecret, initializer.config);
                // Initialization counts only if init returns true and SdkData.initResult is
                // non-null.
                if (SdkData.initResult == null || !sdkReady) {
                    DebugLog.d("sdk init fail");
                    break initBlock;
                }
                DebugLog.d("init success");
                initializer.initialized = true;
            } catch (Exception e) {
                DebugLog.i(e.getMessage());
                // An exception clears the shared initializer flag, so a later call retries prepare
                // and init.
                initializer.initialized = false;
            }
            success = initializer.initialized;
        }
        // The outcome is copied to this instance's field. The singleton is returned so calls can
        // be chained.
        initialized = success;
        return instance;
    }
}
