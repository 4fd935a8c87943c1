/*
 * Parses a JSON array string into an ArrayList of the given element class.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * JSON 数组转对象列表
 */
public class GsonUtils {

    public static <T> ArrayList<T> fromJsonList(String json, Class<T> clazz) {
        // The runtime type ArrayList<clazz> makes Gson build clazz objects for the elements.
        return new Gson().fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
    }
}
