/*
 * Carries one doctor record between screens as a Parcelable. writeToParcel writes ids, names,
 * prices and counts as ints, strings and floats, and each boolean as one byte, 1 or 0. The Parcel
 * constructor reads the same sequence back and turns each byte into true when it is non-zero.
 * hasRestFreeTime compares the free inquiry allowance with the number already used.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A doctor as the inquiry, search, hospital and blood sugar screens load it; each screen fills
 * the fields its reply carries. The *Switch flags are true when the server's switch is 0 (on).
 * orderId, dietitianId and pkgShowType belong to a blood sugar service order; pkgShowType 0 sells
 * test paper. freeTimes is the number of free inquiries and freeCount the number used.
 */
public final class DoctorModel implements Parcelable {
    public int id;
    public String userName, userIcon, deptName, hospitalName, labelNames, skills, experience;
    public float commentScore;
    public int inquiryCount, subscribeCount;
    public boolean subscribed;
    public String orderId, dietitianId;
    public int pkgShowType;
    public boolean bought, hospitalPick, homeDelivery;
    public boolean online, rest, restTimeCanInquirySwitch, todayInquiryFull;
    public boolean textInquirySwitch, telInquirySwitch, videoInquirySwitch, monthServiceSwitch;
    public boolean liveSwitch, sdSwitch, totalSwitch, receiveTextType, receiveTelType;
    public float textInquiryPrice, telInquiryPrice, videoInquiryPrice;
    public String inquiryStartTime, inquiryEndTime, paySuccessTips, inquiryMonthSuccessTips;
    /**
     * canAskTimes and imageLimit are counts copied through the parcel unchanged; freeTimes and
     * freeCount feed hasRestFreeTime.
     */
    public int canAskTimes, imageLimit, freeTimes, freeCount;

    public DoctorModel() {}

    /**
     * True while free inquiries remain. For example, freeTimes 3 and freeCount 2 gives true, and 3
     * and 3 gives false. Any freeTimes of 0 or below with freeCount 0 gives false.
     */
    public boolean hasRestFreeTime() {
        return freeTimes > freeCount;
    }

    /**
     * Nothing here is a file descriptor, so describeContents returns 0.
     */
    public int describeContents() { return 0; }

    /**
     * The order is id, seven strings, the score and two counts. Then come bytes for the booleans,
     * interleaved with orderId, dietitianId and pkgShowType. Three prices, four strings and four
     * counts close the list. The Parcel constructor must read exactly this order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(userName);
        dest.writeString(userIcon);
        dest.writeString(deptName);
        dest.writeString(hospitalName);
        dest.writeString(labelNames);
        dest.writeString(skills);
        dest.writeString(experience);
        dest.writeFloat(commentScore);
        dest.writeInt(inquiryCount);
        dest.writeInt(subscribeCount);
        // Each boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte(subscribed ? (byte) 1 : (byte) 0);
        dest.writeString(orderId);
        dest.writeString(dietitianId);
        dest.writeInt(pkgShowType);
        dest.writeByte(bought ? (byte) 1 : (byte) 0);
        dest.writeByte(hospitalPick ? (byte) 1 : (byte) 0);
        dest.writeByte(homeDelivery ? (byte) 1 : (byte) 0);
        dest.writeByte(online ? (byte) 1 : (byte) 0);
        dest.writeByte(rest ? (byte) 1 : (byte) 0);
        dest.writeByte(restTimeCanInquirySwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(todayInquiryFull ? (byte) 1 : (byte) 0);
        dest.writeByte(textInquirySwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(telInquirySwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(videoInquirySwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(monthServiceSwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(liveSwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(sdSwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(totalSwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(receiveTextType ? (byte) 1 : (byte) 0);
        dest.writeByte(receiveTelType ? (byte) 1 : (byte) 0);
        dest.writeFloat(textInquiryPrice);
        dest.writeFloat(telInquiryPrice);
        dest.writeFloat(videoInquiryPrice);
        dest.writeString(inquiryStartTime);
        dest.writeString(inquiryEndTime);
        dest.writeString(paySuccessTips);
        dest.writeString(inquiryMonthSuccessTips);
        dest.writeInt(canAskTimes);
        dest.writeInt(imageLimit);
        dest.writeInt(freeTimes);
        dest.writeInt(freeCount);
    }

    /**
     * Reads in the order writeToParcel writes. Any byte other than 0 becomes true, so a byte of 2
     * would also read as true.
     */
    public DoctorModel(Parcel in) {
        id = in.readInt();
        userName = in.readString();
        userIcon = in.readString();
        deptName = in.readString();
        hospitalName = in.readString();
        labelNames = in.readString();
        skills = in.readString();
        experience = in.readString();
        commentScore = in.readFloat();
        inquiryCount = in.readInt();
        subscribeCount = in.readInt();
        subscribed = in.readByte() != 0;
        orderId = in.readString();
        dietitianId = in.readString();
        pkgShowType = in.readInt();
        bought = in.readByte() != 0;
        hospitalPick = in.readByte() != 0;
        homeDelivery = in.readByte() != 0;
        online = in.readByte() != 0;
        rest = in.readByte() != 0;
        restTimeCanInquirySwitch = in.readByte() != 0;
        todayInquiryFull = in.readByte() != 0;
        textInquirySwitch = in.readByte() != 0;
        telInquirySwitch = in.readByte() != 0;
        videoInquirySwitch = in.readByte() != 0;
        monthServiceSwitch = in.readByte() != 0;
        liveSwitch = in.readByte() != 0;
        sdSwitch = in.readByte() != 0;
        totalSwitch = in.readByte() != 0;
        receiveTextType = in.readByte() != 0;
        receiveTelType = in.readByte() != 0;
        // The three prices are floats here, written and read in text, tel, video order.
        textInquiryPrice = in.readFloat();
        telInquiryPrice = in.readFloat();
        videoInquiryPrice = in.readFloat();
        inquiryStartTime = in.readString();
        inquiryEndTime = in.readString();
        paySuccessTips = in.readString();
        inquiryMonthSuccessTips = in.readString();
        canAskTimes = in.readInt();
        imageLimit = in.readInt();
        freeTimes = in.readInt();
        freeCount = in.readInt();
    }

    /**
     * Parcel looks up this static CREATOR to rebuild a DoctorModel; newArray allocates an array of
     * nulls.
     */
    public static final Creator<DoctorModel> CREATOR = new Creator<DoctorModel>() {
        public DoctorModel createFromParcel(Parcel in) {
            return new DoctorModel(in);
        }

        public DoctorModel[] newArray(int size) {
            return new DoctorModel[size];
        }
    };
}
