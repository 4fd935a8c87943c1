package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReminderInfo implements Parcelable {
    public String name, path;
    public int size;
    public long timestamp;

    public int describeContents() { return 0; }
    public ReminderInfo(){}
    /**
     * Write order is name, size, timestamp, path, which differs from the declaration order. The
     * Parcel constructor must follow this sequence, not the field list.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeLong(timestamp);
        dest.writeString(path);
    }

    public ReminderInfo(Parcel in) {
        name = in.readString();
        size = in.readInt();
        timestamp = in.readLong();
        path = in.readString();
    }

    public static final Creator<ReminderInfo> CREATOR = new Creator<ReminderInfo>() {
        public ReminderInfo createFromParcel(Parcel in) {
            return new ReminderInfo(in);
        }

        public ReminderInfo[] newArray(int size) {
            return new ReminderInfo[size];
        }
    };
}
