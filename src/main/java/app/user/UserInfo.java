/*
 * Holds the signed-in user's profile as one lazily created shared instance and carries it across
 * Android Parcels. isLoggedIn treats a non-empty userId as logged in. logout deletes that user's
 * row through UserDao and then resets the same object rather than replacing it, so every holder of
 * the reference sees the cleared state. writeToParcel and the Parcel constructor must handle
 * fields in identical order. findSelected uses selectedId to pick one BabyInfo entry from the
 * list.
 */
package app.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.db.UserDao;

import java.util.ArrayList;

 public final class UserInfo implements Parcelable{
    /**
     * Created on the first getInstance call; because it is public, callers can also replace it
     * directly.
     */
    public static UserInfo instance;
    public String address;
    public String avatar;
    public String city;
    public String email;
    public String nickname;
    public String phone;
    public String province;
    public int status;
    public String userId;
    /**
     * logout leaves this flag unchanged, unlike most other fields.
     */
    public boolean notifyEnabled = true;
    public int sortOrder = -1;
    /**
     * Compared with each entry's id in findSelected.
     */
    public String selectedId = "";
    /**
     * Holds BabyInfo entries; logout clears this list in place, while the Parcel constructor swaps
     * in a newly created list.
     */
    public ArrayList<BabyInfo> addresses = new ArrayList<>();

    public long createTime;    // 账号创建时间
    public long updateTime;    // 最后信息更新时间
    public long expireTime;    // 会话过期时间
    public long lastLoginTime; // 最后登录时间
    public String realName = "";
    public String token = "";
    public String sessionKey = "";
    public boolean married = false;    // 是否已婚
    public int gender = 0;            // 性别
    public int level = 0;             // 用户等级
    public String remark = "";        // 用户备注信息
    public long points = 0;          // 用户积分
    public boolean verified = false;   // 是否已认证
    public boolean vip = true;       // 是否VIP用户
    public boolean online = true;      // 是否在线
    public float latitude;           // 纬度
    public float longitude;          // 经度
    public int radius; // 可见半径
    public int index;                // 聊天输入方式：0 文字，1 语音
    public boolean active = true;      // 是否激活
    /**
     * Neither written to a Parcel nor reset by logout.
     */
    public int source;



    /**
     * LoginResponseHandler calls this with true when the reply's success flag is set, and with
     * false otherwise.
     */
    public interface LoginCallback {
        void onResult(boolean success);
    }

    /**
     * Gives the profile strings empty values so isLoggedIn starts out false; the remaining strings
     * get theirs from field initializers.
     */
    public UserInfo() {
        // 初始化默认值
        nickname = "";
        userId = "";
        phone = "";
        email = "";
        avatar = "";
        address = "";
        city = "";
        province = "";
    }

    /**
     * Returns the same object on every call until instance is reassigned.
     */
    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either value means logged out.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getInstance().userId);
    }

    /**
     * The row is deleted using the current userId before that field is cleared; clearing first
     * would run the delete with an empty id.
     */
    public static void logout() {
        // Delete current user
        UserDao.getInstance().dbHelper.getWritableDatabase().delete("user", "id = ?", new String[]{getInstance().userId});

        // Reset user information
        UserInfo info = getInstance();
        // Fields are reset on the shared object, so references held elsewhere see the logged-out
        // values immediately.
        info.nickname = "";
        info.userId = "";
        info.phone = "";
        info.email = "";
        info.avatar = "";
        info.createTime = 0;
        info.updateTime = 0;
        info.expireTime = 0;
        info.lastLoginTime = 0;
        info.address = "";
        info.city = "";
        info.province = "";
        // The logged-out defaults mirror the field initializers: sortOrder goes back to -1, and
        // vip, online and active go back to true.
        info.sortOrder = -1;
        info.status = 0;
        info.selectedId = "";
        info.token = "";

        info.realName = "";

        info.sessionKey = "";
        info.married = false;
        info.gender = 0;
        info.level = 0;
        info.addresses.clear();

        info.remark = "";
        info.points = 0;
        info.verified = false;
        info.vip = true;
        info.online = true;
        info.latitude = 0;
        info.longitude = 0;
        info.radius = 0;
        info.index = 0;
        info.active = true;
    }

    /**
     * Appends without checking ids, so duplicates are kept and findSelected returns the first one
     * that matches.
     */
    public void addAddress(BabyInfo address) {
        addresses.add(address);
    }

    /**
     * Scans the list in order and returns the first entry whose id equals selectedId. It returns
     * null when nothing matches or when the public field has been set to null.
     */
    public BabyInfo findSelected() {
        if (addresses == null) {
            return null;
        }
        for (BabyInfo address : addresses) {
            // An entry whose id is null makes this throw NullPointerException.
            if (address.id.equals(selectedId)) {
                return address;
            }
        }
        return null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added on one side only
     * shifts every later value. index, active and source are not parcelled, so they keep their
     * initializer values (0, true and 0).
     */
    public UserInfo(Parcel in) {
        nickname = in.readString();
        userId = in.readString();
        phone = in.readString();
        email = in.readString();
        avatar = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        expireTime = in.readLong();
        lastLoginTime = in.readLong();
        status = in.readInt();
        address = in.readString();
        city = in.readString();
        province = in.readString();
        // Booleans travel as one byte, and any non-zero byte reads back as true.
        notifyEnabled = in.readByte() != 0;
        sortOrder = in.readInt();
        // Each element is rebuilt through BabyInfo.CREATOR, so BabyInfo's own read and write order
        // must match as well.
        addresses = in.createTypedArrayList(BabyInfo.CREATOR);
        realName = in.readString();
        token = in.readString();
        selectedId = in.readString();
        sessionKey = in.readString();
        level = in.readInt();
        remark = in.readString();
        points = in.readLong();
        verified = in.readByte() != 0;
        vip = in.readByte() != 0;
        online = in.readByte() != 0;
        latitude = in.readFloat();
        longitude = in.readFloat();
        radius = in.readInt();
        married = in.readByte() != 0;
        gender = in.readInt();
    }

    /**
     * Android's Parcelable contract uses this to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * No file descriptors are written, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * This sequence is the layout the Parcel constructor reads back; flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickname);
        dest.writeString(userId);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(avatar);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeLong(expireTime);
        dest.writeLong(lastLoginTime);
        dest.writeInt(status);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(province);
        dest.writeByte((byte) (notifyEnabled ? 1 : 0));
        dest.writeInt(sortOrder);
        // Writes the list size followed by each element.
        dest.writeTypedList(addresses);
        dest.writeString(realName);
        dest.writeString(token);
        dest.writeString(selectedId);
        dest.writeString(sessionKey);
        dest.writeInt(level);
        dest.writeString(remark);
        dest.writeLong(points);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeByte((byte) (vip ? 1 : 0));
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeInt(radius);
        dest.writeByte((byte) (married ? 1 : 0));
        dest.writeInt(gender);
    }
}
