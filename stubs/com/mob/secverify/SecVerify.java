/*
 * Stand-in for Mob SecVerify (one-tap sign-in with the phone number): the service is not available here, so verify
 * reports VerifyException CODE_NOT_AVAILABLE to onFailure on the main thread and no authorization page is shown;
 * the page settings therefore have nothing to act on.
 */
package com.mob.secverify;

import android.os.Handler;
import android.os.Looper;

import com.mob.secverify.exception.VerifyException;

public class SecVerify {
    public static void setAdapterFullName(String adapterFullName) {
    }

    public static void autoFinishOAuthPage(boolean autoFinish) {
    }

    public static void OtherOAuthPageCallBack(OAuthPageEventCallback callback) {
    }

    public static void finishOAuthPage() {
    }

    public static void verify(VerifyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new VerifyException(
                VerifyException.CODE_NOT_AVAILABLE, "one-tap sign-in is not available here")));
    }
}
