package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class Measurement implements Parcelable {

    public String code;
    public String name;
    public String type;
    public String note;
    public String unit;

    public boolean enabled;
    public int rank;
    public int priority;

    public float ratio;
    public int level;
    public float weight;
    public float offsetX;
    public float offsetY;

    public float average;
    public float minValue;
    public float maxValue;

    public long startTime;
    public long endTime;
    public long elapsed;
    public long duration;

    public int count;
    public int samples;
    public int status;

    public int startIndex = -1;
    public int endIndex = -1;
    public String label;

    public List<SampleRecord> entries;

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
        // The parcel order differs from the declaration order. Any field added, removed or moved
        // here must change the Parcel constructor in the same position, or every later field is
        // misread.
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.code);
        dest.writeString(this.note);
        // The indexes default to -1 and travel as plain ints, so -1 survives a round trip.
        dest.writeInt(this.startIndex);
        dest.writeInt(this.level);
        dest.writeFloat(this.weight);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.count);
        dest.writeFloat(this.minValue);
        dest.writeFloat(this.maxValue);
        dest.writeFloat(this.average);
        dest.writeInt(this.endIndex);
        dest.writeLong(this.elapsed);
        dest.writeInt(this.samples);
        dest.writeFloat(this.ratio);
        dest.writeInt(this.rank);
        dest.writeLong(this.duration);
        dest.writeFloat(this.offsetX);
        dest.writeFloat(this.offsetY);
        dest.writeString(this.label);
        dest.writeString(this.unit);
        dest.writeInt(this.status);
        // A null list is written as a null marker, and createTypedArrayList then reads it back as
        // null, not as an empty list.
        dest.writeTypedList(this.entries);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.priority);
        dest.writeString(this.bluetoothCode);
        dest.writeString(this.hospitalName);
        dest.writeByte(this.fullPregnant ? (byte) 1 : (byte) 0);
        dest.writeInt(this.useDays);
        dest.writeFloat(this.refundedMoney);
    }

    public Measurement(Parcel in) {
        this.name = in.readString();
        this.type = in.readString();
        this.code = in.readString();
        this.note = in.readString();
        this.startIndex = in.readInt();
        this.level = in.readInt();
        this.weight = in.readFloat();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.count = in.readInt();
        this.minValue = in.readFloat();
        this.maxValue = in.readFloat();
        this.average = in.readFloat();
        this.endIndex = in.readInt();
        this.elapsed = in.readLong();
        this.samples = in.readInt();
        this.ratio = in.readFloat();
        this.rank = in.readInt();
        this.duration = in.readLong();
        this.offsetX = in.readFloat();
        this.offsetY = in.readFloat();
        this.label = in.readString();
        this.unit = in.readString();
        this.status = in.readInt();
        // The element Creator must be SampleRecord's, matching the element type written by
        // writeTypedList.
        this.entries = in.createTypedArrayList(SampleRecord.CREATOR);
        this.enabled = in.readByte() != 0;
        this.priority = in.readInt();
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
