/*
 * Runnable that ApiClient.send queues on the AppState executor. It reports start, hands the
 * request to RequestExecutor with a ResponseCallback, and keeps the PendingRequest for a possible
 * replay.
 */
package app.net;

import java.util.ArrayList;

import http.RequestEntity;
import okhttp3.OkHttpClient;

public final class RequestTask implements Runnable {
    // 重新登录状态：0 空闲，1 进行中，2 成功，3 失败
    public static int reloginState = 0;
    public ResponseHandler callback;
    public RetryHandler retryHandler;
    public OkHttpClient client;
    public ArrayList<HttpParam> params;
    public RequestEntity body;


    public RequestTask(OkHttpClient client, ArrayList<HttpParam> params, RequestEntity body, ResponseHandler callback, RetryHandler retryHandler) {
        this.client = client;
        this.params = params;
        this.body = body;
        this.callback = callback;
        this.retryHandler = retryHandler;
    }

    @Override
    public final void run() {
        if (callback != null) {
            callback.sendStartMessage();
        }
        // Only errors while building or queuing the call land in the catch. Once the call is
        // enqueued, results arrive through ResponseCallback, which also releases the body.
        try {
            RequestExecutor.execute(client, params, body, new ResponseCallback(this));
        } catch (Exception e) {
            callback.sendFailureMessage(e, "请求失败");
            callback.sendFinishMessage();
            this.body.release();
        }
    }
}
