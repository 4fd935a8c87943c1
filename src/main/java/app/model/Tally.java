package app.model;

/**
 * Plain holder; count and timestamp start at 0 and nothing validates them.
 */
public final class Tally {
    public String label;
    public int count;
    public long timestamp;
}
