/*
 * Builds one OkHttp request from a header list and a RequestEntity and enqueues it on the given
 * client, so the result reaches the Callback on OkHttp's thread. It returns as soon as the call is
 * queued. Any exception while building is rethrown unchanged to RequestTask.
 */
package app.net;

import android.text.TextUtils;

import java.util.ArrayList;

import http.RequestEntity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 此类执行网络请求
 */
public final class RequestExecutor {
    public static String execute(OkHttpClient client, ArrayList<HttpParam> headers, RequestEntity request, Callback callback) throws Exception {
        try {
            Request.Builder requestBuild = new Request.Builder();
            if (null != headers) {
                HttpParam param = null;
                String name = null;
                String value = null;
                // addHeader keeps duplicate names, and the fixed Connection and Charset headers
                // are added after the caller's headers.
                for (int i = 0, nameValuePairsSize = headers.size(); i < nameValuePairsSize; i++) {
                    param = headers.get(i);
                    name = param.getName();
                    value = param.getValue();
                    requestBuild.addHeader(name, value);
                }
            }
            requestBuild.addHeader("Connection", "Keep-Alive");// 维持长连接
            requestBuild.addHeader("Charset", "UTF-8");
            // With a null entity no URL is set, so build throws IllegalStateException.
            if (request != null) {
                requestBuild.url(request.url);
                ArrayList<HttpParam> params = request.params;
                if (null != params) {
                    HttpParam param = null;
                    String name = null;
                    String value = null;
                    // Each param becomes a field of a urlencoded form body that is posted.
                    FormBody.Builder form = new FormBody.Builder();
                    String formParam = "";
                    for (int i = 0, nameValuePairsSize = params.size(); i < nameValuePairsSize; i++) {
                        param = params.get(i);
                        name = param.getName();
                        value = param.getValue();
                        form.add(name, value);

                        formParam += "key->" + param.getName() + "," + "value->" + param.getValue() + ",";
                    }

                    // When a body is also present, its post call comes after this one.
                    requestBuild.post(form.build());

                }

                String bodyJson = request.body;
                if (!TextUtils.isEmpty(bodyJson)) {
                    // Both braces anywhere in the text select JSON, as in {"a":1}, while text such
                    // as hello goes as markdown. With no params and an empty body, the request
                    // stays a GET.
                    if (bodyJson.contains("{") && bodyJson.contains("}")) {
                        requestBuild.post(RequestBody.create(
                                MediaTypes.JSON_MEDIA_TYPE,
                                bodyJson.trim()));
                    } else {
                        requestBuild.post(RequestBody.create(
                                MediaTypes.MARKDOWN_MEDIA_TYPE,
                                bodyJson.trim()));
                    }
                }
            }

            Request request2 = requestBuild.build();
            Call call = client.newCall(request2);
            call.enqueue(callback);
        } catch (Exception e) {
            throw e;
        }

        // The returned string is always empty; the response is seen only in the callback.
        return "";
    }

}
