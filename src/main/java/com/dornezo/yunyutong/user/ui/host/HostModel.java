/*
 * Holds one tab's name, mark, url, show flag, two image urls and two drawables. The image urls can
 * only be set through the full constructor, while url and show have setters but no getters here.
 */
package com.dornezo.yunyutong.user.ui.host;

import android.graphics.drawable.Drawable;

/**
 * One tab of the bottom menu. mark names the page the tab opens; the icons are loaded from the
 * two image urls.
 */
public class HostModel {
    private String url;
    private String name;
    private String mark;
    private String imageNormalUrl;
    private String imageCheckedUrl;
    private boolean show;
    /**
     * Both drawables stay null until their setters are called; nothing in this class loads them
     * from the urls, so readers must handle a missing icon.
     */
    private Drawable imageNormal;
    private Drawable imageChecked;

    /**
     * Leaves every field null or false. The image urls then stay null, since they have no setter.
     */
    public HostModel() {
    }

    public HostModel(String url, String name, String mark, String imageNormalUrl, String imageCheckedUrl, boolean show) {
        this.url = url;
        this.name = name;
        this.mark = mark;
        this.imageNormalUrl = imageNormalUrl;
        this.imageCheckedUrl = imageCheckedUrl;
        this.show = show;
    }

    public String getName() { return name; }
    public String getMark() { return mark; }
    public String getImageNormalUrl() { return imageNormalUrl; }
    public String getImageCheckedUrl() { return imageCheckedUrl; }
    public Drawable getImageNormal() { return imageNormal; }
    public Drawable getImageChecked() { return imageChecked; }
    public void setName(String name) { this.name = name; }
    public void setUrl(String url) { this.url = url; }
    public void setShow(boolean show) { this.show = show; }
    public void setMark(String mark) { this.mark = mark; }
    public void setImageNormal(Drawable imageNormal) { this.imageNormal = imageNormal; }
    public void setImageChecked(Drawable imageChecked) { this.imageChecked = imageChecked; }
}
