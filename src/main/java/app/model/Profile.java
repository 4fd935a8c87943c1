package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Profile implements Parcelable {
    public String title;
    public String author;
    public String url;
    public String tagline;
    public String note;
    /**
     * version is never written or read in the parcel, so it is 0 after a round trip.
     */
    public int version, size, level, count;
    public float rating;
    public long timestamp, updatedAt, expires;

    public int describeContents() { return 0; }
    public Profile(){}
    /**
     * This order differs from the declarations and interleaves strings, ints, a float and longs.
     * The Parcel constructor must mirror it exactly.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(url);
        dest.writeInt(size);
        dest.writeFloat(rating);
        dest.writeLong(timestamp);
        dest.writeInt(count);
        dest.writeLong(updatedAt);
        dest.writeString(tagline);
        dest.writeInt(level);
        dest.writeLong(expires);
        dest.writeString(note);
    }

    public Profile(Parcel in) {
        title = in.readString();
        author = in.readString();
        url = in.readString();
        size = in.readInt();
        rating = in.readFloat();
        timestamp = in.readLong();
        count = in.readInt();
        updatedAt = in.readLong();
        tagline = in.readString();
        level = in.readInt();
        expires = in.readLong();
        note = in.readString();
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
