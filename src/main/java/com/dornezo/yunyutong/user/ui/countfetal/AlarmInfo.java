/*
 * Carries one reminder between screens and storage as a plain bean that is also a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: id, hour,
 * min, message, then the seven weekday flags from Monday to Sunday.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fetal movement counting reminder: time, message and the weekdays it repeats on. Stored in
 * the alarm table and passed as a Parcelable extra under INTENT_ALARM_INFO.
 */
public class AlarmInfo implements Parcelable {
    public static final String INTENT_ALARM_INFO = "intent_alarm_info";

    private int id;
    private int hour;
    private int min;
    private String message;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    public int getId() { return id; }
    public int getHour() { return hour; }
    public int getMin() { return min; }
    public String getMessage() { return message; }
    public boolean isMonday() { return monday; }
    public boolean isTuesday() { return tuesday; }
    public boolean isWednesday() { return wednesday; }
    public boolean isThursday() { return thursday; }
    public boolean isFriday() { return friday; }
    public boolean isSaturday() { return saturday; }
    public boolean isSunday() { return sunday; }
    public void setId(int id) { this.id = id; }
    public void setHour(int hour) { this.hour = hour; }
    public void setMin(int min) { this.min = min; }
    public void setMessage(String message) { this.message = message; }
    public void setMonday(boolean monday) { this.monday = monday; }
    public void setTuesday(boolean tuesday) { this.tuesday = tuesday; }
    public void setWednesday(boolean wednesday) { this.wednesday = wednesday; }
    public void setThursday(boolean thursday) { this.thursday = thursday; }
    public void setFriday(boolean friday) { this.friday = friday; }
    public void setSaturday(boolean saturday) { this.saturday = saturday; }
    public void setSunday(boolean sunday) { this.sunday = sunday; }

    public AlarmInfo() {}

    /**
     * Reads in exactly the order writeToParcel writes, so a new field has to go into both methods
     * at the same position.
     */
    public AlarmInfo(Parcel in) {
        id = in.readInt();
        hour = in.readInt();
        min = in.readInt();
        // A null message written by writeString is read back as null.
        message = in.readString();
        // A nonzero byte is true; writeToParcel writes only 1 or 0.
        monday = in.readByte() != 0;
        tuesday = in.readByte() != 0;
        wednesday = in.readByte() != 0;
        thursday = in.readByte() != 0;
        friday = in.readByte() != 0;
        saturday = in.readByte() != 0;
        sunday = in.readByte() != 0;
    }

    /**
     * No file descriptors are carried, so 0.
     */
    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(hour);
        dest.writeInt(min);
        dest.writeString(message);
        // Booleans go out as one byte each, 1 for true and 0 for false, because
        // Parcel.writeBoolean exists only from API 29.
        dest.writeByte(monday ? (byte) 1 : (byte) 0);
        dest.writeByte(tuesday ? (byte) 1 : (byte) 0);
        dest.writeByte(wednesday ? (byte) 1 : (byte) 0);
        dest.writeByte(thursday ? (byte) 1 : (byte) 0);
        dest.writeByte(friday ? (byte) 1 : (byte) 0);
        dest.writeByte(saturday ? (byte) 1 : (byte) 0);
        dest.writeByte(sunday ? (byte) 1 : (byte) 0);
    }

    /**
     * The Parcelable framework looks up this public static CREATOR field to rebuild instances from
     * a Parcel.
     */
    public static final Creator<AlarmInfo> CREATOR = new Creator<AlarmInfo>() {
        public AlarmInfo createFromParcel(Parcel in) {
            return new AlarmInfo(in);
        }

        // Returns an empty array of the requested size for arrays of AlarmInfo in a Parcel.
        public AlarmInfo[] newArray(int size) {
            return new AlarmInfo[size];
        }
    };
}
