/*
 * Plain holder for one day's summary data and a current-day flag, with no behaviour.
 */
package app.model;

public final class Summary {
    public String babyChange;
    public String momChange;
    public String label;
    public float weight;
    public float height;
    public int day;
    public int order;
    public boolean isCurrentDay;

    public Summary() {}
}
