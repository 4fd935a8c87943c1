/*
 * Runs one-key verification through an operator SDK and keeps one lazily created instance.
 * getAccessToken first drops the session's cached access code if the SIM serial has changed. It
 * then either reuses a code with more than 30 seconds left or calls preGetAccessToken, which logs
 * in through UiOauthManager and stores the resulting AccessCodeCucc in VerifySession. Both paths
 * end in verifyWithToken, which advances the current VerifyTask and hands off to CuccOAuthManager
 * with the fixed argument 1. initOperatorSdk gives SDKManager the client credentials before any
 * login, and setTimeout sets the login timeout.
 */
package com.mob.secverify.login.impl;

import android.content.Context;
import android.text.TextUtils;

import com.mob.secverify.core.InternalCallback;
import com.mob.secverify.core.VerifyManager;
import com.mob.secverify.core.VerifySession;
import com.mob.secverify.core.VerifyTask;
import com.mob.secverify.datatype.AccessCode;
import com.mob.secverify.datatype.AccessCodeCucc;
import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyErr;
import com.mob.secverify.exception.VerifyException;
import com.mob.secverify.log.VerifyLog;
import com.mob.secverify.login.BaseOneKeyImpl;
import com.mob.secverify.login.impl.cucc.CuccOAuthManager;
import com.mob.secverify.util.ConfigHelper;
import com.mob.secverify.util.MapFormatter;
import com.mob.secverify.util.SimSerialCache;
import com.sdk.base.api.CallBack;
import com.sdk.base.api.ToolUtils;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.manager.login.cucc.UiOauthManager;

import java.util.HashMap;

/**
 * 联通登录验证处理类
 */
public class CuccOneKeyImpl extends BaseOneKeyImpl {

    /**
     * Login timeout in seconds passed to UiOauthManager.login. It starts at 10 and is replaced
     * only by a timeoutSeconds value from 1 to 10; a replaced value stays in place for later
     * logins.
     */
    public int timeout = 10;

    private static CuccOneKeyImpl instance;
    public boolean initialized = false;
    /**
     * Whole seconds from setTimeout. It is 0 until set, and 0 leaves timeout unchanged.
     */
    private int timeoutSeconds;

