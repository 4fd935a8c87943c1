/*
 * A Parcelable hospital record, holding a nested list of Department entries, that can be passed
 * between screens under the INTENT_HOSPITAL_MODEL extra key. The Parcel constructor reads fields
 * in exactly the order that writeToParcel writes them. That order is not the declaration order:
 * recordingHpId comes after listDept. Any new field must be added at the same place in both
 * methods, or every later value is read into the wrong field. Department follows the same
 * write-then-read pairing and is nested through typed-list calls.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class HospitalModel implements Parcelable {
    /**
     * Intent extra key for passing a whole HospitalModel.
     */
    public static final String INTENT_HOSPITAL_MODEL = "intent_hospital_model";

    /**
     * Stays 0 for records built with the no-argument constructor until setId is called.
     */
    private int id = 0;
    private int recordingHpId;
    private int hospitalLevel;
    private String hospitalName;
    private String hospitalLogo;
    private String hospitalLevelDesc;
    private boolean canSwitch;
    private String address;
    private List<Department> listDept;
    private long distance;
    private String specialService;

    public HospitalModel() {
    }

    /**
     * Must mirror writeToParcel step for step, because Parcel values carry no names, only their
     * position.
     */
    public HospitalModel(Parcel in) {
        id = in.readInt();
        hospitalLevel = in.readInt();
        hospitalName = in.readString();
        hospitalLogo = in.readString();
        hospitalLevelDesc = in.readString();
        // The boolean travels as one byte, and any nonzero byte reads back as true.
        canSwitch = in.readByte() != 0;
        address = in.readString();
        // Pairs with writeTypedList below: each Department is rebuilt through its CREATOR, and a
        // null list written out comes back as null.
        listDept = in.createTypedArrayList(Department.CREATOR);
        recordingHpId = in.readInt();
        distance = in.readLong();
        specialService = in.readString();
    }

    /**
     * Parcel and Intent use this to rebuild a HospitalModel and to make typed arrays of it.
     */
    public static final Creator<HospitalModel> CREATOR = new Creator<HospitalModel>() {
        @Override
        public HospitalModel createFromParcel(Parcel in) {
            return new HospitalModel(in);
        }

        @Override
        public HospitalModel[] newArray(int size) {
            return new HospitalModel[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public long getDistance() {
        return distance;
    }

    public int getHospitalLevel() {
        return hospitalLevel;
    }

    public String getHospitalLevelDesc() {
        return hospitalLevelDesc;
    }

    public String getHospitalLogo() {
        return hospitalLogo;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public int getId() {
        return id;
    }

    public List<Department> getListDept() {
        return listDept;
    }

    public int getRecordingHpId() {
        return recordingHpId;
    }

    public String getSpecialService() {
        return specialService;
    }

    public boolean isCanSwitch() {
        return canSwitch;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCanSwitch(boolean canSwitch) {
        this.canSwitch = canSwitch;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setHospitalLevel(int hospitalLevel) {
        this.hospitalLevel = hospitalLevel;
    }

    public void setHospitalLevelDesc(String hospitalLevelDesc) {
        this.hospitalLevelDesc = hospitalLevelDesc;
    }

    public void setHospitalLogo(String hospitalLogo) {
        this.hospitalLogo = hospitalLogo;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setListDept(List<Department> listDept) {
        this.listDept = listDept;
    }

    public void setRecordingHpId(int recordingHpId) {
        this.recordingHpId = recordingHpId;
    }

    public void setSpecialService(String specialService) {
        this.specialService = specialService;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(hospitalLevel);
        dest.writeString(hospitalName);
        dest.writeString(hospitalLogo);
        dest.writeString(hospitalLevelDesc);
        // Encoded as 1 or 0 to match the readByte() != 0 on the read side.
        dest.writeByte((byte) (canSwitch ? 1 : 0));
        dest.writeString(address);
        // Writes each Department through its own writeToParcel, in list order.
        dest.writeTypedList(listDept);
        dest.writeInt(recordingHpId);
        dest.writeLong(distance);
        dest.writeString(specialService);
    }


    // 科室
    public static class Department implements Parcelable {
        /**
         * 科室ID
         */
        private int id;
        /**
         * 科室名称
         */
        private String name;
        /**
         * These three flags have no logic here; each is carried through the parcel as one byte.
         */
        private boolean isShow;
        private boolean isFastInquiry;
        private boolean isLoad;

        /**
         * Reads id, name and then the three flags, in the same order that writeToParcel at the end
         * of this class uses.
         */
        public Department(Parcel in) {
            id = in.readInt();
            name = in.readString();
            isShow = in.readByte() != 0;
            isFastInquiry = in.readByte() != 0;
            isLoad = in.readByte() != 0;
        }

        public Department() {
        }

        /**
         * Used by the outer class's createTypedArrayList to rebuild each department.
         */
        public static final Creator<Department> CREATOR = new Creator<Department>() {
            @Override
            public Department createFromParcel(Parcel in) {
                return new Department(in);
            }

            @Override
            public Department[] newArray(int size) {
                return new Department[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isFastInquiry() {
            return isFastInquiry;
        }

        public boolean isLoad() {
            return isLoad;
        }

        public boolean isShow() {
            return isShow;
        }

        public void setFastInquiry(boolean fastInquiry) {
            isFastInquiry = fastInquiry;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLoad(boolean load) {
            isLoad = load;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setShow(boolean show) {
            isShow = show;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Keep this order in step with the Parcel constructor above.
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeByte((byte) (isShow ? 1 : 0));
            dest.writeByte((byte) (isFastInquiry ? 1 : 0));
            dest.writeByte((byte) (isLoad ? 1 : 0));
        }
    }

}
