/*
 * Holds one doctor's listing data: department, hospital, numeric id, image, name, score, skills, a
 * label, and three flags for whether telephone, text and video inquiry are offered. Every field is
 * public and also has a plain getter and setter with no checks, so reads and writes through either
 * path see the same value; unset fields keep Java defaults (null, 0, 0f, false).
 */
package com.dornezo.yunyutong.user.ui.host;

public class DoctorModel {
    public String dept;
    public String hospital;
    public int id;
    public String image;
    public String name;
    public float score;
    public String skills;
    public String label;
    /**
     * The flag fields share their names with the is-methods below; Java keeps fields and methods
     * in separate namespaces, so both compile, and the setters drop the is prefix.
     */
    public boolean isTelInquiry;
    public boolean isTextInquiry;
    public boolean isVideoInquiry;

    public void setTelInquiry(boolean telInquiry) {
        isTelInquiry = telInquiry;
    }
    public void setTextInquiry(boolean textInquiry) {
        isTextInquiry = textInquiry;
    }
    public void setVideoInquiry(boolean videoInquiry) {
        isVideoInquiry = videoInquiry;
    }
    public boolean isTelInquiry() {
        return isTelInquiry;
    }
    public boolean isVideoInquiry() {
        return isVideoInquiry;
    }
    public boolean isTextInquiry() {
        return isTextInquiry;
    }
    public void setDept(String dept) {
        this.dept = dept;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setHospital(String hospital) {
        this.hospital = hospital;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setScore(float score) {
        this.score = score;
    }
    public void setSkills(String skills) {
        this.skills = skills;
    }
    public String getDept() {
        return dept;
    }
    public String getLabel() {
        return label;
    }
    public String getHospital() {
        return hospital;
    }
    public int getId() {
        return id;
    }
    public String getImage() {
        return image;
    }
    public String getName() {
        return name;
    }
    public float getScore() {
        return score;
    }
    public String getSkills() {
        return skills;
    }
}
