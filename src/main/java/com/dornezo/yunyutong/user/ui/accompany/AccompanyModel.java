/*
 * Holds one accompany order record (order and patient identifiers, hospital, prices, counts,
 * integer status codes, long time values) together with a current DetailModel and lists of
 * DetailModel and RemarkModel entries, and moves the whole tree through Android Parcels.
 * writeToParcel and the Parcel constructor handle 26 values in one fixed sequence. The nested
 * models parcel their own fields: curDetail goes through writeParcelable and readParcelable, and
 * the two lists go through writeTypedList and createTypedArrayList with each nested CREATOR. Any
 * field added to the class must be added at the same place in both writeToParcel and the Parcel
 * constructor, or every value after it is misread.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AccompanyModel implements Parcelable {
    /**
     * A public static string that is not final, so code anywhere can reassign it.
     */
    public static String INTENT_ACCOMPANY_MODEL = "intent_accompany_model";


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.status);
        dest.writeString(this.title);
        dest.writeString(this.hospitalName);
        dest.writeInt(this.hospitalId);
        dest.writeLong(this.lastMenstruation);
        dest.writeString(this.patientName);
        dest.writeString(this.patientPhone);
        dest.writeLong(this.updateTime);
        dest.writeString(this.imageUrl);
        dest.writeFloat(this.originalPrice);
        dest.writeFloat(this.curPrice);
        dest.writeString(this.patientIDCard);
        dest.writeString(this.message);
        dest.writeString(this.orderNum);
        dest.writeLong(this.createTime);
        dest.writeString(this.orderId);
        dest.writeInt(this.buttonStatus);
        dest.writeInt(this.totalCount);
        dest.writeInt(this.restCount);
        dest.writeLong(this.treatDate);
        dest.writeInt(this.treatTimeType);
        dest.writeInt(this.payMethod);
        // writeParcelable also records the class name and handles a null curDetail, which is read
        // back as null.
        dest.writeParcelable(this.curDetail, flags);
        // writeTypedList stores the size and then each element's fields with no class name; a null
        // list is written with a marker and read back as null.
        dest.writeTypedList(this.listDetail);
        dest.writeTypedList(this.listRemark);
    }

    /**
     * Mirrors writeToParcel value for value, so the two must change together.
     */
    public AccompanyModel(Parcel in) {
        this.id = in.readString();
        this.status = in.readInt();
        this.title = in.readString();
        this.hospitalName = in.readString();
        this.hospitalId = in.readInt();
        this.lastMenstruation = in.readLong();
        this.patientName = in.readString();
        this.patientPhone = in.readString();
        this.updateTime = in.readLong();
        this.imageUrl = in.readString();
        this.originalPrice = in.readFloat();
        this.curPrice = in.readFloat();
        this.patientIDCard = in.readString();
        this.message = in.readString();
        this.orderNum = in.readString();
        this.createTime = in.readLong();
        this.orderId = in.readString();
        this.buttonStatus = in.readInt();
        this.totalCount = in.readInt();
        this.restCount = in.readInt();
        this.treatDate = in.readLong();
        this.treatTimeType = in.readInt();
        this.payMethod = in.readInt();
        // DetailModel's class loader is passed so the class name recorded by writeParcelable can
        // be resolved.
        this.curDetail = in.readParcelable(DetailModel.class.getClassLoader());
        // createTypedArrayList builds a new ArrayList and rebuilds each element through the given
        // CREATOR, keeping the written order; the creator for each list must match the element
        // type it was written with.
        this.listDetail = in.createTypedArrayList(DetailModel.CREATOR);
        this.listRemark = in.createTypedArrayList(RemarkModel.CREATOR);
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels the class.
     */
    public static final Creator<AccompanyModel> CREATOR = new Creator<AccompanyModel>() {
        @Override
        public AccompanyModel createFromParcel(Parcel source) {
            return new AccompanyModel(source);
        }

        @Override
        public AccompanyModel[] newArray(int size) {
            return new AccompanyModel[size];
        }
    };

    /**
     * Zero signals that the parcel holds no file descriptors; the nested models return zero as
     * well.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A nested record with its own status, escort and patient fields plus treatDate, treatTimeType
     * and message. These fields are separate from the outer class's fields of the same names, so
     * setting one never updates the other.
     */
    public static class DetailModel implements Parcelable {
        private int accompanyStatus;
        private int escortorId;
        private long treatDate;
        private int treatTimeType;
        private String message;
        private String escortorName;
        private String escortorPhone;
        private String patientName;
        private String patientPhone;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.accompanyStatus);
            dest.writeInt(this.escortorId);
            dest.writeString(this.escortorName);
            dest.writeString(this.escortorPhone);
            dest.writeLong(this.treatDate);
            dest.writeInt(this.treatTimeType);
            dest.writeString(this.message);
            dest.writeString(this.patientName);
            dest.writeString(this.patientPhone);
        }

        public DetailModel() {
        }

        /**
         * Reads the nine values back in writeToParcel's order; any change to one side must be made
         * to the other.
         */
        public DetailModel(Parcel in) {
            this.accompanyStatus = in.readInt();
            this.escortorId = in.readInt();
            this.escortorName = in.readString();
            this.escortorPhone = in.readString();
            this.treatDate = in.readLong();
            this.treatTimeType = in.readInt();
            this.message = in.readString();
            this.patientName = in.readString();
            this.patientPhone = in.readString();
        }

        /**
         * Used both by readParcelable for curDetail (through the class loader) and directly by
         * createTypedArrayList for listDetail.
         */
        public static final Creator<DetailModel> CREATOR = new Creator<DetailModel>() {
            @Override
            public DetailModel createFromParcel(Parcel source) {
                return new DetailModel(source);
            }

            @Override
            public DetailModel[] newArray(int size) {
                return new DetailModel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public int getAccompanyStatus() {
            return accompanyStatus;
        }

        public void setAccompanyStatus(int accompanyStatus) {
            this.accompanyStatus = accompanyStatus;
        }

        public int getEscortorId() {
            return escortorId;
        }

        public void setEscortorId(int escortorId) {
            this.escortorId = escortorId;
        }

        public long getTreatDate() {
            return treatDate;
        }

        public void setTreatDate(long treatDate) {
            this.treatDate = treatDate;
        }

        public int getTreatTimeType() {
            return treatTimeType;
        }

        public void setTreatTimeType(int treatTimeType) {
            this.treatTimeType = treatTimeType;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getEscortorName() {
            return escortorName;
        }

        public void setEscortorName(String escortorName) {
            this.escortorName = escortorName;
        }

        public String getEscortorPhone() {
            return escortorPhone;
        }

        public void setEscortorPhone(String escortorPhone) {
            this.escortorPhone = escortorPhone;
        }

        public String getPatientName() {
            return patientName;
        }

        public void setPatientName(String patientName) {
            this.patientName = patientName;
        }

        public String getPatientPhone() {
            return patientPhone;
        }

        public void setPatientPhone(String patientPhone) {
            this.patientPhone = patientPhone;
        }
    }

    /**
     * A remark entry made of a long time value and its text, parcelled as exactly those two
     * values, time first.
     */
    public static class RemarkModel implements Parcelable {
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.lastRemarkTime);
            dest.writeString(this.remark);
        }

        private long lastRemarkTime;
        private String remark;

        public RemarkModel() {
        }

        /**
         * Reads the time as a long before the text, matching writeToParcel; reversing either side
         * would misread both values.
         */
        public RemarkModel(Parcel in) {
            this.lastRemarkTime = in.readLong();
            this.remark = in.readString();
        }

        /**
         * Passed to createTypedArrayList when the outer model rebuilds listRemark.
         */
        public static final Creator<RemarkModel> CREATOR = new Creator<RemarkModel>() {
            @Override
            public RemarkModel createFromParcel(Parcel source) {
                return new RemarkModel(source);
            }

            @Override
            public RemarkModel[] newArray(int size) {
                return new RemarkModel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public long getLastRemarkTime() {
            return lastRemarkTime;
        }

        public void setLastRemarkTime(long lastRemarkTime) {
            this.lastRemarkTime = lastRemarkTime;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

    /**
     * These 26 fields match the 26 values in writeToParcel one for one; their declaration order
     * does not affect the parcel.
     */
    private String id;
    private int status;
    private String title;
    private String hospitalName;
    private int hospitalId;
    private long lastMenstruation;
    private String patientName;
    private String patientPhone;
    private long updateTime;
    private String imageUrl;
    private float originalPrice;
    private float curPrice;
    private String patientIDCard;
    private String message;
    private String orderNum;
    private long createTime;
    private String orderId;
    private int buttonStatus;
    private int totalCount;
    private int restCount;
    private long treatDate;
    private int treatTimeType;
    private int payMethod;
    /**
     * May be null; writeParcelable and readParcelable carry a null value through unchanged.
     */
    private DetailModel curDetail;
    /**
     * The getters and setters for the two lists hand over the list object itself, so changes made
     * through a returned list show up in this model.
     */
    private List<DetailModel> listDetail;
    private List<RemarkModel> listRemark;

    /**
     * Leaves the primitives at zero and the strings, curDetail and both lists at null until
     * setters fill them.
     */
    public AccompanyModel() {
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public int getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(int hospitalId) {
        this.hospitalId = hospitalId;
    }

    public long getLastMenstruation() {
        return lastMenstruation;
    }

    public void setLastMenstruation(long lastMenstruation) {
        this.lastMenstruation = lastMenstruation;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public float getCurPrice() {
        return curPrice;
    }

    public void setCurPrice(float curPrice) {
        this.curPrice = curPrice;
    }

    public String getPatientIDCard() {
        return patientIDCard;
    }

    public void setPatientIDCard(String patientIDCard) {
        this.patientIDCard = patientIDCard;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getButtonStatus() {
        return buttonStatus;
    }

    public void setButtonStatus(int buttonStatus) {
        this.buttonStatus = buttonStatus;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getRestCount() {
        return restCount;
    }

    public void setRestCount(int restCount) {
        this.restCount = restCount;
    }

    public DetailModel getCurDetail() {
        return curDetail;
    }

    public void setCurDetail(DetailModel curDetail) {
        this.curDetail = curDetail;
    }

    /**
     * Returns the stored list directly; it is null when never set or when a null list was
     * parcelled.
     */
    public List<DetailModel> getListDetail() {
        return listDetail;
    }

    public void setListDetail(List<DetailModel> listDetail) {
        this.listDetail = listDetail;
    }

    /**
     * Returns the stored list directly; an unparcelled copy is a fresh ArrayList whose RemarkModel
     * elements are new objects.
     */
    public List<RemarkModel> getListRemark() {
        return listRemark;
    }

    public void setListRemark(List<RemarkModel> listRemark) {
        this.listRemark = listRemark;
    }

    /**
     * This outer treatDate and the treatDate in each DetailModel are independent values.
     */
    public long getTreatDate() {
        return treatDate;
    }

    public void setTreatDate(long treatDate) {
        this.treatDate = treatDate;
    }

    public int getTreatTimeType() {
        return treatTimeType;
    }

    public void setTreatTimeType(int treatTimeType) {
        this.treatTimeType = treatTimeType;
    }

    /**
     * payMethod is an int code that the parcel carries as its last primitive, just before
     * curDetail.
     */
    public int getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }
}
