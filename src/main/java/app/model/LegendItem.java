package app.model;

/**
 * One legend row of a chart: the line's label and colour.
 */
public final class LegendItem {
    public String label;
    public int color;

    public LegendItem(String label, int color) {
        this.label = label;
        this.color = color;
    }
}
