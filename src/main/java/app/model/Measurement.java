/*
 * Holds one service order and carries it between components as a Parcelable. It covers
 * identifiers, money amounts, timestamps, payment and refund details, and its detail records.
 * writeToParcel and the Parcel constructor go through the fields in one fixed order that differs
 * from the declaration order. A Parcel has no field names, so each read must match the write at
 * the same step; one mismatch shifts every value after it. Booleans take one byte each, and
 * orderDetails is rebuilt as a typed list through SampleRecord.CREATOR.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class Measurement implements Parcelable {

    public String orderNo;
    public String orderId;
    public String serviceId;
    public String serviceCode;
    public String unit;

    public boolean enabled;
    public int refundStatus;
    public int hospitalInterpretChargeType;

    public float refundMoney;
    public int level;
    public float totalMoney;
    public float offsetX;
    public float offsetY;

    public float offlinePayMoney;
    public float totalPayMoney;
    public float onlinePayMoney;

    public long createTime;
    public long payTime;
    public long rebackTime;
    public long refundTime;

    public int serviceItem;
    public int refundMethod;
    public int status;

    /**
     * These two ints start at -1, while every other int field starts at 0.
     */
    public int startIndex = -1;
    public int payMethod = -1;
    public String label;

    public List<SampleRecord> orderDetails;

    public String bluetoothCode, hospitalName;
    public boolean fullPregnant;
    public int useDays;
    public float refundedMoney;

    public Measurement() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // orderId is written before orderNo even though orderNo is declared first. The constructor
        // reads them in this written order.
        dest.writeString(this.orderId);
        dest.writeString(this.serviceId);
        dest.writeString(this.orderNo);
        dest.writeString(this.serviceCode);
        // startIndex and payMethod default to -1 and travel as plain ints, so -1 survives a round trip.
        dest.writeInt(this.startIndex);
        dest.writeInt(this.level);
        // Money amounts are floats, so a value such as 0.1 is only stored approximately. The
        // parcel copies the float bits exactly.
        dest.writeFloat(this.totalMoney);
        dest.writeLong(this.createTime);
        dest.writeLong(this.payTime);
        dest.writeInt(this.serviceItem);
        dest.writeFloat(this.totalPayMoney);
        dest.writeFloat(this.onlinePayMoney);
        dest.writeFloat(this.offlinePayMoney);
        dest.writeInt(this.payMethod);
        dest.writeLong(this.rebackTime);
        dest.writeInt(this.refundMethod);
        dest.writeFloat(this.refundMoney);
        dest.writeInt(this.refundStatus);
        dest.writeLong(this.refundTime);
        dest.writeFloat(this.offsetX);
        dest.writeFloat(this.offsetY);
        dest.writeString(this.label);
        dest.writeString(this.unit);
        dest.writeInt(this.status);
        // The list is written with its element count, so the reader rebuilds exactly that many
        // SampleRecord entries.
        dest.writeTypedList(this.orderDetails);
        // enabled is declared near the top but written only after orderDetails. Moving this line
        // means making the same move in the constructor.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.hospitalInterpretChargeType);
        // A field added to the end here must also be read last in the constructor.
        dest.writeString(this.bluetoothCode);
        dest.writeString(this.hospitalName);
        dest.writeByte(this.fullPregnant ? (byte) 1 : (byte) 0);
        dest.writeInt(this.useDays);
        dest.writeFloat(this.refundedMoney);
    }

    public Measurement(Parcel in) {
        this.orderId = in.readString();
        this.serviceId = in.readString();
        this.orderNo = in.readString();
        this.serviceCode = in.readString();
        // The -1 default is replaced by whatever value was written, including -1 itself.
        this.startIndex = in.readInt();
        this.level = in.readInt();
        this.totalMoney = in.readFloat();
        this.createTime = in.readLong();
        this.payTime = in.readLong();
        this.serviceItem = in.readInt();
        this.totalPayMoney = in.readFloat();
        this.onlinePayMoney = in.readFloat();
        this.offlinePayMoney = in.readFloat();
        this.payMethod = in.readInt();
        this.rebackTime = in.readLong();
        this.refundMethod = in.readInt();
        this.refundMoney = in.readFloat();
        this.refundStatus = in.readInt();
        this.refundTime = in.readLong();
        this.offsetX = in.readFloat();
        this.offsetY = in.readFloat();
        this.label = in.readString();
        this.unit = in.readString();
        this.status = in.readInt();
        this.orderDetails = in.createTypedArrayList(SampleRecord.CREATOR);
        this.enabled = in.readByte() != 0;
        this.hospitalInterpretChargeType = in.readInt();
        this.bluetoothCode = in.readString();
        this.hospitalName = in.readString();
        this.fullPregnant = in.readByte() != 0;
        this.useDays = in.readInt();
        this.refundedMoney = in.readFloat();
    }

    public static final Creator<Measurement> CREATOR = new Creator() {
        @Override
        public Measurement createFromParcel(Parcel source) {
            return new Measurement(source);
        }

        @Override
        public Measurement[] newArray(int size) {
            return new Measurement[size];
        }
    };

}
