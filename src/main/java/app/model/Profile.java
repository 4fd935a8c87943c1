/*
 * Mutable Parcelable order record whose writeToParcel and Parcel constructor move strings, ints, a
 * float and longs through a Parcel. The parcel order is orderId, orderTitle, doctorName, doctorId,
 * money, expireTime, count, payTime, orderIcon, level, createTime, dietitianId. That is not the
 * declaration order, so a new field must go into both methods at matching positions rather than by
 * following the field list.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Profile implements Parcelable {
    public String orderId;
    public String orderTitle;
    public String doctorName;
    public String orderIcon;
    public String dietitianId;
    /**
     * pkgShowType is never written or read in the parcel, so it is 0 after a round trip.
     */
    public int pkgShowType, doctorId, level, count;
    public float money;
    public long expireTime, payTime, createTime;

    public int describeContents() { return 0; }
    public Profile(){}
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(orderTitle);
        dest.writeString(doctorName);
        dest.writeInt(doctorId);
        dest.writeFloat(money);
        dest.writeLong(expireTime);
        dest.writeInt(count);
        dest.writeLong(payTime);
        dest.writeString(orderIcon);
        dest.writeInt(level);
        dest.writeLong(createTime);
        dest.writeString(dietitianId);
    }

    /**
     * Reads must mirror the write sequence type for type; reading count before expireTime, for
     * example, would misalign every later value.
     */
    public Profile(Parcel in) {
        orderId = in.readString();
        orderTitle = in.readString();
        doctorName = in.readString();
        doctorId = in.readInt();
        money = in.readFloat();
        expireTime = in.readLong();
        count = in.readInt();
        payTime = in.readLong();
        orderIcon = in.readString();
        level = in.readInt();
        createTime = in.readLong();
        dietitianId = in.readString();
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
