/*
 * Plain holder of two public float fields, both starting at zero.
 */
package app.model;

public final class Offset {
    public float pregnantWeek, weight;
}
