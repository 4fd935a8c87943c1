package com.dornezo.yunyutong.user.ui.hospital;

/**
 * One choice of a hospital filter; checked marks the selected one.
 */
public class HospitalFilterModel {
    private int id;
    private String name;
    private boolean checked;

    public int getId() { return id; }
    public String getName() { return name; }
    public boolean isChecked() { return checked; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
