/*
 * Each check asks the helper whether the phone's maker or brand equals one of the listed names,
 * ignoring case. A sub-brand name therefore counts as its parent's system.
 */
package rom;

import android.os.Build;

/**
 * 按厂商或品牌判断手机系统
 */
public final class RomUtils {

    public static boolean isHuawei() {
        return is("huawei", "honor");
    }

    public static boolean isLetv() {
        return is("letv", "leeco");
    }

    public static boolean isMeizu() {
        return is("meizu");
    }

    public static boolean isOppo() {
        return is("oppo");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isXiaomi() {
        return is("xiaomi", "redmi");
    }

    /**
     * Returns true at the first name that matches either field. A call with no names returns
     * false.
     */
    private static boolean is(String... names) {
        for (String name : names) {
            if (name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND)) {
                return true;
            }
        }
        return false;
    }
}
