/*
 * Plain mutable holder of five public fields, with no validation.
 */
package app.model;

public final class LogEntry {
    public String babyId;
    public String name;
    public long timeMillis;
    public int rowKind;
    public int gender;
}
