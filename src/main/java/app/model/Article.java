package app.model;

import java.util.List;

/**
 * Plain holder, not Parcelable. imageUrls and thumbUrls start null, so check them before
 * iterating; messageType and views start at 0.
 */
public final class Article {

    public String title;

    public String phoneNum;

    public String content;

    public String userIcon;

    public String audioUrl;

    public List<String> imageUrls;

    public long timestamp;

    public String coverUrl;

    public boolean pinned;

    public boolean featured;

    public int messageType = 0;

    public int views = 0;

    public boolean read = false;

    public int rating;

    public String inquiryId;

    public String audioPath;

    public List<String> thumbUrls;

    public long audioTime;

    public String id, messageId, imagePath;

    public int state;

    public boolean isSent;

}
