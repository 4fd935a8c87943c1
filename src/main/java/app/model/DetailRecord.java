/*
 * Mutable Parcelable record of display and layout values: public fields hold the data, paired
 * setters and getters read and write those same fields, and writeToParcel with the Parcel
 * constructor carry every field across a Parcel. Both sequences follow the field declaration order
 * one for one, so adding, removing or moving a field means changing both methods at the same
 * position, or every later value lands in the wrong field. CREATOR is how Android rebuilds
 * instances from a Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class DetailRecord implements Parcelable {
    /**
     * subtitle, note, scaleX and scaleY have no accessors, so callers assign these public fields
     * directly; all four still travel in the parcel.
     */
    public String title, subtitle, hospitalName;
    public int typeCode;
    public int status;
    public long timestamp;
    public String url;
    public float ratio;
    public long updateTime;
    public String note;
    public float scaleX, scaleY;
    public int sortIndex;
    public int alreadyUseDays;
    public float weight;
    public int level, rank;
    public String label;
    public int width, height;
    public float density;
    public int materialCount;
    public float offsetX, offsetY;
    public String principalTel;
    public long createdAt;
    public float opacity;
    public String hint;
    public float alpha;
    public int kind;
    public String serviceCode;
    public long expireTime;
    public String tip;
    public float padX, padY, marginX, marginTop, marginBottom;
    public int colorIndex, iconIndex;
    public boolean active;
    public boolean selected;
    public boolean visible;

    /**
     * Starts at -1 rather than 0, and the parcel carries it unchanged, so an object never given a
     * rotation still holds -1 after a round trip.
     */
    public int rotation = -1;
    public int position;
    /**
     * Leaves every field at its Java default except rotation, so values come only from setters or
     * direct field assignment.
     */
    public DetailRecord(){}
    public float getRatio() {return ratio;}
    public boolean isVisible() {return visible;}
    public boolean isSelected() {return selected;}
    public boolean isActive() {return active;}
    public void setColorIndex(int colorIndex) {this.colorIndex = colorIndex;}
    public void setMarginBottom(float margBottom) {this.marginBottom = margBottom;}
    public void setMarginTop(float margTop) {this.marginTop = margTop;}
    public void setWeight(float weight) {this.weight = weight;}
    public void setLevel(int level) {this.level = level;}
    public void setRank(int rank) {this.rank = rank;}
    public void setSelected(boolean selected) {this.selected = selected;}
    public void setVisible(boolean visible) {this.visible = visible;}
    public void setLabel(String label) {this.label = label;}
    /**
     * Several accessors use fields under other names: setAuthor writes hospitalName, setCount
     * writes alreadyUseDays, setFlags and getFlags use materialCount, setCaption and getCaption
     * use principalTel, and setBadge and getBadge use serviceCode.
     */
    public void setAuthor(String hospitalName) {this.hospitalName = hospitalName;}
    public void setSortIndex(int sortIndex) {this.sortIndex = sortIndex;}
    public void setTitle(String title) {this.title = title;}
    public void setPosition(int position) {this.position = position;}
    public void setWidth(int width) {this.width = width;}
    public void setHeight(int height) {this.height = height;}
    public void setDensity(float density) {this.density = density;}
    public void setPadX(float padX) {this.padX = padX;}
    public void setIconIndex(int iconIndex) {this.iconIndex = iconIndex;}
    public void setCount(int alreadyUseDays) {this.alreadyUseDays = alreadyUseDays;}
    public void setFlags(int materialCount) {this.materialCount = materialCount;}
    public void setOffsetX(float offsetX) {this.offsetX = offsetX;}
    public int getColorIndex() {return this.colorIndex;}
    public void setMarginX(float marginX) {this.marginX = marginX;}
    public float getMarginBottom() {return this.marginBottom;}
    public void setRotation(int rotation) {this.rotation = rotation;}
    public float getWeight() {return this.weight;}
    public void setOffsetY(float offsetY) {this.offsetY = offsetY;}
    public int getSortIndex() {return this.sortIndex;}
    public void setCaption(String principalTel){this.principalTel = principalTel;}
    public void setUrl(String url){this.url = url;}
    /**
     * Returns 0 because no field holds a file descriptor, which is the only content flag
     * Parcelable reports.
     */
    public int describeContents() { return 0; }
    public int getPosition(){return this.position;}
    public void setCreatedAt(long createdAt){this.createdAt = createdAt;  }
    public int getWidth() {return width;}
    public void setOpacity(float opacity) {this.opacity = opacity; }
    public int getHeight() {return height;}
    public void setHint(String hint) {this.hint = hint; }
    public float getDensity() {return density;}
    public void setTypeCode(int typeCode) {this.typeCode = typeCode; }
    public int getFlags() {return this.materialCount;}
    public void setAlpha(float alpha) {this.alpha = alpha; }

    public float getOffsetX() {return this.offsetX;}
    public void setPadY(float padY) {this.padY = padY; }
    public float getOffsetY() {return this.offsetY;}
    public void setKind(int kind) {this.kind = kind; }
    public String getCaption() {return this.principalTel;}
    public void setBadge(String serviceCode) { this.serviceCode = serviceCode; }
    public long getCreatedAt() { return this.createdAt;}
    public void setExpireTime(long expireTime) {this.expireTime = expireTime; }

    public float getOpacity() {return this.opacity;}
    public void setActive(boolean active) {this.active = active; }

    public void setUpdateTime(long updateTime) {this.updateTime = updateTime; }

    /**
     * timestamp has a getter but no setter, so only direct field assignment or the Parcel
     * constructor changes it.
     */
    public long getTimestamp() {return this.timestamp;}
    public void setStatus(int status) {this.status = status; }

    public int getTypeCode() {return this.typeCode;}
    public void setTip(String tip) {this.tip = tip; }
    public void setRatio(float ratio) {this.ratio = ratio;}

    public float getAlpha() {return this.alpha;}

    public int getKind() {return this.kind;}

    public String getBadge() {return this.serviceCode;}

    public long getUpdateTime() {return this.updateTime;}

    public int getStatus() {return this.status;}


    /**
     * Writes every field in declaration order. Strings may be null, because Parcel.writeString
     * accepts null and readString hands it back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(hospitalName);
        dest.writeInt(typeCode);
        dest.writeInt(status);
        dest.writeLong(timestamp);
        dest.writeString(url);
        dest.writeFloat(ratio);
        dest.writeLong(updateTime);
        dest.writeString(note);
        dest.writeFloat(scaleX);
        dest.writeFloat(scaleY);
        dest.writeInt(sortIndex);
        dest.writeInt(alreadyUseDays);
        dest.writeFloat(weight);
        dest.writeInt(level);
        dest.writeInt(rank);
        dest.writeString(label);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(density);
        // This writes the stored materialCount, not the parameter named flags, which holds the
        // parcel write-flags.
        dest.writeInt(this.materialCount);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeString(principalTel);
        dest.writeLong(createdAt);
        dest.writeFloat(opacity);
        dest.writeString(hint);
        dest.writeFloat(alpha);
        dest.writeInt(kind);
        dest.writeString(serviceCode);
        dest.writeLong(expireTime);
        dest.writeString(tip);
        dest.writeFloat(padX);
        dest.writeFloat(padY);
        dest.writeFloat(marginX);
        dest.writeFloat(marginTop);
        dest.writeFloat(marginBottom);
        dest.writeInt(colorIndex);
        dest.writeInt(iconIndex);
        // Each boolean is written as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(active ? (byte) 1 : (byte) 0);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeByte(visible ? (byte) 1 : (byte) 0);
        // These are the last values written, so a new field can be appended after them, as long as
        // the Parcel constructor appends the matching read at the same point.
        dest.writeInt(rotation);
        dest.writeInt(position);
    }

    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them. A
     * Parcel stores no field names, so a mismatch goes undetected; swapping the adjacent level and
     * rank reads, for example, would silently exchange their values. Field initializers run first,
     * so rotation holds -1 only until its own read overwrites it.
     */
    public DetailRecord(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        hospitalName = in.readString();
        typeCode = in.readInt();
        status = in.readInt();
        timestamp = in.readLong();
        url = in.readString();
        ratio = in.readFloat();
        updateTime = in.readLong();
        note = in.readString();
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        sortIndex = in.readInt();
        alreadyUseDays = in.readInt();
        weight = in.readFloat();
        level = in.readInt();
        rank = in.readInt();
        label = in.readString();
        width = in.readInt();
        height = in.readInt();
        density = in.readFloat();
        // Receives the value written from materialCount, the same field that getFlags returns.
        materialCount = in.readInt();
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        principalTel = in.readString();
        createdAt = in.readLong();
        opacity = in.readFloat();
        hint = in.readString();
        alpha = in.readFloat();
        kind = in.readInt();
        serviceCode = in.readString();
        expireTime = in.readLong();
        tip = in.readString();
        padX = in.readFloat();
        padY = in.readFloat();
        marginX = in.readFloat();
        marginTop = in.readFloat();
        marginBottom = in.readFloat();
        colorIndex = in.readInt();
        iconIndex = in.readInt();
        // Any nonzero byte restores true; writeToParcel only ever writes 1 or 0.
        active = in.readByte() != 0;
        selected = in.readByte() != 0;
        visible = in.readByte() != 0;
        rotation = in.readInt();
        position = in.readInt();
    }

    /**
     * Android finds this static field by name to recreate DetailRecord objects, so it must stay
     * public static final and be named CREATOR.
     */
    public static final Creator<DetailRecord> CREATOR = new Creator<DetailRecord>() {
        public DetailRecord createFromParcel(Parcel in) {
            return new DetailRecord(in);
        }

        // Returns an array of nulls of the requested length for the framework to fill.
        public DetailRecord[] newArray(int size) {
            return new DetailRecord[size];
        }
    };
}
