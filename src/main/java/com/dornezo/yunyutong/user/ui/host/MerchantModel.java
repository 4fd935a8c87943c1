/*
 * Carries a merchant's details and moves them between screens as a Parcelable. writeToParcel
 * writes the twelve fields in a fixed order, and the Parcel constructor reads them back in exactly
 * that order. CREATOR lets Android rebuild the object through that constructor. Adding, removing
 * or reordering a field means changing both methods the same way. Otherwise every field after the
 * change is read into the wrong place.
 */
package com.dornezo.yunyutong.user.ui.host;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

/**
 * A merchant, passed between screens as a Parcelable extra under INTENT_MERCHANT_MODEL. A score
 * of -1 means not rated yet.
 */
public class MerchantModel implements Parcelable {
    public static final String INTENT_MERCHANT_MODEL = "intent_merchant_model";

    private int id;
    private String name;
    private String address;
    private String tel;
    private String detail;
    private boolean brand;
    private float score;
    private long distance;
    private double latitude;
    private double longitude;
    private List<String> images;
    private List<String> features;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getTel() { return tel; }
    public String getDetail() { return detail; }
    public boolean isBrand() { return brand; }
    public float getScore() { return score; }
    public long getDistance() { return distance; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public List<String> getImages() { return images; }
    public List<String> getFeatures() { return features; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setAddress(String address) { this.address = address; }
    public void setTel(String tel) { this.tel = tel; }
    public void setDetail(String detail) { this.detail = detail; }
    public void setBrand(boolean brand) { this.brand = brand; }
    public void setScore(float score) { this.score = score; }
    public void setDistance(long distance) { this.distance = distance; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setImages(List<String> images) { this.images = images; }
    public void setFeatures(List<String> features) { this.features = features; }

    public MerchantModel() {}

    public MerchantModel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        address = in.readString();
        tel = in.readString();
        detail = in.readString();
        // brand travels as one byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        brand = in.readByte() != 0;
        score = in.readFloat();
        distance = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // A list written as null by writeStringList comes back as null from createStringArrayList,
        // so readers of images and features must allow null.
        images = in.createStringArrayList();
        features = in.createStringArrayList();
    }

    /**
     * 0 because no file descriptors are written.
     */
    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(tel);
        dest.writeString(detail);
        dest.writeByte(brand ? (byte) 1 : (byte) 0);
        dest.writeFloat(score);
        dest.writeLong(distance);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeStringList(images);
        dest.writeStringList(features);
    }

    public static final Creator<MerchantModel> CREATOR = new Creator<MerchantModel>() {
        public MerchantModel createFromParcel(Parcel in) {
            return new MerchantModel(in);
        }

        // The array comes back filled with nulls; Android uses it to hold rebuilt objects.
        public MerchantModel[] newArray(int size) {
            return new MerchantModel[size];
        }
    };
}
