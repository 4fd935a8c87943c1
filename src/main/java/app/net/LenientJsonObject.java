/*
 * Lets ResponseCallback parse server replies that carry text in front of the JSON.
 */
package app.net;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 比标准JSONObject多一点容错：解析前跳过开头不是{或[的字符。
 */
public final class LenientJsonObject extends JSONObject {
    public LenientJsonObject(String s) throws JSONException {
        super(skipPrefix(s));
    }

    /**
     * 去掉后台返回的字符串中第一个{或[之前的字符
     *
     * @param s 后台返回的字符串
     * @return 返回处理后的字符串
     */
    private static String skipPrefix(String s) {
        // Null or empty input is returned unchanged. For abc{"a":1} the loop stops at index 3 and
        // leaves {"a":1}. Text starting at [ still fails in JSONObject, and text with neither
        // character is cut to nothing.
        if (!TextUtils.isEmpty(s)) {
            int index = 0;
            while (index < s.length() &&
                    s.charAt(index) != '{' &&
                    s.charAt(index) != '[') {
                ++index;
            }
            if (index > 0) {
                s = s.substring(index);
            }
        }
        return s;
    }
}
