package app.model;

/**
 * Plain holder; bindingStatus and bindingTime start at 0 and nothing validates them.
 */
public final class Tally {
    public String meterTitle;
    public int bindingStatus;
    public long bindingTime;
}
