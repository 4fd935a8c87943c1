/*
 * Copies the status, result and memo entries of a payment result map into read-only fields; a null
 * map leaves all three null.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import java.util.Map;

/**
 * The map Alipay's PayTask returns. resultStatus "9000" means paid; memo describes a failure.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // A key missing from the map leaves its field null.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() { return resultStatus; }
    public String getResult() { return result; }
    public String getMemo() { return memo; }
}
