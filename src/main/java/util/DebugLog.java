/*
 * Writes info-level messages to the platform log under the tag DebugLog.
 */
package util;

import android.util.Log;

/**
 * 一键登录流程的调试日志
 */
public class DebugLog {

    public static void info(String msg) {
        Log.i("DebugLog", msg);
    }
}
