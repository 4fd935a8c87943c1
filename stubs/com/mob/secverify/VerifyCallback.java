// Stand-in for Mob SecVerify's VerifyCallback.
package com.mob.secverify;

import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyException;

/**
 * Of these four callbacks, SecVerify's verify only ever calls onFailure.
 */
public abstract class VerifyCallback {
    public abstract void onOtherLogin();

    public abstract void onUserCanceled();

    public abstract void onFailure(VerifyException e);

    public abstract void onComplete(VerifyResult data);
}
