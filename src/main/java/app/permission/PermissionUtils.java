package app.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * 运行时权限申请
 */
public final class PermissionUtils {

    /**
     * True when the user denied the permission before without choosing "don't ask again".
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult under requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
