package app.model;

/**
 * One food of the picker; sortId is the id of its FoodSort.
 */
public final class FoodItem {
    public int id;
    public String name;
    public int sortId;
}
