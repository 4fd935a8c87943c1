/*
 * Holds one merchant comment: author name and icon, text, a display time text, star score,
 * anonymous flag and image urls. id, userId and createTime have setters but no getters here.
 * timeText is kept apart from createTime, so the shown time is whatever text was set, not derived
 * from createTime. listImage stays null until set.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import java.util.List;

/**
 * A user's comment on a merchant, with its images.
 */
public class MerchantCommentModel {
    private String id;
    private int userId;
    private String userName;
    private String userIcon;
    private String content;
    private String timeText;
    private float score;
    private long createTime;
    private boolean anonymous;
    private List<String> listImage;

    public String getUserName() { return userName; }
    public String getUserIcon() { return userIcon; }
    public String getContent() { return content; }
    public String getTimeText() { return timeText; }
    public float getScore() { return score; }
    public boolean isAnonymous() { return anonymous; }
    public List<String> getListImage() { return listImage; }
    public void setId(String id) { this.id = id; }
    public void setUserId(int userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setUserIcon(String userIcon) { this.userIcon = userIcon; }
    public void setContent(String content) { this.content = content; }
    public void setTimeText(String timeText) { this.timeText = timeText; }
    public void setScore(float score) { this.score = score; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public void setAnonymous(boolean anonymous) { this.anonymous = anonymous; }
    public void setListImage(List<String> listImage) { this.listImage = listImage; }
}
