/*
 * Sends HTTP requests through OkHttp in three ways: JSON posts queued on the shared AppState
 * executor, plain GETs enqueued on a lazily built client, and multipart uploads run on a
 * background thread with their own client. send can attach a Bearer token, copies the shared
 * header list into each request, and records a PendingRequest so LoginRetryTask can replay the
 * call after a token refresh. authHeaders and state are static and shared by every caller.
 * setAuthHeader rewrites both of them before the task is queued.
 */
package app.net;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import app.db.UserDao;
import app.user.UserInfo;
import com.dornezo.yunyutong.user.utils.AppUtils;
import http.RequestEntity;
import util.ThreadHelper;
import util.TextBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ApiClient {
    /**
     * Shared header list that send copies into each request. After the first authenticated send it
     * holds one Authorization entry, so later sends with useAuth false carry that header instead
     * of the default Content-Type.
     */
    public static ArrayList<HttpParam> authHeaders = new ArrayList<HttpParam>();

    public static AppState state;

    public static OkHttpClient client;

    /**
     * Synchronized so that concurrent first callers share one AppState. It also recreates
     * authHeaders if the public field was set to null, because send and setAuthHeader read it
     * without checking.
     */
    public static synchronized AppState getState() {
        if (state == null) {
            state = new AppState();
        }

        if (authHeaders == null) {
            authHeaders = new ArrayList<HttpParam>();
        }

        return state;
    }

    /**
     * The client is built once and cached; later calls return the same instance. It keeps the
     * system's default TLS settings. If getInstance or init throws, the exception is printed and
     * the cached client is returned, which is null before the first success.
     */
    public static synchronized OkHttpClient getClient() {
        if (authHeaders == null) {
            authHeaders = new ArrayList<HttpParam>();
        }

        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验
            sslContext.init(null, null, new SecureRandom());

            // Connect, read and write timeouts are each 20 seconds, and the builder's other
            // settings stay at OkHttp's defaults.
            if (client == null) {
                OkHttpClient.Builder newBuilder = new OkHttpClient().newBuilder();
                newBuilder.connectTimeout(20L, TimeUnit.SECONDS);
                newBuilder.readTimeout(20L, TimeUnit.SECONDS);
                newBuilder.writeTimeout(20L, TimeUnit.SECONDS);
                client = newBuilder.build();
            }

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return client;
    }


    /**
     * When useAuth is set and the user is not logged in, this returns without any handler
     * callback. The handler is not called here but passed on to RequestTask. Headers are chosen
     * after setAuthHeader so that the fresh token is in the copy.
     */
    public static void send(String url, ResponseHandler handler, String data, boolean useAuth) {
        if (useAuth) {
            // When the nickname is empty, UserDao is asked for the user before the login check.
            // The nickname is the value sent as the Bearer token.
            if (AppUtils.isEmptyOrNull(UserInfo.getInstance().nickname)) {
                UserDao dao = UserDao.getInstance();
                dao.getUser();
            }
            // 没有token，不请求
            if (!UserInfo.isLoggedIn()) {
                return;
            }

            // 添加HEAD授权认证
            setAuthHeader(UserInfo.getInstance().nickname);
        }

        AppState appState = getState();
        ArrayList<HttpParam> param;
        // A copy is taken so the queued task keeps this header set even if a later send rewrites
        // authHeaders. When the shared list is empty, the request gets only a JSON Content-Type
        // header.
        if (authHeaders != null && authHeaders.size() > 0) {
            param = new ArrayList<>(authHeaders);
        } else {
            param = new ArrayList<>();
            param.add(new HttpParam("Content-Type", "application/json"));
        }

        // Keeps the original arguments so LoginRetryTask can call send again with them once a
        // token refresh succeeds.
        RetryHandler retryHandler = new PendingRequest(url, handler, data, useAuth);
        Objects.requireNonNull(appState);
        RequestEntity request = new RequestEntity(url, data);
        appState.executor.submit(new RequestTask(appState.client, param, request, handler, retryHandler));
    }

    /**
     * Replaces all shared auth headers with one entry; for example, token abc gives Authorization:
     * Bearer abc. It then clears AppState.headers and copies the list into it.
     */
    private static void setAuthHeader(String access_token) {
        List<HttpParam> headers = new ArrayList<>();
        headers.add(new HttpParam ( //设置authtoke授权方式,常用的授权信息是HEAD信息
                "Authorization", "Bearer " +
                access_token));
        authHeaders.clear();
        authHeaders.addAll(headers);

        // 重新设置认证
        AppState appState = getState();
        ArrayList<HttpParam> currentHeaders = authHeaders;
        appState.headers.clear();
        if (currentHeaders != null) {
            for (int i = 0; i < currentHeaders.size(); i++) {
                appState.headers.add(currentHeaders.get(i));
            }
        }
    }

    /**
     * Only calls on the AppState client are cancelled. Does nothing while that client is null.
     */
    public static void cancelAll() {
        AppState appState = getState();
        OkHttpClient stateClient = appState.client;
        if (stateClient != null) {
            for (Call call : stateClient.dispatcher().queuedCalls()) {
                call.cancel();
            }

            for (Call call : appState.client.dispatcher().runningCalls()) {
                call.cancel();
            }
        }
    }

    /**
     * Works on downloadClient, whose requests uploadFile tags with the file path, so the argument
     * is compared against that path and not the upload URL. Returns at once if no upload has
     * created the client yet.
     */
    public static void cancelByUrl(String url) {
        OkHttpClient client = downloadClient;
        if (client == null) return;

        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(url)) {
                call.cancel();
            }
        }

        for (Call call : downloadClient.dispatcher().runningCalls()) {
            if (call.request().tag().equals(url)) {
                call.cancel();
            }
        }
    }

    /**
     * Setup errors are printed and swallowed. An invalid URL makes Request.Builder.url throw
     * before onStart, so the handler then receives nothing. The callbacks run on OkHttp's
     * dispatcher thread and call the handler methods directly.
     */
    public static void get(String url, final ResponseHandler handler, HttpParam... params) {
        try {
            OkHttpClient httpClient = getClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(buildUrl(url, params));
            Call call = httpClient.newCall(requestBuilder.build());
            handler.onStart();
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (handler != null) {
                        handler.onFailure(e, "请求失败");
                        handler.onFinish();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (handler != null) {
                        String resp = response.body().string();
                        handler.onSuccess(resp);
                        handler.onFinish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接请求url
     *
     * @param url    请求url
     * @param params 请求参数
     */
    public static String buildUrl(String url, HttpParam... params) {
        // Appends ? and then name=value pairs joined by &, in argument order; for example, /a with
        // k=1 and n=x gives /a?k=1&n=x. Pairs go in as their getName and getValue strings, so a
        // null value appears as the text null.
        StringBuffer parems = new StringBuffer();
        if (params.length > 0) {
            parems.append(url + "?");
        } else {
            parems.append(url);
        }
        if (params.length > 0) {
            Boolean flag = true;
            for (HttpParam p : params) {
                if (flag) {//第一个参数不需要在前面拼接"&"
                    parems.append(p.getName() + "=" + p.getValue());
                    flag = false;
                } else {
                    parems.append(TextBuilder.newStringBuilder("&").append(p.getName()).
                            append("=").append(p.getValue()).toString());
                }
            }
        }
        return parems.toString();
    }

    /**
     * Separate upload client with 60-second read and write timeouts. It is created by the first
     * uploadFile call and also read by cancelByUrl.
     */
    public static OkHttpClient downloadClient;

    /**
     * Runs wholly on a background thread and executes the upload synchronously there. It sends one
     * form part named file, with a random UUID boundary and the nickname as Bearer token. A
     * non-2xx status closes the response and reports failure with a null exception and an empty
     * message.
     */
    public static void uploadFile(String url, MainLooperHandler listener, String vedioPath) {
        ThreadHelper.runInBackground(() -> {
                    if (downloadClient == null) {
                        OkHttpClient.Builder newBuilder = new OkHttpClient().newBuilder();
                        newBuilder.writeTimeout(60L, TimeUnit.SECONDS);
                        newBuilder.readTimeout(60L, TimeUnit.SECONDS);
                        downloadClient = newBuilder.build();
                    }
                    File file = new File(vedioPath);
                    // 以 multipart/form-data 方式上传文件
                    String boundary = UUID.randomUUID().toString();
                    String fileName = file.getName();
                    RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                    MultipartBody requestBody = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                            .addFormDataPart("file", fileName, fileBody).build();
                    Request.Builder builder = new Request.Builder();
                    builder.header("Authorization", TextBuilder.newStringBuilder("Bearer ").append(UserInfo.getInstance().nickname).toString());
                    builder.url(url);
                    builder.method("POST", requestBody);
                    builder.tag(vedioPath);
                    Request request = builder.build();
                    try {
                        Response response = downloadClient.newCall(request).execute();
                        if (response.code() < 200 || response.code() >= 300) {
                            response.close();
                            listener.onFailure(null, "");
                            return;
                        }
                        String resp = response.body().string();
                        listener.onSuccess(resp);
                    } catch (IOException e) {
                        listener.onFailure(e, "");
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * Stored as the task's RetryHandler; LoginRetryTask casts it back to this type to resend the
     * request.
     */
    static final class PendingRequest implements RetryHandler {
        public String url;
        public ResponseHandler handler;
        public String body;
        public boolean addAuth;

        PendingRequest(String url, ResponseHandler handler, String body, boolean addAuth) {
            this.url = url;
            this.handler = handler;
            this.body = body;
            this.addAuth = addAuth;
        }
    }

}
