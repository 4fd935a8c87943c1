package app.model;

/**
 * Plain holder; valid defaults to false and is not derived from value.
 */
public final class Measurement2 {
    public float value;
    public String unit;
    public boolean valid;
    public String name;
}
