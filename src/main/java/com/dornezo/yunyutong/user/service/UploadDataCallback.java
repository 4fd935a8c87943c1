/*
 * Handles the server reply to one report upload made by UploadDataService, reading the report's
 * uuid from the request params it was built with. A reply with success true and a reply with code
 * -13 are handled the same way: the service listener, if set, receives the uuid, the service's
 * uploading flag is cleared and the stored report row is deleted. Any other reply, or a transport
 * failure, only clears the flag.
 */
package com.dornezo.yunyutong.user.service;

import app.db.ReportDao;
import app.net.HttpCallback;
import app.net.LenientJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadDataCallback extends HttpCallback {

    public final UploadDataService uploadService;
    public final JSONObject params;

    public UploadDataCallback(UploadDataService service, JSONObject responseParams) {
        uploadService = service;
        params = responseParams;
    }

    @Override
    public void onSuccess(String data) {
        // A reply that cannot be parsed is caught below and leaves both the uploading flag and the
        // stored row as they were.
        try {
            JSONObject jsonObject = new LenientJsonObject(data);
            // Any other response, with no success and no code -13, leaves the row for the next
            // upload.
            if (jsonObject.optBoolean("success")) {
                // 若成功则通知监听器 并回传uuid
                if (uploadService.listener != null) {
                    uploadService.listener.forwardResult(params.optString("uuid"));
                }
                uploadService.uploading = false;
                // 上传成功删除数据库中数据
                ReportDao.getInstance().deleteReport(params.optString("uuid"));
            } else if (jsonObject.optInt("code") == -13) {
                if (uploadService.listener != null) {
                    uploadService.listener.forwardResult(params.optString("uuid"));
                }
                uploadService.uploading = false;
                ReportDao.getInstance().deleteReport(params.optString("uuid"));
            } else {
                uploadService.uploading = false;
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onFailure(Throwable t, String strMsg) {
        // The row stays, so the next connection sends the report again.
        uploadService.uploading = false;
    }
}
