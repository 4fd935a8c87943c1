package com.dornezo.yunyutong.user.ui.pregnanttools.music;

/**
 * One piece of prenatal music; url is the audio played by MusicService.
 */
public class MusicModel {
    private int id;
    private String title;
    private String imageUrl;
    private String category;
    private int browseCount;
    private String url;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getImageUrl() { return imageUrl; }
    public String getCategory() { return category; }
    public int getBrowseCount() { return browseCount; }
    public String getUrl() { return url; }
    public void setId(int id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setCategory(String category) { this.category = category; }
    public void setBrowseCount(int browseCount) { this.browseCount = browseCount; }
    public void setUrl(String url) { this.url = url; }
}
