package device;

import android.os.Build;

/**
 * 手机品牌判断
 */
public class DeviceBrandUtils {

    /**
     * Whether the phone's brand or maker is the given name, ignoring case (e.g. "OPPO").
     */
    public static boolean isBrand(String brand) {
        return brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
