package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import util.TextBuilder;

import java.util.List;

public final class Listing implements Parcelable {
    public String title = "";
    public Category category = Category.HEALTH;
    public String location = "";
    public String contactName = "";
    public String contactPhone = "";
    public String coverUrl;
    public String summary;
    public List<String> tags;
    public int viewCount;
    public boolean featured;
    public boolean urgent;
    public long updatedAt;

    public Listing() {}

    public final String buildViewLabel() {
        // Counts above 9999 are shown in units of 10,000 with one decimal, so 12345 becomes
        // "1.2万人浏览". The format uses the default locale. Smaller counts are shown as-is, with the
        // two-space separator and the summary after them.
        return TextBuilder.newStringBuilder((this.viewCount > 9999
                ? String.format("%.1f万人浏览", this.viewCount / 10000f)
                : TextBuilder.appendAndBuild(new StringBuilder(), viewCount, "人浏览")), "  ").append(this.summary).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // The category travels as its ordinal, with -1 for null. Reordering or inserting Category
        // constants changes how already-written parcels decode. Keep this field sequence identical
        // to the Parcel constructor.
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeString(this.location);
        dest.writeString(this.contactName);
        dest.writeString(this.contactPhone);
        dest.writeByte(this.featured ? (byte) 1 : (byte) 0);
        dest.writeByte(this.urgent ? (byte) 1 : (byte) 0);
        dest.writeInt(this.viewCount);
        dest.writeLong(this.updatedAt);
        dest.writeStringList(this.tags);
        dest.writeString(this.summary);
        dest.writeString(this.coverUrl);
    }

    public Listing(Parcel in) {
        this.title = in.readString();
        int tmpCategory = in.readInt();
        // -1 maps back to null, so a parcelled listing may have no category even though the
        // default is HEALTH.
        this.category = tmpCategory == -1 ? null : Category.values()[tmpCategory];
        this.location = in.readString();
        this.contactName = in.readString();
        this.contactPhone = in.readString();
        this.featured = in.readByte() != 0;
        this.urgent = in.readByte() != 0;
        this.viewCount = in.readInt();
        this.updatedAt = in.readLong();
        this.tags = in.createStringArrayList();
        this.summary = in.readString();
        this.coverUrl = in.readString();
    }

    public enum Category {
        HEALTH, EDUCATION,
    }

    public static final Creator<Listing> CREATOR = new Creator() {
        @Override
        public Listing createFromParcel(Parcel source) {
            return new Listing(source);
        }

        @Override
        public Listing[] newArray(int size) {
            return new Listing[size];
        }
    };
}
