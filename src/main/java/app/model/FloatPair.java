package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Both fields are floats, so swapping the read order would silently exchange weightX and weightY
 * instead of failing.
 */
public final class FloatPair implements Parcelable {
    public float weightX, weightY;

    public int describeContents() { return 0; }
    public FloatPair() {}
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(weightX);
        dest.writeFloat(weightY);
    }

    public FloatPair(Parcel in) {
        weightX = in.readFloat();
        weightY = in.readFloat();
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
