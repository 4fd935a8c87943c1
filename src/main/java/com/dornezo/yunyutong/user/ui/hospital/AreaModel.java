/*
 * Holds an area's code, full name and parent code. parentCode can be set but has no getter here,
 * while code and fullName are read back.
 */
package com.dornezo.yunyutong.user.ui.hospital;

/**
 * An area (district) of the hospital filter.
 */
public class AreaModel {
    private String code;
    private String fullName;
    private String parentCode;

    public String getCode() { return code; }
    public String getFullName() { return fullName; }
    public void setCode(String code) { this.code = code; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public void setParentCode(String parentCode) { this.parentCode = parentCode; }
}
