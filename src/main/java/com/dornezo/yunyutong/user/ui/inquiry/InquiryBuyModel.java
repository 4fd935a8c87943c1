/*
 * Holds the data of an inquiry purchase: text, image list, doctor id, consult type and phone. It
 * can be passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because a Parcel is read back by position.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class InquiryBuyModel implements Parcelable {
    private String content;
    private List<String> listImage;
    private int doctorId;
    private int inquiryType;
    private String phone;

    /**
     * This empty constructor lets callers fill the fields through setters before parcelling.
     */
    public InquiryBuyModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written as content, image list, doctor id, type, then phone. The Parcel
        // constructor reads them in exactly this order, so a new field must be added at the same
        // place in both.
        dest.writeString(this.content);
        dest.writeStringList(this.listImage);
        dest.writeInt(this.doctorId);
        dest.writeInt(this.inquiryType);
        dest.writeString(this.phone);
    }

    public InquiryBuyModel(Parcel in) {
        this.content = in.readString();
        // writeStringList stores a null list as null, and createStringArrayList returns null for
        // it, so a null image list survives the round trip.
        this.listImage = in.createStringArrayList();
        this.doctorId = in.readInt();
        this.inquiryType = in.readInt();
        this.phone = in.readString();
    }

    /**
     * Android looks up this public static final CREATOR field by name to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<InquiryBuyModel> CREATOR = new Parcelable.Creator<InquiryBuyModel>() {
        @Override
        public InquiryBuyModel createFromParcel(Parcel source) {
            return new InquiryBuyModel(source);
        }

        @Override
        public InquiryBuyModel[] newArray(int size) {
            return new InquiryBuyModel[size];
        }
    };

    public String getContent() {
        return content;
    }

    public int getDoctorId() {
        return doctorId;
    }

    public int getInquiryType() {
        return inquiryType;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up in this model.
     */
    public List<String> getListImage() {
        return listImage;
    }

    public String getPhone() {
        return phone;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    public void setInquiryType(int inquiryType) {
        this.inquiryType = inquiryType;
    }

    public void setListImage(List<String> listImage) {
        this.listImage = listImage;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
