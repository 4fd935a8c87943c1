package app.model;

import java.util.List;

/**
 * feedbackType starts at -1, and imageList stays null until assigned.
 */
public final class MessageGroup {
    public String name;
    public List<String> imageList;
    public long createdAt;
    public boolean isAsk;
    public int feedbackType = -1;
    public boolean showTime = false;
    public String content;

}
