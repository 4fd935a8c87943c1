/*
 * Describes one article listing and carries it between components as a Parcelable. It covers id,
 * category, text, contact, images, read count and flags. buildViewLabel turns readCount and
 * timeText into one display line. Writing and reading must follow the same field order. The
 * category travels as its enum ordinal, with -1 standing for null.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import util.TextBuilder;

import java.util.List;

public final class Listing implements Parcelable {
    /**
     * With the no-arg constructor, id, title, description and contactPhone start out non-null and
     * category starts as HEALTH. A parcel can still bring back null for any of these.
     */
    public String id = "";
    public Category category = Category.HEALTH;
    public String title = "";
    public String description = "";
    public String contactPhone = "";
    public String coverUrl;
    public String timeText;
    public List<String> imageUrls;
    public int readCount;
    public boolean hotArticle;
    public boolean onTop;
    public long updatedAt;

    public Listing() {}

    public final String buildViewLabel() {
        // Counts above 9999 are shown in units of 10,000 with one decimal, so 12345 becomes
        // "1.2万人浏览". The format uses the default locale. Smaller counts are shown as-is, with the
        // two-space separator and the timeText after them.
        return TextBuilder.newStringBuilder((this.readCount > 9999
                ? String.format("%.1f万人浏览", this.readCount / 10000f)
                : TextBuilder.appendAndBuild(new StringBuilder(), readCount, "人浏览")), "  ").append(this.timeText).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.contactPhone);
        // Each boolean takes one byte, and the reader treats any nonzero byte as true.
        dest.writeByte(this.hotArticle ? (byte) 1 : (byte) 0);
        dest.writeByte(this.onTop ? (byte) 1 : (byte) 0);
        dest.writeInt(this.readCount);
        dest.writeLong(this.updatedAt);
        dest.writeStringList(this.imageUrls);
        dest.writeString(this.timeText);
        dest.writeString(this.coverUrl);
    }

    public Listing(Parcel in) {
        this.id = in.readString();
        int tmpCategory = in.readInt();
        // Reordering the Category constants changes which category a written ordinal maps to. An
        // ordinal past the last constant throws ArrayIndexOutOfBoundsException.
        this.category = tmpCategory == -1 ? null : Category.values()[tmpCategory];
        this.title = in.readString();
        this.description = in.readString();
        this.contactPhone = in.readString();
        this.hotArticle = in.readByte() != 0;
        this.onTop = in.readByte() != 0;
        this.readCount = in.readInt();
        this.updatedAt = in.readLong();
        // Rebuilds imageUrls as a new list with the written strings in the same order.
        this.imageUrls = in.createStringArrayList();
        this.timeText = in.readString();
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
