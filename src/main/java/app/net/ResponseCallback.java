/*
 * Receives the OkHttp result for one RequestTask and turns it into handler messages, or starts a
 * LoginRetryTask when the reply signals failure.
 */
package app.net;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import util.ThreadHelper;

public final class ResponseCallback implements Callback {
    public final RequestTask task;

    @Override
    public final void onFailure(Call call, IOException e) {
        // An IOException whose text contains closed is ignored: no handler message is sent and the
        // body is not released.
        if (e.toString().contains("closed")) {
            return;
        }
        ResponseHandler callback = task.callback;
        if (callback != null) {
            callback.sendFailureMessage(e, "请求失败");
            task.callback.sendFinishMessage();
        }
        task.body.release();
    }

    @Override
    public final void onResponse(Call call, Response resp) throws IOException {
        synchronized (task) {
            task.body.release();
            if (task.callback != null) {
                String s = resp.body().string();
                try {
                    JSONObject jsonObject = new LenientJsonObject(s);
                    // optInt gives 0 when code is missing, so a relogin starts only when success
                    // is false or absent and code is -1. For example, {"code":-1} retries and
                    // {"msg":"x"} succeeds. The HTTP status is not checked, and 200 is always
                    // passed on.
                    if (jsonObject.optBoolean("success") || jsonObject.optInt("code") != -1) {
                        task.callback.sendSuccessMessage(200, s);
                        task.callback.sendFinishMessage();
                    } else {
                        // No finish message is sent here; the handler is reached again only
                        // through the replayed send.
                        ThreadHelper.runInBackground(new LoginRetryTask(this));
                    }
                } catch (JSONException e) {
                    task.callback.sendFailureMessage(e, "请求失败");
                    task.callback.sendFinishMessage();
                }
            }
        }
    }

    public ResponseCallback(RequestTask task) {
        this.task = task;
    }
}
