package app.model;

/**
 * Plain holder; canCancel defaults to false and is not derived from price.
 */
public final class Measurement2 {
    public float price;
    public String imageUrl;
    public boolean canCancel;
    public String name;
}
