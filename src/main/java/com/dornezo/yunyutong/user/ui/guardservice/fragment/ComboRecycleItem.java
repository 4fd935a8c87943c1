/*
 * Holds one combo's id, title, price and day count, filled by setters and read by getters. Nothing
 * checks the values, so a zero or negative price or day count is kept as set.
 */
package com.dornezo.yunyutong.user.ui.guardservice.fragment;

/**
 * A renewal combo: days of service for a price.
 */
public class ComboRecycleItem {
    private int id;
    private String title;
    private double price;
    private int day;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public double getPrice() { return price; }
    public int getDay() { return day; }
    public void setId(int id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setPrice(double price) { this.price = price; }
    public void setDay(int day) { this.day = day; }
}
