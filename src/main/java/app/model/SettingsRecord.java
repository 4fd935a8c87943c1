package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable settings model. The write and read sequences below must stay in the same order.
 * enabled and hidden travel as single bytes, and any nonzero byte reads as true.
 */
public final class SettingsRecord implements Parcelable {
    public String name;
    public boolean enabled;
    public boolean hidden;
    public int columns;
    public int rows;
    public int spacing;
    public String label;
    public String hint;
    public String tip;
    public int order;
    public float ratio;

    public int describeContents() { return 0; }
    public SettingsRecord(){}
    /**
     * Order is name, two flags, three ints, three strings, order, then ratio.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(hidden ? (byte) 1 : (byte) 0);
        dest.writeInt(columns);
        dest.writeInt(rows);
        dest.writeInt(spacing);
        dest.writeString(label);
        dest.writeString(hint);
        dest.writeString(tip);
        dest.writeInt(order);
        dest.writeFloat(ratio);
    }

    public SettingsRecord(Parcel in) {
        name = in.readString();
        enabled = in.readByte() != 0;
        hidden = in.readByte() != 0;
        columns = in.readInt();
        rows = in.readInt();
        spacing = in.readInt();
        label = in.readString();
        hint = in.readString();
        tip = in.readString();
        order = in.readInt();
        ratio = in.readFloat();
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
