/*
 * Mutable holder for one comment as PostCommentAdapter shows it. It has only getters and setters
 * with no checks, so its fields stay null, 0 or false until they are set. A reply points to the
 * comment it answers through preComment.
 */
package com.dornezo.yunyutong.user.ui.moment;

public class PostCommentModel {
    private String id;
    private String userAvatar;
    private String userName;
    private String timeText;
    private int likeCount;
    /**
     * PostCommentAdapter flips this, along with likeCount, only after the like request succeeds.
     */
    private boolean isLike;
    private String content;
    private int replyCount;
    private PostCommentModel preComment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public PostCommentModel getPreComment() {
        return preComment;
    }

    public void setPreComment(PostCommentModel preComment) {
        this.preComment = preComment;
    }
}
