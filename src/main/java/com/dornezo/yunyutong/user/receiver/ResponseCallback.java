/*
 * HTTP callback used for the push bind report: a successful response body is logged under the push
 * receiver tag, and failures are ignored.
 */
package com.dornezo.yunyutong.user.receiver;

import android.util.Log;

import app.net.HttpCallback;

public final class ResponseCallback extends HttpCallback {

    @Override
    public final void onFailure(Throwable error, String message) {
    }

    @Override
    public final void onSuccess(String response) {
        Log.e("PushMessageReceiver", response);
    }
}
