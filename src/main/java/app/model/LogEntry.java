package app.model;

/**
 * Plain holder, not Parcelable; every field starts at null or 0.
 */
public final class LogEntry {
    public String title;
    public String summary;
    public long timeMillis;
    public int count;
    public int level;
}
