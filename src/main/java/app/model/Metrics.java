package app.model;

/**
 * Plain holder; nothing checks that minValue is at most maxValue.
 */
public final class Metrics {

    public int steps;
    public int maxValue;
    public int minValue;
    public float step;
    public long durationMs;
    public float tolerance;
}
