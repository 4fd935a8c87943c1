/*
 * Carries an inquiry's provider, selected name/value items, remark, price, quantity and purchase
 * model between Android components as a Parcelable. The parcel holds no field names, so
 * writeToParcel and the Parcel constructor must handle the six fields in the same order. CREATOR
 * rebuilds instances through that constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dornezo.yunyutong.user.ui.inquiry.InquiryBuyModel;

import java.util.List;

public final class InquiryCart implements Parcelable {
    public SettingsRecord provider;
    public List<NameValue> items;
    public String remark;
    public float price;
    public int quantity;
    public InquiryBuyModel buyModel;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.provider, flags);
        dest.writeTypedList(this.items);
        dest.writeString(this.remark);
        dest.writeFloat(this.price);
        dest.writeInt(this.quantity);
        dest.writeParcelable(this.buyModel, flags);
    }

    /**
     * Only quantity is set here. provider, items, remark and buyModel stay null and price stays 0
     * until they are assigned.
     */
    public InquiryCart(int quantity) {
        this.quantity = quantity;
    }

    public InquiryCart(Parcel in) {
        // Each nested Parcelable is read with its own class's loader, so the matching type can be
        // resolved when it is rebuilt.
        this.provider = in.readParcelable(SettingsRecord.class.getClassLoader());
        this.items = in.createTypedArrayList(NameValue.CREATOR);
        this.remark = in.readString();
        this.price = in.readFloat();
        this.quantity = in.readInt();
        this.buyModel = in.readParcelable(InquiryBuyModel.class.getClassLoader());
    }

    public static final Creator<InquiryCart> CREATOR = new Creator<InquiryCart>() {
        @Override
        public InquiryCart createFromParcel(Parcel source) {
            return new InquiryCart(source);
        }

        @Override
        public InquiryCart[] newArray(int size) {
            return new InquiryCart[size];
        }
    };
}
