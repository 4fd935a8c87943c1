package app.city;

import android.util.Pair;

/**
 * 当前城市：首页定位到的城市，或在城市列表中选择的城市。只保存在内存中。
 */
public final class CitySelection {

    private static final CitySelection instance = new CitySelection();

    public String cityName;
    public String cityCode;
    public String provinceCode;
    public String parentCode;
    public String pinyin;

    public static CitySelection getInstance() {
        return instance;
    }

    /**
     * first is the city code, second the city name; either may be null before a city is known.
     */
    public static Pair<String, String> getCurrentCity() {
        return new Pair<String, String>(instance.cityCode, instance.cityName);
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }
}
