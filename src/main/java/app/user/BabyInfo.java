/*
 * Holds one baby's profile and passes it between components as a Parcelable. writeToParcel and the
 * Parcel constructor write and read id, name, avatar, birthday, gender and birthedDays in one
 * fixed order.
 */
package app.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.BabyGrowthInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One baby of the current user, kept in UserInfo.addresses and stored in the baby table.
 */
public final class BabyInfo implements Parcelable {
    /**
     * An object built with the no-argument constructor has empty strings here, not null.
     */
    public String id = "";
    public String name = "";
    public String avatar = "";
    public long birthday;    // 出生日期
    public int gender;       // 0 男，1 女
    public int birthedDays;  // 已出生天数
    /**
     * Field initializers run before the Parcel constructor body, so an instance rebuilt from a
     * Parcel gets a fresh empty list.
     */
    public List<BabyGrowthInfo> growthInfos = new ArrayList<>();

    public BabyInfo() {
    }

    /**
     * Reads in the order writeToParcel writes; growthInfos is not parcelled.
     */
    public BabyInfo(Parcel in) {
        // Must stay in the same order and types as writeToParcel.
        id = in.readString();
        name = in.readString();
        avatar = in.readString();
        birthday = in.readLong();
        gender = in.readInt();
        birthedDays = in.readInt();
    }

    /**
     * Parcel looks up this static CREATOR to rebuild instances; newArray returns an array of
     * nulls.
     */
    public static final Creator<BabyInfo> CREATOR = new Creator<BabyInfo>() {
        @Override
        public BabyInfo createFromParcel(Parcel in) {
            return new BabyInfo(in);
        }

        @Override
        public BabyInfo[] newArray(int size) {
            return new BabyInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeLong(birthday);
        dest.writeInt(gender);
        dest.writeInt(birthedDays);
    }
}
