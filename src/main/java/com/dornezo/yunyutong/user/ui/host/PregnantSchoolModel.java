package com.dornezo.yunyutong.user.ui.host;

/**
 * A pregnancy school banner of the user's hospital; hospitalId -1 means none.
 */
public class PregnantSchoolModel {
    private int hospitalId;
    private String image;
    private String url;

    public int getHospitalId() { return hospitalId; }
    public String getImage() { return image; }
    public String getUrl() { return url; }
    public void setHospitalId(int hospitalId) { this.hospitalId = hospitalId; }
    public void setImage(String image) { this.image = image; }
    public void setUrl(String url) { this.url = url; }
}
