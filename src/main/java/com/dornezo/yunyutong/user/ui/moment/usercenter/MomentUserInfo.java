/*
 * A plain data holder for a user's profile summary: avatar, name and sign strings, plus fan,
 * friend, follow and circle counts. Each value is read and written through a matching getter and
 * setter with no checks.
 */
package com.dornezo.yunyutong.user.ui.moment.usercenter;

public class MomentUserInfo {
    private String avatar;
    /**
     * These counts default to 0 when never set, so a missing value reads the same as a real zero.
     */
    private int fans;
    private int friend;
    private String userName;
    private int follow;
    private String sign;

    private int circleCount;

    public String getAvatar() {
        return avatar;
    }

    public int getCircleCount() {
        return circleCount;
    }

    public int getFans() {
        return fans;
    }

    public int getFollow() {
        return follow;
    }

    public int getFriend() {
        return friend;
    }

    public String getSign() {
        return sign;
    }

    public String getUserName() {
        return userName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public void setFollow(int follow) {
        this.follow = follow;
    }

    public void setFriend(int friend) {
        this.friend = friend;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
