/*
 * Bridges an upload callback to ReportResultHandler: each result string passed to forwardResult is
 * handed, along with the owner given at construction, to the static handleResult.
 */
package com.dornezo.yunyutong.user.ui.report;

import com.dornezo.yunyutong.user.service.UploadDataService;

/**
 * 上传回调转发器
 */
public final class ReportUploadForwarder implements UploadDataService.UploadCallback {
    public final ReportResultHandler owner;

    public ReportUploadForwarder(ReportResultHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void forwardResult(String result) {
        ReportResultHandler.handleResult(owner, result);
    }
}
