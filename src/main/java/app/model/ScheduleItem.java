/*
 * Mutable Parcelable schedule entry, built either empty or from a key and a name, and filled
 * through public fields and a few setters. writeToParcel and the Parcel constructor move values in
 * field declaration order. checked and showAutoScore are left out of that sequence, so a rebuilt
 * copy holds false for both. Two setters normalise input as they store it: setCode strips spaces
 * and setPriority clamps negatives.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ScheduleItem implements Parcelable {
    public String title, name, reportId, subtitle;
    public String key;
    public int priority;

    public String hospitalName;
    public String linkUrl;
    public String code;
    public long startTime;
    public long endTime;
    public long updateTime;
    public int level;

    public String note;
    public String remark;

    public boolean flagged;
    public long dueTime;

    /**
     * rank, xPos, yPos and zPos start at -1, and the parcel carries them unchanged, so an object
     * never given these values keeps -1 through a round trip.
     */
    public int rank = -1;
    public long deadline;
    public int interpretStatus;
    public long interpretTime;
    public int score;
    public int total;

    public int xPos = -1;
    public int yPos = -1;
    public int zPos = -1;

    public String tag;

    public boolean enabled = false;

    public int sortOrder;
    public boolean checked = false;
    public boolean showAutoScore;

    /**
     * Removes every space character, so "AB 12 3" becomes "AB123". The regex matches only the
     * plain space, so tabs stay, and a null argument throws NullPointerException.
     */
    public void setCode(String code) {
        this.code = code.replaceAll(" ", "");
    }

    public ScheduleItem(String key, String name) {
        this.key = key;this.name = name;
    }
    /**
     * Assigns first, then clamps anything below zero: setPriority(-5) stores 0, while
     * setPriority(3) stores 3. Writing the public field directly skips this clamp.
     */
    public void setPriority(int priority) { this.priority = priority; if (priority < 0) this.priority = 0; }
    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(reportId);
        dest.writeString(subtitle);
        dest.writeString(key);
        dest.writeInt(priority);
        dest.writeString(hospitalName);
        dest.writeString(linkUrl);
        dest.writeString(code);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(updateTime);
        dest.writeInt(level);
        dest.writeString(note);
        dest.writeString(remark);
        dest.writeByte(flagged ? (byte) 1 : (byte) 0);
        dest.writeLong(dueTime);
        dest.writeInt(rank);
        dest.writeLong(deadline);
        dest.writeInt(interpretStatus);
        dest.writeLong(interpretTime);
        dest.writeInt(score);
        dest.writeInt(total);
        dest.writeInt(xPos);
        dest.writeInt(yPos);
        dest.writeInt(zPos);
        dest.writeString(tag);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sortOrder);
    }

    public String getName(){return name;}
    public String getCode(){return code;}
    /**
     * Returns hospitalName; there is no separate field behind this getter.
     */
    public String getIconUrl(){return hospitalName;}
    public int getSortOrder(){return sortOrder;}
    public void setShowAutoScore(boolean showAutoScore){this.showAutoScore = showAutoScore;}

    public ScheduleItem(){ }

    /**
     * Reads in exactly the write order above; a Parcel keeps no field names, so one misplaced read
     * shifts every later value into the wrong field.
     */
    public ScheduleItem(Parcel in) {
        title = in.readString();
        name = in.readString();
        reportId = in.readString();
        subtitle = in.readString();
        key = in.readString();
        priority = in.readInt();
        hospitalName = in.readString();
        linkUrl = in.readString();
        code = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        updateTime = in.readLong();
        level = in.readInt();
        note = in.readString();
        remark = in.readString();
        flagged = in.readByte() != 0;
        dueTime = in.readLong();
        rank = in.readInt();
        deadline = in.readLong();
        interpretStatus = in.readInt();
        interpretTime = in.readLong();
        score = in.readInt();
        total = in.readInt();
        xPos = in.readInt();
        yPos = in.readInt();
        zPos = in.readInt();
        tag = in.readString();
        enabled = in.readByte() != 0;
        this.sortOrder = in.readInt();
    }

    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
