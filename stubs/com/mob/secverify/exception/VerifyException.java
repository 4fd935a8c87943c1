// Stand-in for Mob SecVerify's VerifyException.
package com.mob.secverify.exception;

public class VerifyException extends Exception {
    /** The one-tap sign-in service is not available. */
    public static final int CODE_NOT_AVAILABLE = 503;
    private final int code;

    public VerifyException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
