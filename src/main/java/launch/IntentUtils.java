package launch;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 打开其他应用（厂商的手机管家等）的页面
 */
public final class IntentUtils {

    /**
     * Throws ActivityNotFoundException when the page does not exist, so callers can try another.
     */
    public static void openComponent(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the app's launcher page; throws ActivityNotFoundException when it is not installed.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new ActivityNotFoundException(packageName);
        }
        context.startActivity(intent);
    }

    /**
     * OPPO 的自启动管理在手机管家里，新旧系统包名不同；都没有时什么也不做。
     */
    public static void openOppoStartupManager(Context context) {
        for (String packageName : new String[]{"com.coloros.safecenter", "com.oppo.safe"}) {
            try {
                openApp(context, packageName);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
