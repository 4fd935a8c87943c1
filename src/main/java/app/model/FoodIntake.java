package app.model;

/**
 * One intake level of the food picker, e.g. a small or a large helping.
 */
public final class FoodIntake {
    public String title;
}
