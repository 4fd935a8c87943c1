package app.model;

import java.util.List;

/**
 * A food category of the picker with its foods.
 */
public final class FoodSort {
    public int id;
    public String name;
    public List<FoodItem> items;
}
