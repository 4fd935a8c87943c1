// Stand-in for ZlwAudioRecorder's Logger: android.util.Log with String.format messages; info only when debug.
package com.zlw.main.recorderlib.utils;

import android.util.Log;

public class Logger {
    public static boolean debug;

    public static void i(String tag, String format, Object... args) {
        if (debug) {
            Log.i(tag, format(format, args));
        }
    }

    public static void e(Throwable e, String tag, String format, Object... args) {
        Log.e(tag, format(format, args), e);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
