package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReminderInfo implements Parcelable {
    public String appVersion, updateDesc;
    public int size;
    public long updateTime;

    public int describeContents() { return 0; }
    public ReminderInfo(){}
    /**
     * Write order is appVersion, size, updateTime, updateDesc, which differs from the declaration order. The
     * Parcel constructor must follow this sequence, not the field list.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appVersion);
        dest.writeInt(size);
        dest.writeLong(updateTime);
        dest.writeString(updateDesc);
    }

    public ReminderInfo(Parcel in) {
        appVersion = in.readString();
        size = in.readInt();
        updateTime = in.readLong();
        updateDesc = in.readString();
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
