package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences，按键读写；Application 启动时 init
 */
public class Prefs {
    public static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or null when the key was never written.
     */
    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
