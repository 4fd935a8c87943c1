/*
 * A mutable data holder for one notification about someone's interaction with a post, read by
 * MessageAdapter to build one list row. The adapter uses messageType to pick which content field
 * to show and postType to pick the post preview. Each message kind fills its own group of fields:
 * commentContent for comments, the reply pair for replies, forwardContent for forwards and
 * likeCommentContent for likes on a comment. Every getter and setter reads or writes one field
 * with no checks. Unset ints default to 0 and unset strings to null.
 */
package com.dornezo.yunyutong.user.ui.moment.usercenter;

import java.util.List;

public class DynamicMessageModel {
    // type of message, 0-like, 1-comment, 2-reply, 3-forward, 4-like on a comment
    private int messageType;
    /**
     * The adapter shows commentContent only when this is 1. Any other value, including the default
     * 0, shows a deleted-comment placeholder in the secondary color.
     */
    private int commentStatus;
    private int replyPreviousCommentStatus;
    private int replyCommentStatus;//1 = active, otherwise deleted
    /**
     * This is put into the article link opened when the row is tapped.
     */
    private int postId;
    private String postContent;
    /**
     * Shown in the row exactly as given, with no formatting here.
     */
    private String timeText;//发布时间
    /**
     * Defaults to false, so a model shows the unread marker until setRead(true) is called.
     */
    private boolean isRead;
    private String postTitle;//文章标题
    private String interactUserName;

    /**
     * Only one of these three is shown, chosen by messageType: 1 uses commentContent, 4 uses
     * likeCommentContent and 3 uses forwardContent.
     */
    private String commentContent;
    private String likeCommentContent;
    private String forwardContent;

    /**
     * When the post has no images, 0 shows postContent and 1 shows postTitle as the text preview.
     */
    private int postType;//2 代表视频

    private String videoCover;//视频的封面
    /**
     * Only the first entry is shown. A null or empty list falls back to the text preview.
     */
    private List<String> images;

    private int messageId;
    private String interactUserAvatar;

    /**
     * Used when messageType is 2: the earlier comment fills the preview, and the reply shows only
     * if replyCommentStatus is 1.
     */
    private String replyPreviousCommentContent;
    private String replyCommentContent;

    public String getCommentContent() {
        return commentContent;
    }

    public int getCommentStatus() {
        return commentStatus;
    }

    public String getForwardContent() {
        return forwardContent;
    }

    public List<String> getImages() {
        return images;
    }

    public String getInteractUserAvatar() {
        return interactUserAvatar;
    }

    public String getInteractUserName() {
        return interactUserName;
    }

    public String getLikeCommentContent() {
        return likeCommentContent;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getPostContent() {
        return postContent;
    }

    public int getPostId() {
        return postId;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public int getPostType() {
        return postType;
    }

    public String getReplyCommentContent() {
        return replyCommentContent;
    }

    public int getReplyCommentStatus() {
        return replyCommentStatus;
    }

    public String getReplyPreviousCommentContent() {
        return replyPreviousCommentContent;
    }

    public int getReplyPreviousCommentStatus() {
        return replyPreviousCommentStatus;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public void setCommentStatus(int commentStatus) {
        this.commentStatus = commentStatus;
    }

    public void setForwardContent(String forwardContent) {
        this.forwardContent = forwardContent;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getImages.
     */
    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setInteractUserAvatar(String interactUserAvatar) {
        this.interactUserAvatar = interactUserAvatar;
    }

    public void setInteractUserName(String interactUserName) {
        this.interactUserName = interactUserName;
    }

    public void setLikeCommentContent(String likeCommentContent) {
        this.likeCommentContent = likeCommentContent;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setPostContent(String postContent) {
        this.postContent = postContent;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setReplyCommentContent(String replyCommentContent) {
        this.replyCommentContent = replyCommentContent;
    }

    public void setReplyCommentStatus(int replyCommentStatus) {
        this.replyCommentStatus = replyCommentStatus;
    }

    public void setReplyPreviousCommentContent(String replyPreviousCommentContent) {
        this.replyPreviousCommentContent = replyPreviousCommentContent;
    }

    public void setReplyPreviousCommentStatus(int replyPreviousCommentStatus) {
        this.replyPreviousCommentStatus = replyPreviousCommentStatus;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }
}
