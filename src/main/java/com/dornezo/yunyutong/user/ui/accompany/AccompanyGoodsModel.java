/*
 * Holds one accompany goods item (ids, title, hospital, two sales counts, two prices, an image
 * string and a few labels) and carries it across Android Parcel boundaries. writeToParcel and the
 * Parcel constructor move all twelve fields in one fixed order, and CREATOR rebuilds instances
 * through that constructor. The no-argument constructor plus setters is the other way to fill one.
 * The adapter in this package reads the image, the title, both sales counts and both prices.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.os.Parcel;
import android.os.Parcelable;

public class AccompanyGoodsModel implements Parcelable {


    /**
     * Parcel keeps values as an untyped sequence, so this order must match the constructor's reads
     * exactly. For example, writing hospitalId before hospitalName would make the constructor read
     * an int where a string sits and misread every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.hospitalName);
        dest.writeInt(this.hospitalId);
        dest.writeInt(this.sellCount);
        dest.writeInt(this.displaySellCount);
        dest.writeFloat(this.curPrice);
        dest.writeFloat(this.originalPrice);
        dest.writeString(this.image);
        dest.writeString(this.abbrTitle);
        dest.writeInt(this.canUseCount);
        dest.writeString(this.noteName);
    }

    /**
     * Reads the twelve values back in the same order writeToParcel wrote them; strings written as
     * null come back as null.
     */
    public AccompanyGoodsModel(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.hospitalName = in.readString();
        this.hospitalId = in.readInt();
        this.sellCount = in.readInt();
        this.displaySellCount = in.readInt();
        this.curPrice = in.readFloat();
        this.originalPrice = in.readFloat();
        this.image = in.readString();
        this.abbrTitle = in.readString();
        this.canUseCount = in.readInt();
        this.noteName = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels the class, so
     * it must keep that name.
     */
    public static final Creator<AccompanyGoodsModel> CREATOR = new Creator<AccompanyGoodsModel>() {
        @Override
        public AccompanyGoodsModel createFromParcel(Parcel source) {
            return new AccompanyGoodsModel(source);
        }

        @Override
        public AccompanyGoodsModel[] newArray(int size) {
            return new AccompanyGoodsModel[size];
        }
    };

    /**
     * Zero signals that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these declarations has no effect on the parcel layout; only the sequence in
     * writeToParcel and the Parcel constructor matters.
     */
    private String abbrTitle;
    private int canUseCount;
    private float curPrice;
    private int displaySellCount;
    private String hospitalName;
    private int hospitalId;
    private int id;
    private String image;
    private String noteName;
    private float originalPrice;
    private int sellCount;
    private String title;

    /**
     * Leaves every field at its default (0, 0.0f or null) until setters fill it.
     */
    public AccompanyGoodsModel() {

    }

    public String getAbbrTitle() {
        return abbrTitle;
    }

    public void setAbbrTitle(String abbrTitle) {
        this.abbrTitle = abbrTitle;
    }

    public int getCanUseCount() {
        return canUseCount;
    }

    public void setCanUseCount(int canUseCount) {
        this.canUseCount = canUseCount;
    }

    /**
     * Prices are floats; the adapter rounds them with AppUtils.roundFloat before display.
     */
    public float getCurPrice() {
        return curPrice;
    }

    public void setCurPrice(float curPrice) {
        this.curPrice = curPrice;
    }

    /**
     * The adapter adds this value to sellCount rather than showing either one alone, so both feed
     * the shown sales figure.
     */
    public int getDisplaySellCount() {
        return displaySellCount;
    }

    public void setDisplaySellCount(int displaySellCount) {
        this.displaySellCount = displaySellCount;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(int hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getNoteName() {
        return noteName;
    }

    public void setNoteName(String noteName) {
        this.noteName = noteName;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public int getSellCount() {
        return sellCount;
    }

    public void setSellCount(int sellCount) {
        this.sellCount = sellCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
