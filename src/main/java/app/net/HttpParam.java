/*
 * Holds one name/value pair used as a header, query or JSON parameter. Object arrays and
 * Collections become a JSONArray at construction, and both getters return text through
 * String.valueOf, so a null field reads as null.
 */
package app.net;

import java.util.Collection;

import org.json.JSONArray;

/**
 * http请求参数信息
 */
public final class HttpParam {
    public String name;

    public Object value;

    // 构造参数对象信息
    public HttpParam(String name, Object value) {
        super();
        this.name = name;
        this.value = value;
        // Only Object[] is converted, so an int[] is stored unchanged. For example, an array of 1
        // and 2 makes getValue return [1,2].
        if (value instanceof Object[]) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < ((Object[]) value).length; i++) {
                arr.put(((Object[]) value)[i]);
            }
            this.value = arr;
        } else if (value instanceof Collection<?>) {
            JSONArray arr = new JSONArray();
            for (Object o : (Collection<?>) value) {
                arr.put(o);
            }
            this.value = arr;
        }
    }

    public final String getName() {
        return String.valueOf(name);
    }

    public final String getValue() {
        return String.valueOf(value);
    }
}
