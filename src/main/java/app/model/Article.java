package app.model;

import java.util.List;

/**
 * Plain holder, not Parcelable. tags and links start null, so check them before iterating; likes
 * and views start at 0.
 */
public final class Article {

    public String title;

    public String slug;

    public String summary;

    public String author;

    public String category;

    public List<String> tags;

    public long timestamp;

    public String coverUrl;

    public boolean pinned;

    public boolean featured;

    public int likes = 0;

    public int views = 0;

    public boolean read = false;

    public int rating;

    public String permalink;

    public String sourceUrl;

    public List<String> links;

    public long updatedAt;

    public String id, messageId, imagePath;

    public int state;

    public boolean isSent;

}
