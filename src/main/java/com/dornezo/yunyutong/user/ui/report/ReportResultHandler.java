package com.dornezo.yunyutong.user.ui.report;

/**
 * Receives the uuid of each report that UploadDataService has uploaded (see ReportUploadForwarder).
 */
public interface ReportResultHandler {
    void onUploadResult(String uuid);

    static void handleResult(ReportResultHandler owner, String uuid) {
        owner.onUploadResult(uuid);
    }
}
