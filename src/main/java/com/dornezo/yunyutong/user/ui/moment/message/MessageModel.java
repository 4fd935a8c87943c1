/*
 * Holds one row of the message list. MessageFragment fills it from a records entry, and
 * MessageAdapter reads it to bind a row.
 */
package com.dornezo.yunyutong.user.ui.moment.message;

class MessageModel {

    private String userName;
    private String userAvatar;
    /**
     * The other user's id, placed in the chat page URL when the row is tapped.
     */
    private String toUserId;
    private String content;
    /**
     * A display-ready time string taken from msg_time_text, which the adapter shows, while
     * messageTime holds the raw msg_time number.
     */
    private String messageTimeText;
    private long messageTime;
    /**
     * Chooses the preview the adapter shows, and values outside 0 to 2 give an empty preview.
     */
    private int messageType;
    /**
     * True only when the server's read_status was 1, while false makes the adapter show the unread
     * dot.
     */
    private boolean isRead;

    public MessageModel() {
    }

    public String getContent() {
        return content;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public String getMessageTimeText() {
        return messageTimeText;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getToUserId() {
        return toUserId;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageTimeText(String messageTimeText) {
        this.messageTimeText = messageTimeText;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
