// Stand-in for Mob SecVerify's VerifyResult: the operator's tokens of a one-tap sign-in (never produced here).
package com.mob.secverify.datatype;

public class VerifyResult {
    private String opToken;
    private String operator;
    private String token;

    public String getOpToken() {
        return opToken;
    }

    public String getOperator() {
        return operator;
    }

    public String getToken() {
        return token;
    }
}
