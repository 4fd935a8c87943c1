/*
 * JSON object used as a request body. Every instance holds app_type, sign, sys_type, timestamp and
 * version, plus a param entry that is either built from HttpParams or taken from an object
 * unchanged.
 */
package app.net;

import com.dornezo.yunyutong.user.YytApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestParams extends JSONObject {
    public RequestParams(List<HttpParam> params) {
        fillParams(params, null);
    }

    /**
     * JSON objects and arrays are nested as they are, and other values go in as getValue text, so
     * HttpParam user_id 5 becomes "user_id":"5". A repeated name keeps the last value. With both
     * arguments null there is no param key. A JSONException is printed and leaves the object
     * partly filled.
     */
    public final void fillParams(List<HttpParam> params, Object paramsObject) {
        try {
            put("app_type", "user");
            put("sign", "sign");
            put("sys_type", "android");
            put("timestamp", System.currentTimeMillis());
            put("version", YytApplication.versionName);
            if (paramsObject == null) {
                if (params != null) {
                    JSONObject paramJsonObject = new JSONObject();
                    for (HttpParam param : params) {
                        if (param.value instanceof JSONObject || param.value instanceof JSONArray) {
                            paramJsonObject.put(param.getName(), param.value);
                        } else {
                            paramJsonObject.put(param.getName(), param.getValue());
                        }
                    }
                    put("param", paramJsonObject);
                }
            } else {
                put("param", paramsObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RequestParams(HttpParam... params) {
        ArrayList<HttpParam> p = new ArrayList<HttpParam>();
        for (HttpParam param : params) {
            p.add(param);
        }
        fillParams(p, null);
    }

    /**
     * With legacy true, params is put under param unchanged. With false it is cast to
     * List<HttpParam>, so any other type throws ClassCastException.
     */
    public RequestParams(Object params, boolean legacy) {
        if (legacy) {
            fillParams(null, params);
        } else {
            fillParams((List<HttpParam>) params, null);
        }
    }
}
