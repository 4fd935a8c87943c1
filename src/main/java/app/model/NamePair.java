/*
 * Mutable string pair; the constructor stores both arguments as given.
 */
package app.model;

public final class NamePair {
    public String first, second;
    public NamePair(String first, String second) { this.first = first; this.second = second; }
}
