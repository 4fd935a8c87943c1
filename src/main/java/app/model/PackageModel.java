package app.model;

/**
 * A monthly inquiry package of a doctor (inquiry_month_pkg_list).
 */
public final class PackageModel {
    public int id;
    public String title;
    public String description;
    public float currentPrice;
    public float discountPrice;
    public int days;
}
