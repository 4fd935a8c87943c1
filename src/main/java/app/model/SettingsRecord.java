package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable blood-sugar package purchase. The write and read sequences below must stay in the same order.
 * buyMeter and buyTestPaper travel as single bytes, and any nonzero byte reads as true.
 */
public final class SettingsRecord implements Parcelable {
    public String pkgTitle;
    public boolean buyMeter;
    public boolean buyTestPaper;
    public int doctorId;
    public int rows;
    public int pkgId;
    public String receiveAddress;
    public String receiveMobile;
    public String receiveName;
    public int receiveType;
    public float totalPrice;

    public int describeContents() { return 0; }
    public SettingsRecord(){}
    /**
     * Order is pkgTitle, two flags, three ints, three strings, receiveType, then totalPrice.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgTitle);
        dest.writeByte(buyMeter ? (byte) 1 : (byte) 0);
        dest.writeByte(buyTestPaper ? (byte) 1 : (byte) 0);
        dest.writeInt(doctorId);
        dest.writeInt(rows);
        dest.writeInt(pkgId);
        dest.writeString(receiveAddress);
        dest.writeString(receiveMobile);
        dest.writeString(receiveName);
        dest.writeInt(receiveType);
        dest.writeFloat(totalPrice);
    }

    public SettingsRecord(Parcel in) {
        pkgTitle = in.readString();
        buyMeter = in.readByte() != 0;
        buyTestPaper = in.readByte() != 0;
        doctorId = in.readInt();
        rows = in.readInt();
        pkgId = in.readInt();
        receiveAddress = in.readString();
        receiveMobile = in.readString();
        receiveName = in.readString();
        receiveType = in.readInt();
        totalPrice = in.readFloat();
    }

    public static final Creator<SettingsRecord> CREATOR = new Creator<SettingsRecord>() {
        public SettingsRecord createFromParcel(Parcel in) {
            return new SettingsRecord(in);
        }

        public SettingsRecord[] newArray(int size) {
            return new SettingsRecord[size];
        }
    };
}
