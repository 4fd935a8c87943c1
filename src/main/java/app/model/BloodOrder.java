/*
 * Carries one blood sugar meter or test paper order across Android components as a Parcelable.
 * writeToParcel writes the strings, the status ints, the money floats, the pay method and the
 * three timestamps in declaration order. The Parcel constructor reads them back in that same
 * order, reached through CREATOR.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A blood sugar meter / test paper order. name, mobile and address are the receiver's; the meter
 * is paid as a deposit. payMethod 0 is WeChat, otherwise Alipay.
 */
public final class BloodOrder implements Parcelable {
    public String id, orderNo, orderTitle;
    public int orderStatus, buttonShowStatus;
    public String name, mobile, address, bloodSugarMeterTitle, bloodSugarMeterImage;
    public float depositMoney;
    public String testPaperTitle, testPaperImage;
    public float testPaperMoney, totalMoney;
    public int payMethod;
    /**
     * The three timestamps are longs passed through unchanged; this class does not fix their unit.
     */
    public long createTime, updateTime, payTime;
    public String expressNo;

    public BloodOrder() {}

    public int describeContents() { return 0; }

    /**
     * Types and order must match the Parcel constructor field for field. writeString accepts null
     * and readString returns it, so unset strings come back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(orderNo);
        dest.writeString(orderTitle);
        dest.writeInt(orderStatus);
        dest.writeInt(buttonShowStatus);
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(address);
        dest.writeString(bloodSugarMeterTitle);
        dest.writeString(bloodSugarMeterImage);
        dest.writeFloat(depositMoney);
        dest.writeString(testPaperTitle);
        dest.writeString(testPaperImage);
        dest.writeFloat(testPaperMoney);
        dest.writeFloat(totalMoney);
        dest.writeInt(payMethod);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeLong(payTime);
        dest.writeString(expressNo);
    }

    /**
     * Mirrors writeToParcel: strings through readString, the two statuses and payMethod through
     * readInt, the three amounts through readFloat and the three times through readLong.
     */
    public BloodOrder(Parcel in) {
        id = in.readString();
        orderNo = in.readString();
        orderTitle = in.readString();
        orderStatus = in.readInt();
        buttonShowStatus = in.readInt();
        name = in.readString();
        mobile = in.readString();
        address = in.readString();
        bloodSugarMeterTitle = in.readString();
        bloodSugarMeterImage = in.readString();
        depositMoney = in.readFloat();
        testPaperTitle = in.readString();
        testPaperImage = in.readString();
        testPaperMoney = in.readFloat();
        totalMoney = in.readFloat();
        payMethod = in.readInt();
        createTime = in.readLong();
        updateTime = in.readLong();
        payTime = in.readLong();
        expressNo = in.readString();
    }

    /**
     * Parcel uses this static CREATOR to rebuild a BloodOrder; newArray returns an array of nulls.
     */
    public static final Creator<BloodOrder> CREATOR = new Creator<BloodOrder>() {
        public BloodOrder createFromParcel(Parcel in) {
            return new BloodOrder(in);
        }

        public BloodOrder[] newArray(int size) {
            return new BloodOrder[size];
        }
    };
}
