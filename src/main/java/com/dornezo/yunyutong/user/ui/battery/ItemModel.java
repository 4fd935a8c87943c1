/*
 * Holds one battery-optimization guide entry (title, description, numeric code, link and text) and
 * decides which button state it shows. convertData walks a list, turns each raw code into a
 * CodeType, and asks BatteryOptimizeUtil about the current system state to set showBtn; any entry
 * left without a state gets CHECK_TUTORIAL. Parcel support writes and reads five fields in one
 * fixed order, but showBtn is not among them, so an entry rebuilt from a Parcel has a null showBtn
 * until convertData runs on it again.
 */
package com.dornezo.yunyutong.user.ui.battery;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import util.BatteryOptimizeUtil;

public class ItemModel implements Parcelable {
    private String title;
    private String des;
    /**
     * Stored as the raw int; getCode maps it to a CodeType on every call.
     */
    private int code;
    private String content_url;
    private String content;
    /**
     * Not parcelled; null until convertData or setShowBtn assigns it.
     */
    private OptimizeType showBtn;

    /**
     * Mutates each model in place. The checks are independent ifs, so each entry ends with the
     * state its code selects, for example AUTO_START always gets QUICK_SETTING whatever the system
     * says.
     */
    public static void convertData(List<ItemModel> models, Context context) {
        for (ItemModel model : models) {
            // Already exempt gives IGNORED; otherwise QUICK_SETTING lets the user request the
            // exemption directly.
            if (model.getCode() == CodeType.IGNORE_BATTERY_OPTIMIZE) {
                if (BatteryOptimizeUtil.isIgnoringBatteryOptimizations(context)) {
                    model.setShowBtn(OptimizeType.IGNORED);
                } else {
                    model.setShowBtn(OptimizeType.QUICK_SETTING);
                }
            }

            // For this code an enabled optimization only offers the tutorial, while the
            // quick-start code below offers QUICK_SETTING for the same state.
            if (model.getCode() == CodeType.CLOSE_BATTERY_OPTIMIZE) {
                if (!BatteryOptimizeUtil.isOptimizeEnabled(context)) {
                    model.setShowBtn(OptimizeType.CLOSED);
                } else {
                    model.setShowBtn(OptimizeType.CHECK_TUTORIAL);
                }
            }

            if (model.getCode() == CodeType.CLOSE_BATTERY_OPTIMIZE_QUICK_START) {
                if (!BatteryOptimizeUtil.isOptimizeEnabled(context)) {
                    model.setShowBtn(OptimizeType.CLOSED);
                } else {
                    model.setShowBtn(OptimizeType.QUICK_SETTING);
                }
            }

            if (model.getCode() == CodeType.AUTO_START || model.getCode() == CodeType.BACKEND_RUN_POLICY || model.getCode() == CodeType.CONNECT_NET) {
                model.setShowBtn(OptimizeType.QUICK_SETTING);
            }

            if (model.getCode() == CodeType.BACKEND_GET_DATE) {
                model.setShowBtn(OptimizeType.QUICK_SETTING);
            }

            // The fallback only fills a still-null value, so a state set earlier through
            // setShowBtn survives for codes not handled above.
            if (model.showBtn == null) {
                model.showBtn = OptimizeType.CHECK_TUTORIAL;
            }
        }
    }

    public ItemModel() {

    }

    /**
     * The write order must match the read order in ItemModel(Parcel), or the fields shift into the
     * wrong members.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.des);
        dest.writeInt(this.code);
        dest.writeString(this.content_url);
        dest.writeString(this.content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads title, des, code, content_url, content, mirroring writeToParcel; showBtn stays null
     * here.
     */
    public ItemModel(Parcel in) {
        this.title = in.readString();
        this.des = in.readString();
        this.code = in.readInt();
        this.content_url = in.readString();
        this.content = in.readString();
    }

    public static final Parcelable.Creator<ItemModel> CREATOR = new Parcelable.Creator<ItemModel>() {
        @Override
        public ItemModel createFromParcel(Parcel source) {
            return new ItemModel(source);
        }

        @Override
        public ItemModel[] newArray(int size) {
            return new ItemModel[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getDes() {
        return des;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public CodeType getCode() {
        return CodeType.findEnum(this.code);
    }

    public String getContent_url() {
        return content_url;
    }

    public String getContent() {
        return content;
    }

    public OptimizeType getShowBtn() {
        return showBtn;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public void setContent_url(String content_url) {
        this.content_url = content_url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setShowBtn(OptimizeType showBtn) {
        this.showBtn = showBtn;
    }
}