    private CuccOneKeyImpl() {
        VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "CuccOneKeyImpl"
                , "CuccOneKeyImpl", "Initialize CuccOneKeyImpl.");
    }

    /**
     * Double-checked creation. The outer check skips the lock once the instance exists, and the
     * inner check stops two racing first calls from building two instances.
     */
    public static CuccOneKeyImpl getInstance() {
        if (instance == null) {
            synchronized (CuccOneKeyImpl.class) {
                if (instance == null) {
                    instance = new CuccOneKeyImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void setDebug(boolean debug) {
        try {
            SDKManager.setDebug(debug);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // 联通 SDK 缺失或不含该方法时忽略
        }
    }

    @Override
    public void getAccessToken(final InternalCallback<VerifyResult> callback) {
        VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "CuccOneKeyImpl"
                , "getAccessToken", "Start getting operator token");
        // SIM 卡变化时清除缓存的 access code
        if (ConfigHelper.getMode() < 1 && !VerifySession.getInstance().getBlockedFields().contains("simserial")) {
            // The first run only records the serial. A later mismatch, say cached serial A while
            // the device reports B, clears the session code so the expiry check below falls
            // through to a new login.
            if (TextUtils.isEmpty(SimSerialCache.getSimSerial())) {
                SimSerialCache.setSimSerial(deviceHelper.getSimSerialNumber());
            } else if (!TextUtils.isEmpty(SimSerialCache.getSimSerial()) && !SimSerialCache.getSimSerial().equals(deviceHelper.getSimSerialNumber())) {
                VerifySession.getInstance().setAccessCode((AccessCode) null);
                SimSerialCache.setSimSerial(deviceHelper.getSimSerialNumber());
            }
        }
        AccessCode accessCode = VerifySession.getInstance().getAccessCode();
        // A cached code is reused only while it has more than 30 000 ms left. For example,
        // expireAt = now + 20 000 gives now − 10 000, which is not after now, so a fresh code is
        // fetched.
        if (accessCode != null
                && accessCode.getExpireAt() - 30 * 1000 > System.currentTimeMillis()) {
            VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "CuccOneKeyImpl"
                    , "getAccessToken", "Use cached access token.");
            verifyWithToken(callback);
        } else {
            VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "CuccOneKeyImpl"
                    , "getAccessToken", "No cache, invoke preGetAccessToken firstly.");
            preGetAccessToken(new InternalCallback<AccessCode>() {
                @Override
                public void onSuccess(AccessCode accessCode) {
                    // The new code is stored before verifying, so the next getAccessToken can
                    // reuse it until it nears expiry.
                    VerifySession.getInstance().setAccessCode(accessCode);
                    doVerify(CuccOneKeyImpl.this, callback);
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
        // Only 1 to 10 seconds is accepted. For example, setTimeout(15000) yields 15, which is
        // ignored, and the previous timeout is kept.
        if (timeoutSeconds > 0 && timeoutSeconds <= 10) {
            timeout = timeoutSeconds;
        }
        ToolUtils.clearCache(context);
        UiOauthManager.getInstance(context).login(timeout, new CallBack<Object>() {
            @Override
            public void onSuccess(int i, String s, int i1, Object o, String s1) {
                // The callback calls sit outside this try, so an exception thrown by
                // callback.onSuccess is not also reported through callback.onFailure.
                AccessCode accessCode;
                try {
                    // All five SDK arguments are wrapped even when i is non-zero, so getResp() can
                    // supply the failure text below.
                    accessCode = new AccessCodeCucc(i, s, i1, o, s1);

                    // The SDK connection is released once a reply arrives. If wrapping or release
                    // throws, that throwable is reported and the method returns before the code
                    // check.
                    SDKManager.releaseConnect(getContext(CuccOneKeyImpl.this));
                } catch (Throwable temp) {
                    callback.onFailure(new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_CODE_ERR, temp));
                    return;
                }

                // i == 0 is the success case. Any other value is reported with the wrapped
                // response text.
                if (i == 0) {
                    callback.onSuccess(accessCode);
                } else {
                    callback.onFailure(new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_CODE_ERR,
                            new Throwable(accessCode.getResp())));
                }
            }

            @Override
            public void onFailed(int i, int i1, String s, String s1) {
                // The connection is also released on failure. If release or wrapping throws, that
                // throwable is reported instead of the SDK's own error text.
                try {
                    SDKManager.releaseConnect(getAppContext(CuccOneKeyImpl.this));

                    AccessCode accessCode = new AccessCodeCucc(i, s, i1, null, s1);
                    callback.onFailure(new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_CODE_ERR,
                            new Throwable(accessCode.getResp())));
                } catch (Throwable temp) {
                    callback.onFailure(new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_CODE_ERR, temp));
                }
            }
        });
    }

    @Override
    public void clearAuth() {
        CuccOAuthManager.getInstance().clearAuth();
    }

    @Override
    public void cancelAuth() {
        CuccOAuthManager.getInstance().cancelAuth();
    }

    /**
     * getContext and getAppContext both return the same context field. They are used from the
     * anonymous SDK callbacks.
     */
    public static Context getContext(CuccOneKeyImpl impl) {
        return impl.context;
    }

    public static Context getAppContext(CuccOneKeyImpl impl) {
        return impl.context;
    }

    /**
     * Static bridge that lets the anonymous callback in getAccessToken reach the private
     * verifyWithToken. The raw callback type is passed through unchecked.
     */
    public static void doVerify(CuccOneKeyImpl impl, InternalCallback callback) {
        impl.verifyWithToken(callback);
    }

    private void verifyWithToken(final InternalCallback<VerifyResult> callback) {
        VerifyTask task = VerifyManager.getInstance().getCurrentTask();
        // If a task is current, verification goes on only if its request exists, is not canceled
        // and the session is not finished. Otherwise the method returns without calling callback.
        // If no task is current, verification runs directly.
        if (task != null) {
            if (task.getRequest() != null && !task.getRequest().isCanceled() && !VerifySession.getInstance().isFinished()) {
                task.proceed();
            } else {
                return;
            }
        }

        // Results are forwarded unchanged. WoOneKeyImpl makes the same call with 2 in place of 1.
        CuccOAuthManager.getInstance().verify(context, 1, appId, appKey, new InternalCallback<VerifyResult>() {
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
        // Converts milliseconds to whole seconds by truncation. For example, 2500 becomes 2, and
        // anything under 1000 becomes 0, which preGetAccessToken ignores.
        this.timeoutSeconds = timeout / 1000;
    }

    public CuccOneKeyImpl initOperatorSdk(HashMap params) {
        VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "CuccOneKeyImpl"
                , "initOperatorSDK", "Initialize operator sdk. params: " + (params == null ? null : MapFormatter.format(params)));
        // Caching is turned off before init. clientId and clientSecret are read from params and
        // cast to String.
        SDKManager.setUseCache(false);
        SDKManager.init(context, (String) params.get("clientId"), (String) params.get("clientSecret"));
        return instance;
    }
}
