package com.dornezo.yunyutong.user.ui.search;

/**
 * A city of the city picker; pinyin sorts it under its letter.
 */
public class CityModel {
    private String name;
    private String code;
    private String parentCode;
    private String pinyin;
    private boolean hasDivider = true;

    public String getName() { return name; }
    public String getCode() { return code; }
    public String getParentCode() { return parentCode; }
    public String getPinyin() { return pinyin; }
    public void setName(String name) { this.name = name; }
    public void setCode(String code) { this.code = code; }
    public void setParentCode(String parentCode) { this.parentCode = parentCode; }
    public void setPinyin(String pinyin) { this.pinyin = pinyin; }
    public void setHasDivider(boolean hasDivider) { this.hasDivider = hasDivider; }
}
