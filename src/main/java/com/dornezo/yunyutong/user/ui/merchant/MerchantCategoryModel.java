/*
 * Holds a category's id, name, image and checked flag and can travel between screens as a
 * Parcelable. writeToParcel and the Parcel constructor use the same order: id, name, image, then
 * checked as one byte. Because checked is included, a selection survives being passed between
 * screens. Both methods must change together when a field is added.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A merchant category; checked marks it as chosen in the search filter.
 */
public class MerchantCategoryModel implements Parcelable {
    private int id;
    private String name;
    private String image;
    private boolean checked;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getImage() { return image; }
    public boolean isChecked() { return checked; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setImage(String image) { this.image = image; }
    public void setChecked(boolean checked) { this.checked = checked; }

    public MerchantCategoryModel() {}

    public MerchantCategoryModel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        image = in.readString();
        checked = in.readByte() != 0;
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        // 1 for checked and 0 otherwise; the reader counts any nonzero byte as checked.
        dest.writeByte(checked ? (byte) 1 : (byte) 0);
    }

    public static final Creator<MerchantCategoryModel> CREATOR = new Creator<MerchantCategoryModel>() {
        public MerchantCategoryModel createFromParcel(Parcel in) {
            return new MerchantCategoryModel(in);
        }

        public MerchantCategoryModel[] newArray(int size) {
            return new MerchantCategoryModel[size];
        }
    };
}
