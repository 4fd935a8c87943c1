/*
 * Holds one day's blood sugar readings and passes them between Android components as a Parcelable.
 * writeToParcel writes the record time, then for each slot a float value followed by its int level
 * and int id. The Parcel constructor reads them back in exactly that sequence, and CREATOR calls
 * that constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Blood sugar readings of one day, one value, level and record id per time slot: empty (fasting),
 * after breakfast, before and after lunch, before and after dinner, before sleep and before dawn.
 * A value of -1 marks a slot with no reading; level 1 is low and 2 is high.
 */
public final class BloodDateModel implements Parcelable {
    public long recordTime;
    public float emptyValue;
    public int emptyLevel, emptyId;
    public float breakfastValue;
    public int breakfastLevel, breakfastId;
    public float beforeLunchValue;
    public int beforeLunchLevel, beforeLunchId;
    public float lunchValue;
    public int lunchLevel, lunchId;
    public float beforeDinnerValue;
    public int beforeDinnerLevel, beforeDinnerId;
    public float dinnerValue;
    public int dinnerLevel, dinnerId;
    public float beforeSleepValue;
    public int beforeSleepLevel, beforeSleepId;
    public float beforeDawnValue;
    public int beforeDawnLevel, beforeDawnId;

    /**
     * Every field starts at its Java default, so recordTime and each value, level and id are 0
     * until set.
     */
    public BloodDateModel() {}

    /**
     * Nothing here is a file descriptor, so describeContents reports 0.
     */
    public int describeContents() { return 0; }

    /**
     * Writes 25 primitives: one long, then eight groups of float value, int level and int id. The
     * Parcel constructor must read the same types in the same order, or every later field shifts.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(recordTime);
        dest.writeFloat(emptyValue);
        dest.writeInt(emptyLevel);
        dest.writeInt(emptyId);
        dest.writeFloat(breakfastValue);
        dest.writeInt(breakfastLevel);
        dest.writeInt(breakfastId);
        dest.writeFloat(beforeLunchValue);
        dest.writeInt(beforeLunchLevel);
        dest.writeInt(beforeLunchId);
        dest.writeFloat(lunchValue);
        dest.writeInt(lunchLevel);
        dest.writeInt(lunchId);
        dest.writeFloat(beforeDinnerValue);
        dest.writeInt(beforeDinnerLevel);
        dest.writeInt(beforeDinnerId);
        dest.writeFloat(dinnerValue);
        dest.writeInt(dinnerLevel);
        dest.writeInt(dinnerId);
        dest.writeFloat(beforeSleepValue);
        dest.writeInt(beforeSleepLevel);
        dest.writeInt(beforeSleepId);
        dest.writeFloat(beforeDawnValue);
        dest.writeInt(beforeDawnLevel);
        dest.writeInt(beforeDawnId);
    }

    /**
     * Reads back what writeToParcel wrote, in the same order. A new field has to go in at the same
     * position in both methods.
     */
    public BloodDateModel(Parcel in) {
        recordTime = in.readLong();
        emptyValue = in.readFloat();
        emptyLevel = in.readInt();
        emptyId = in.readInt();
        breakfastValue = in.readFloat();
        breakfastLevel = in.readInt();
        breakfastId = in.readInt();
        beforeLunchValue = in.readFloat();
        beforeLunchLevel = in.readInt();
        beforeLunchId = in.readInt();
        lunchValue = in.readFloat();
        lunchLevel = in.readInt();
        lunchId = in.readInt();
        beforeDinnerValue = in.readFloat();
        beforeDinnerLevel = in.readInt();
        beforeDinnerId = in.readInt();
        dinnerValue = in.readFloat();
        dinnerLevel = in.readInt();
        dinnerId = in.readInt();
        beforeSleepValue = in.readFloat();
        beforeSleepLevel = in.readInt();
        beforeSleepId = in.readInt();
        beforeDawnValue = in.readFloat();
        beforeDawnLevel = in.readInt();
        beforeDawnId = in.readInt();
    }

    /**
     * Parcel looks up this static CREATOR to rebuild instances; newArray only allocates, so its
     * elements start as null.
     */
    public static final Creator<BloodDateModel> CREATOR = new Creator<BloodDateModel>() {
        public BloodDateModel createFromParcel(Parcel in) {
            return new BloodDateModel(in);
        }

        public BloodDateModel[] newArray(int size) {
            return new BloodDateModel[size];
        }
    };
}
