package com.dornezo.yunyutong.user.ui.moment.dynamic;

/**
 * A circle (topic) of the community with its counts and whether the user follows it.
 */
public class MomentModel {
    private int id;
    private String name;
    private String image;
    private int browseCount;
    private int postCount;
    private boolean follow;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getImage() { return image; }
    public int getBrowseCount() { return browseCount; }
    public int getPostCount() { return postCount; }
    public boolean isFollow() { return follow; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setImage(String image) { this.image = image; }
    public void setBrowseCount(int browseCount) { this.browseCount = browseCount; }
    public void setPostCount(int postCount) { this.postCount = postCount; }
    public void setFollow(boolean follow) { this.follow = follow; }
}
