/*
 * Mutable Parcelable record that parcels six of its fields in the order id, scale, label, minLen,
 * maxLen, speed, which differs from the declaration order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class SampleRecord implements Parcelable {
    public String label;
    public float scale;
    public float speed;
    public int id, minLen, maxLen;
    public String orderDetailId;
    /**
     * orderDetailId, payItem, amount, payChannel, money and unitPrice are not written to the
     * parcel, so a copy rebuilt from it holds null or 0 for each of them.
     */
    public int payItem, amount, payChannel;
    public float money, unitPrice;

    public int describeContents() { return 0; }
    public SampleRecord(){}
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeFloat(scale);
        dest.writeString(label);
        dest.writeInt(minLen);
        dest.writeInt(maxLen);
        dest.writeFloat(speed);
    }

    public SampleRecord(Parcel in) {
        id = in.readInt();
        scale = in.readFloat();
        label = in.readString();
        minLen = in.readInt();
        maxLen = in.readInt();
        speed = in.readFloat();
    }

    public static final Creator<SampleRecord> CREATOR = new Creator<SampleRecord>() {
        public SampleRecord createFromParcel(Parcel in) {
            return new SampleRecord(in);
        }

        public SampleRecord[] newArray(int size) {
            return new SampleRecord[size];
        }
    };
}
