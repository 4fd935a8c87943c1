/*
 * Carries one inquiry as shown in the inquiry list and passed between screens. Values are set one
 * by one through the setters or rebuilt from a Parcel. The Parcel constructor and writeToParcel
 * move all fourteen fields in the same fixed order. The CREATOR uses that constructor to rebuild
 * an instance on the receiving side.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.os.Parcel;
import android.os.Parcelable;

public class InquiryModel implements Parcelable {
    public static final String INTENT_INQUIRY_MODEL = "intent_inquiry_model";
    /**
     * In MyInquiryActivity.requestInquiry these fields are filled from the server record, for
     * example userName from doctor_name, userAvatar from doctor_icon, status from answer_status
     * and type from inquiry_type.
     */
    private String id;
    private String userName;
    private String userAvatar;
    private String content;
    private int status;
    private long updateTime;
    private int type;
    private int doctorId;
    private long lastReplyTime;
    private String timeText;
    private String phoneNum;
    private int lastInquiryCount;
    private int bottomShowStatus;
    private long expireTime;

    /**
     * Reads must keep the exact order and types used by writeToParcel. If a field is added to one
     * method but not the other at the same position, every later field reads the wrong bytes.
     */
    public InquiryModel(Parcel in) {
        id = in.readString();
        userName = in.readString();
        userAvatar = in.readString();
        content = in.readString();
        status = in.readInt();
        updateTime = in.readLong();
        type = in.readInt();
        doctorId = in.readInt();
        lastReplyTime = in.readLong();
        timeText = in.readString();
        phoneNum = in.readString();
        lastInquiryCount = in.readInt();
        bottomShowStatus = in.readInt();
        expireTime = in.readLong();
    }

    /**
     * Used by requestInquiry, which fills the instance through setters. Any field never set stays
     * 0 for numbers and null for strings.
     */
    public InquiryModel() {
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads. A null string is written as null and read
     * back as null by readString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(userAvatar);
        dest.writeString(content);
        dest.writeInt(status);
        dest.writeLong(updateTime);
        dest.writeInt(type);
        dest.writeInt(doctorId);
        dest.writeLong(lastReplyTime);
        dest.writeString(timeText);
        dest.writeString(phoneNum);
        dest.writeInt(lastInquiryCount);
        dest.writeInt(bottomShowStatus);
        dest.writeLong(expireTime);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances. It delegates to the Parcel
     * constructor and sizes typed arrays for the framework.
     */
    public static final Creator<InquiryModel> CREATOR = new Creator<InquiryModel>() {
        @Override
        public InquiryModel createFromParcel(Parcel in) {
            return new InquiryModel(in);
        }

        @Override
        public InquiryModel[] newArray(int size) {
            return new InquiryModel[size];
        }
    };

    public int getBottomShowStatus() {
        return bottomShowStatus;
    }

    public void setBottomShowStatus(int bottomShowStatus) {
        this.bottomShowStatus = bottomShowStatus;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public int getLastInquiryCount() {
        return lastInquiryCount;
    }

    public void setLastInquiryCount(int lastInquiryCount) {
        this.lastInquiryCount = lastInquiryCount;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public long getLastReplyTime() {
        return lastReplyTime;
    }

    public void setLastReplyTime(long lastReplyTime) {
        this.lastReplyTime = lastReplyTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }


    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUserName() {
        return userName;
    }



    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
