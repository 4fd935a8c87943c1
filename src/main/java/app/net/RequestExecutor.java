package app.net;

import android.text.TextUtils;

import java.util.ArrayList;

import http.RequestEntity;
import pa.c0_2;
import pa.p;
import pa.r;
import pa.s_2;
import pa.w_2;
import pa.y_2;
import pa.z_2;

/**
 * 此类执行网络请求
 */
public final class RequestExecutor {
    /**
     * Builds and enqueues an asynchronous request. It always returns "", and results arrive
     * through callback.
     */
    public static String execute(w_2 client, ArrayList<HttpParam> headers, RequestEntity request, pa.e_2 callback) throws Exception {
        try {
            z_2.a_2 requestBuild = new z_2.a_2();
            if (null != headers) {
                HttpParam param = null;
                String name = null;
                String value = null;
                // Caller headers are applied in list order, before Connection and Charset.
                for (int i = 0, nameValuePairsSize = headers.size(); i < nameValuePairsSize; i++) {
                    param = headers.get(i);
                    name = param.getName();
                    value = param.getValue();
                    r.a_2 headerBuilder = requestBuild.c;
                    headerBuilder.b(name, value);
                    headerBuilder.a(name, value);
                }
            }
            r.a_2 headerBuilder = requestBuild.c;
            headerBuilder.b("Connection", "Keep-Alive");// 维持长连接
            headerBuilder.a("Connection", "Keep-Alive");
            r.a_2 charsetBuilder = requestBuild.c;
            charsetBuilder.b("Charset", "UTF-8");
            charsetBuilder.a("Charset", "UTF-8");
            if (request != null) {
                requestBuild.f((String) request.url);
                ArrayList<HttpParam> params = (ArrayList<HttpParam>) request.params;
                if (null != params) {
                    HttpParam param = null;
                    String name = null;
                    String value = null;
                    ArrayList<String> names = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    String formParam = "";
                    for (int i = 0, nameValuePairsSize = params.size(); i < nameValuePairsSize; i++) {
                        param = params.get(i);
                        name = param.getName();
                        value = param.getValue();
                        // Names and values must go through the same s_2.b call with the same
                        // character set.
                        names.add(s_2.b(name, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true));
                        values.add(s_2.b(value, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true));

                        formParam += "key->" + param.getName() + "," + "value->" + param.getValue() + ",";
                    }

                    // When a body is also present, its d call comes after this one.
                    requestBuild.d(new p(names, values));

                }

                String bodyJson = (String) request.body;
                if (!TextUtils.isEmpty(bodyJson)) {
                    // A trimmed body containing both { and } is sent as JSON; anything else goes
                    // as text/x-markdown. Example: "a=1" is sent with the markdown type.
                    if (bodyJson.contains("{") && bodyJson.contains("}")) {
                        requestBuild.d(c0_2.c(
                                MediaTypes.JSON_MEDIA_TYPE,
                                bodyJson.trim()));
                    } else {
                        requestBuild.d(c0_2.c(
                                MediaTypes.MARKDOWN_MEDIA_TYPE,
                                bodyJson.trim()));
                    }
                }
            }

            z_2 request2 = requestBuild.a();
            pa.d call = client.a(request2);
            ((y_2) call).a(callback);
        } catch (Exception e) {
            // Rethrown unchanged, so RequestTask reports it.
            throw e;
        }

        return "";
    }

}
