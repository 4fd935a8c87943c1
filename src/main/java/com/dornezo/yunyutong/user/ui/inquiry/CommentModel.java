/*
 * Holds one comment's author, text, star score and times, filled through setters. id, userId and
 * updateTime have setters but no getters here. Nothing here blanks the name or avatar of an
 * anonymous comment, so readers must check isAnonymous themselves.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

/**
 * A user's comment with its star score; an anonymous comment hides name and avatar.
 */
public class CommentModel {
    private int id;
    private int userId;
    private String userName;
    private String avatar;
    private String content;
    private float score;
    private long createTime;
    private long updateTime;
    private boolean anonymous;

    public String getUserName() { return userName; }
    public String getAvatar() { return avatar; }
    public String getContent() { return content; }
    public float getScore() { return score; }
    public long getCreateTime() { return createTime; }
    public boolean isAnonymous() { return anonymous; }
    public void setId(int id) { this.id = id; }
    public void setUserId(int userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public void setContent(String content) { this.content = content; }
    public void setScore(float score) { this.score = score; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public void setAnonymous(boolean anonymous) { this.anonymous = anonymous; }
}
