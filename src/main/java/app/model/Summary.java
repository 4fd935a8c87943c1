package app.model;

/**
 * Plain value holder with no parceling. Unset fields stay null, 0 or false.
 */
public final class Summary {
    public String title;
    public String description;
    public String label;
    public float minValue;
    public float maxValue;
    public int count;
    public int order;
    public boolean visible;

    public Summary() {}
}
