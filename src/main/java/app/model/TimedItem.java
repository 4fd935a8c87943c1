/*
 * Mutable Parcelable item whose seven instance fields travel through a Parcel in declaration order
 * and are read back in that same order by the Parcel constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class TimedItem implements Parcelable {
    public int id;
    /**
     * index and ratio start at -1, and the parcel keeps that value through a round trip when
     * nothing else has been assigned.
     */
    public int index = -1;
    public long timestamp;
    public float ratio = -1;
    public int sort;
    public String title, body;

    public int describeContents() { return 0; }
    public TimedItem(){}
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(index);
        dest.writeLong(timestamp);
        dest.writeFloat(ratio);
        dest.writeInt(sort);
        dest.writeString(title);
        dest.writeString(body);
    }

    public TimedItem(Parcel in) {
        id = in.readInt();
        index = in.readInt();
        timestamp = in.readLong();
        ratio = in.readFloat();
        sort = in.readInt();
        title = in.readString();
        body = in.readString();
    }

    public static final Creator<TimedItem> CREATOR = new Creator<TimedItem>() {
        public TimedItem createFromParcel(Parcel in) {
            return new TimedItem(in);
        }

        public TimedItem[] newArray(int size) {
            return new TimedItem[size];
        }
    };
    /**
     * Static and shared by every instance, this array of eight labels is not part of the parcel.
     */
    public static String[] mealLabels = new String[]{"空腹", "早餐后2h", "午餐后2h", "晚餐后2h", "午餐前半小时", "晚餐前半小时", "睡前", "凌晨"};
}
