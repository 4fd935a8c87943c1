/*
 * Pairs a name and a value with a checked flag and carries all three between components as a
 * Parcelable. They are written as name, value, then checked as one byte, and read back in that
 * same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class NameValue implements Parcelable {

    /**
     * With the no-arg constructor, name and value start as empty strings. The two-argument
     * constructor stores whatever it is given, null included.
     */
    public boolean checked = false;
    public String name = "";
    public String value = "";

    public NameValue() {}

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    public NameValue(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
        // Any nonzero byte reads back as checked.
        this.checked = in.readByte() != 0;
    }

    public static final Creator<NameValue> CREATOR = new Creator() {
        @Override
        public NameValue createFromParcel(Parcel source) {
            return new NameValue(source);
        }

        @Override
        public NameValue[] newArray(int size) {
            return new NameValue[size];
        }
    };
}
