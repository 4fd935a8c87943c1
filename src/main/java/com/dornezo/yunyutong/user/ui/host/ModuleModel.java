package com.dornezo.yunyutong.user.ui.host;

/**
 * A module or tool entry. mark selects the native page; otherwise url is opened as an H5 page.
 */
public class ModuleModel {
    private int id;
    private String name;
    private String image;
    private String mark;
    private String url;

    public String getName() { return name; }
    public String getImage() { return image; }
    public String getMark() { return mark; }
    public String getUrl() { return url; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setImage(String image) { this.image = image; }
    public void setMark(String mark) { this.mark = mark; }
    public void setUrl(String url) { this.url = url; }
}
