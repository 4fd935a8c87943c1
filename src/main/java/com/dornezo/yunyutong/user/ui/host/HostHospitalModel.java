package com.dornezo.yunyutong.user.ui.host;

/**
 * The user's hospital shown on the home page.
 */
public class HostHospitalModel {
    private int id;
    private String name;
    private String logo;

    public String getName() { return name; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setLogo(String logo) { this.logo = logo; }
}
