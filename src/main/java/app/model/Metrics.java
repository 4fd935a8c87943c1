package app.model;

/**
 * Plain holder; nothing checks that id is at most increaseType.
 */
public final class Metrics {

    public int pregnantDays;
    public int increaseType;
    public int id;
    public float increaseValue;
    public long recordDate;
    public float weight;
}
