/*
 * Logs the version check reply at info level, and a failure with its message and throwable at
 * warning level, under the VersionCheck tag.
 */
package util;

import android.util.Log;

import app.net.HttpCallback;

/**
 * 启动时的版本比对结果：只记录日志，升级下载由 AppUtils.checkUpdate 负责
 */
public class VersionCheckCallback extends HttpCallback {
    private static final String TAG = "VersionCheck";

    @Override
    public void onSuccess(String response) {
        Log.i(TAG, response);
    }

    @Override
    public void onFailure(Throwable error, String msg) {
        Log.w(TAG, "version check failed: " + msg, error);
    }
}
