package com.dornezo.yunyutong.user.ui.moment.usercenter;

/**
 * A community user. follow: the current user follows this one; fans: this one follows back.
 */
public class UserModel {
    private String id;
    private String name;
    private String avatar;
    private int type;
    private boolean follow;
    private boolean fans;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAvatar() { return avatar; }
    public int getType() { return type; }
    public boolean isFollow() { return follow; }
    public boolean isFans() { return fans; }
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public void setType(int type) { this.type = type; }
    public void setFollow(boolean follow) { this.follow = follow; }
    public void setFans(boolean fans) { this.fans = fans; }
}
