/*
 * Carries one vaccine entry's flags, ids and texts between Android components by flattening it
 * into a Parcel and rebuilding it through CREATOR. writeToParcel and the Parcel constructor have
 * to keep the same field order, because Parcel values are read back by position and not by name.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.vaccine;

import android.os.Parcel;
import android.os.Parcelable;

public class VaccineModel implements Parcelable {
    private boolean isFree;
    private boolean isMust;
    private boolean isVaccine;

    private int id;
    private int categoryId;

    private String title;
    private String dose;
    private String desc;

    /**
     * Android finds this static field by its name when unparceling. createFromParcel hands the
     * Parcel to the Parcel constructor, and newArray returns an array of the requested size whose
     * slots are all null.
     */
    public static final Creator<VaccineModel> CREATOR = new Creator<VaccineModel>() {
        @Override
        public VaccineModel createFromParcel(Parcel in) {
            return new VaccineModel(in);
        }

        @Override
        public VaccineModel[] newArray(int size) {
            return new VaccineModel[size];
        }
    };

    public boolean isFree() {
        return isFree;
    }

    public boolean isMust() {
        return isMust;
    }

    public boolean isVaccine() {
        return isVaccine;
    }

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getDose() {
        return dose;
    }

    public String getDesc() {
        return desc;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public void setMust(boolean must) {
        isMust = must;
    }

    public void setVaccine(boolean vaccine) {
        isVaccine = vaccine;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static String INTENT_VACCINE_MODEL = "intent_vaccine_model";

    public VaccineModel() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(categoryId);
        dest.writeString(title);
        dest.writeString(dose);
        dest.writeString(desc);
        // Each boolean takes one byte, 1 for true and 0 for false. The constructor reads any
        // non-zero byte back as true.
        dest.writeByte((byte) (isFree ? 1 : 0));
        dest.writeByte((byte) (isMust ? 1 : 0));
        dest.writeByte((byte) (isVaccine ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel wrote: two ints, three strings, three bytes. Moving
     * or dropping any one read shifts every value after it, for example title would receive the
     * dose text.
     */
    public VaccineModel(Parcel in) {
        id = in.readInt();
        categoryId = in.readInt();
        title = in.readString();
        dose = in.readString();
        desc = in.readString();
        isFree = in.readByte() != 0;
        isMust = in.readByte() != 0;
        isVaccine = in.readByte() != 0;
    }
}
