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

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.db.UserDao;
import app.user.UserInfo;
import com.dornezo.yunyutong.user.utils.AppUtils;
import http.RequestEntity;
import threads.ThreadHelper;
import util.Strings;
import util.TextBuilder;

import pa.b0_2;
import pa.d0_2;
import pa.r;
import pa.u_2;
import pa.v_2;
import pa.w_2;
import pa.y_2;
import pa.z_2;

/**
 * Static entry point for JSON requests, plain GETs and file uploads. All of its state lives in
 * static fields that are shared across threads.
 */
public final class ApiClient {
    /**
     * Shared header list. setAuthHeader replaces its contents with one Authorization header. Once
     * it is non-empty, every send uses it, including calls with useAuth false.
     */
    public static ArrayList<HttpParam> authHeaders = new ArrayList<HttpParam>();

    public static AppState state;

    public static w_2 client;

    /**
     * Creates the shared AppState lazily. It is synchronized so that concurrent first calls get
     * the same instance. It also recreates authHeaders if that field was nulled.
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
     * The client is built once and cached. Later calls return the same instance, and only the
     * first socket factory is handed to its builder. If getInstance or init throws, the exception
     * is printed and the cached client is returned, which is null before the first success.
     */
    public static synchronized w_2 getClient() {
        if (authHeaders == null) {
            authHeaders = new ArrayList<HttpParam>();
        }

        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验
            sslContext.init(null, null, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            if (client == null) {
                w_2.b_2 newBuilder = new w_2.b_2(new w_2());
                newBuilder.w = w_2.b_2.a(20L);
                newBuilder.b(20L);
                newBuilder.d(20L);
                newBuilder.c(sslSocketFactory);
                client = new w_2(newBuilder);
            }

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return client;
    }


    /**
     * Queues a request on the AppState executor. With useAuth set, the bearer token is UserInfo
     * nickname. The call returns without any handler callback when the user is not logged in.
     */
    public static void send(String url, ResponseHandler handler, String data, boolean useAuth) {
        if (useAuth) {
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
        // Falls back to a JSON Content-Type header only while authHeaders is empty. After a login,
        // requests carry just the Authorization header.
        if (authHeaders != null && authHeaders.size() > 0) {
            param = authHeaders;
        } else {
            param = new ArrayList<>();
            param.add(new HttpParam("Content-Type", "application/json"));
        }

        // Keeps the original arguments so that LoginRetryTask can resend the same call after a
        // token refresh.
        RetryHandler retryHandler = new PendingRequest(url, handler, data, useAuth);
        Objects.requireNonNull(appState);
        RequestEntity request = new RequestEntity(url, data);
        appState.executor.submit(new RequestTask(appState.client, param, request, handler, retryHandler));
    }

    /**
     * Leaves authHeaders and AppState.headers holding the same single Authorization entry. The two
     * lists must stay in step.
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
     * Cancels the calls from both lists of the AppState client only. Uploads on downloadClient are
     * not affected.
     */
    public static void cancelAll() {
        AppState appState = getState();
        w_2 stateClient = appState.client;
        if (stateClient != null) {
            for (pa.d call : stateClient.a.e()) {
                call.cancel();
            }

            for (pa.d call : appState.client.a.f()) {
                call.cancel();
            }
        }
    }

    /**
     * Works on downloadClient only. Matching uses String.equals, so the url must agree character
     * for character, including the query string.
     */
    public static void cancelByUrl(String url) {
        w_2 client = downloadClient;
        if (client == null) return;

        for (pa.d call : client.a.e()) {
            if (call.E().e.equals(url)) {
                call.cancel();
            }
        }

        for (pa.d call : downloadClient.a.f()) {
            if (call.E().e.equals(url)) {
                call.cancel();
            }
        }
    }

    /**
     * Asynchronous GET through the shared client. A null handler makes onStart throw. That
     * exception is caught and printed, and no callback is ever registered.
     */
    public static void get(String url, final ResponseHandler handler, HttpParam... params) {
        try {
            w_2 httpClient = getClient();
            z_2.a_2 requestBuilder = new z_2.a_2();
            requestBuilder.f(buildUrl(url, params));
            pa.d call = httpClient.a(requestBuilder.a());
            handler.onStart();
            ((y_2) call).a(new pa.e_2() {
                @Override
                public void a(IOException e) {
                    if (handler != null) {
                        handler.onFailure(e, "请求失败");
                        handler.onFinish();
                    }
                }

                @Override
                public void b(d0_2 response) throws IOException {
                    if (handler != null) {
                        String resp = response.g.g();
                        handler.onSuccess(resp);
                        handler.onFinish();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception, including from buildUrl, is only printed. The handler receives no
            // failure or finish call.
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
        // Names and values are appended without URL encoding, and a null value appears as "null".
        // Example: buildUrl("a", x=1, y=2) gives "a?x=1&y=2". With no params the url comes back
        // unchanged.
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
                    parems.append(TextBuilder.begin("&").append(p.getName()).
                            append("=").append(p.getValue()).toString());
                }
            }
        }
        return parems.toString();
    }

    /**
     * Created lazily, without synchronization, on a ThreadHelper thread by uploadFile.
     */
    public static w_2 downloadClient;

    /**
     * Uploads the file as one multipart part named "file". The call runs synchronously on a
     * ThreadHelper thread, and the listener is called on that thread.
     */
    public static void uploadFile(String url, MainLooperHandler listener, String vedioPath) {
        ThreadHelper.execute(() -> {
                    if (downloadClient == null) {
                        w_2.b_2 newBuilder = new w_2.b_2(new w_2());
                        newBuilder.d(60L);
                        newBuilder.b(60L);
                        downloadClient = new w_2(newBuilder);
                    }
                    File file = new File(vedioPath);
                    // 以 multipart/form-data 方式上传文件
                    String boundary = UUID.randomUUID().toString();
                    ArrayList<v_2.a_2> parts = new ArrayList<>();
                    za.g_2 boundaryBytes = za.g_2.f(boundary);
                    u_2 formType = v_2.f;
                    Objects.requireNonNull(formType, "type == null");
                    if (!formType.b.equals("multipart")) {
                        throw new IllegalArgumentException("multipart != " + formType);
                    }
                    String fileName = file.getName();
                    b0_2 fileBody = new b0_2(u_2.a("multipart/form-data"), file);
                    StringBuilder disposition = new StringBuilder("form-data; name=");
                    v_2.e(disposition, "file");
                    if (fileName != null) {
                        disposition.append("; filename=");
                        v_2.e(disposition, fileName);
                    }
                    String[] headerPairs = new String[]{"Content-Disposition", disposition.toString()};
                    String[] namesAndValues = headerPairs.clone();
                    // Header strings are trimmed. An empty name, or a NUL character in a name or
                    // value, throws IllegalArgumentException on the worker thread, and the
                    // listener is never told.
                    for (int i = 0; i < namesAndValues.length; i++) {
                        if (namesAndValues[i] == null) {
                            throw new IllegalArgumentException("Headers cannot be null");
                        }
                        namesAndValues[i] = namesAndValues[i].trim();
                    }
                    for (int i = 0; i < namesAndValues.length; i += 2) {
                        String headerName = namesAndValues[i];
                        String headerValue = namesAndValues[i + 1];
                        if (headerName.length() == 0 || headerName.indexOf(0) != -1 || headerValue.indexOf(0) != -1) {
                            throw new IllegalArgumentException(Strings.concat("Unexpected header: ", headerName, ": ", headerValue));
                        }
                    }
                    r partHeaders = new r(namesAndValues);
                    // A part may not declare Content-Type or Content-Length headers; either one
                    // throws.
                    if (partHeaders.a("Content-Type") != null) {
                        throw new IllegalArgumentException("Unexpected header: Content-Type");
                    }
                    if (partHeaders.a("Content-Length") != null) {
                        throw new IllegalArgumentException("Unexpected header: Content-Length");
                    }
                    parts.add(new v_2.a_2(partHeaders, fileBody));
                    if (parts.isEmpty()) {
                        throw new IllegalStateException("Multipart body must have at least one part.");
                    }
                    v_2 requestBody = new v_2(boundaryBytes, formType, parts);
                    z_2.a_2 builder = new z_2.a_2();
                    // The token is read from UserInfo nickname at send time, as in setAuthHeader.
                    builder.b("Authorization", TextBuilder.begin("Bearer ").append(UserInfo.getInstance().nickname).toString());
                    builder.f(url);
                    builder.c("POST", requestBody);
                    builder.e = vedioPath;
                    z_2 request = builder.a();
                    try {
                        d0_2 response = ((y_2) downloadClient.a(request)).b();
                        // Any value outside 200..299 reports failure with a null exception and an
                        // empty message.
                        if (response.c < 200 || response.c >= 300) {
                            listener.onFailure(null, "");
                            return;
                        }
                        String resp = response.g.g();
                        listener.onSuccess(resp);
                    } catch (IOException e) {
                        listener.onFailure(e, "");
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * Arguments of a send, kept for replay after a relogin. LoginRetryTask casts every
     * RetryHandler it receives to this type.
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
