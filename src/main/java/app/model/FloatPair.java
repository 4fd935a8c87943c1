package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Both fields are floats, so swapping the read order would silently exchange min and max
 * instead of failing.
 */
public final class FloatPair implements Parcelable {
    public float min, max;

    public int describeContents() { return 0; }
    public FloatPair() {}
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(min);
        dest.writeFloat(max);
    }

    public FloatPair(Parcel in) {
        min = in.readFloat();
        max = in.readFloat();
    }

    public static final Creator<FloatPair> CREATOR = new Creator<FloatPair>() {
        public FloatPair createFromParcel(Parcel in) {
            return new FloatPair(in);
        }

        public FloatPair[] newArray(int size) {
            return new FloatPair[size];
        }
    };
}
