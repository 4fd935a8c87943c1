package app.model;

/**
 * One system message. pageMark and targetId name the page the message opens, e.g. "report" and
 * the report id.
 */
public final class MessageModel {
    public int messageId;
    public String title;
    public String content;
    public int messageType;
    public boolean read;
    public String timeText;
    public String pageMark;
    public String targetId;
}
