/*
 * Holds one moment of one of three kinds, with its author, circle, counters and flags, and can be
 * passed between components as a Parcelable. writeToParcel and the Parcel constructor move every
 * instance field in one fixed order, which differs from the declaration order, and CREATOR
 * rebuilds objects through that constructor. originalModel is another instance of this class and
 * is parcelled recursively. The no-argument constructor plus setters build instances field by
 * field.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MomentDetailModel implements Parcelable {

    /**
     * The three values type is meant to take; nothing in this class checks that type is one of
     * them.
     */
    public static final int TYPE_DYNAMIC = 0;
    public static final int TYPE_ARTICLE = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Public, static and not final, so any code can reassign this key; senders and readers must
     * see the same value for an extra to be found.
     */
    public static String INTENT_MOMENT_DETAIL = "intent_moment_detail";

    private int type;           //0:动态 1:文章 2:视频
    private String id;
    private long createTime;    //创建时间
    private String timeText;

    private String articleSummary;  //文章摘要

    private List<String> images;
    private float width;
    private float height;
    private String videoUrl;
    private String videoImage;
    private long videoDuration;     //时长  视频
    private String content;
    private String category;    //分类
    /**
     * Because this is the same class, a chain of originals is written and read one level at a
     * time; a null original is allowed and reads back as null.
     */
    private MomentDetailModel originalModel;  //原始动态

    private String title;

    private String userId;
    private String userName;
    private String userAvatar;
    private int userType;
    private boolean isFollow;
    private int status;

    private String circleName;  //圈子名称
    private int circleId;

    private boolean isLike;
    private int likeCount; //点赞数
    private int commentCount;   //评论数
    private int browseCount;    //浏览数

    private boolean isTop;  //是否置顶
    private boolean isHot;  //是否热门

    private boolean isSelf;     //属于我自己的
    private boolean isSelfView;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel has no field names, so
     * adding, moving or removing a call on only one side shifts every later value and yields wrong
     * data or a failed read.
     */
    public MomentDetailModel(Parcel in) {
        id = in.readString();
        userId = in.readString();
        userAvatar = in.readString();
        userName = in.readString();
        title = in.readString();
        content = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        isFollow = in.readByte() != 0;
        isLike = in.readByte() != 0;
        category = in.readString();
        commentCount = in.readInt();
        browseCount = in.readInt();
        likeCount = in.readInt();
        isTop = in.readByte() != 0;
        isHot = in.readByte() != 0;
        type = in.readInt();
        userType = in.readInt();
        videoUrl = in.readString();
        videoImage = in.readString();
        videoDuration = in.readLong();
        // Pairs with writeStringList; a null list comes back as null rather than as an empty list.
        images = in.createStringArrayList();
        circleName = in.readString();
        articleSummary = in.readString();
        isSelfView = in.readByte() != 0;
        circleId = in.readInt();
        timeText = in.readString();
        createTime = in.readLong();
        // This class's loader is needed to find CREATOR for the nested model; the read recurses
        // into this constructor until it meets a null original.
        originalModel = in.readParcelable(MomentDetailModel.class.getClassLoader());
        isSelf = in.readByte() != 0;
        status = in.readInt();
        width = in.readFloat();
        height = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(userAvatar);
        dest.writeString(userName);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeByte((byte) (isFollow ? 1 : 0));
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeString(category);
        dest.writeInt(commentCount);
        dest.writeInt(browseCount);
        dest.writeInt(likeCount);
        dest.writeByte((byte) (isTop ? 1 : 0));
        dest.writeByte((byte) (isHot ? 1 : 0));
        dest.writeInt(type);
        dest.writeInt(userType);
        dest.writeString(videoUrl);
        dest.writeString(videoImage);
        dest.writeLong(videoDuration);
        dest.writeStringList(images);
        dest.writeString(circleName);
        dest.writeString(articleSummary);
        dest.writeByte((byte) (isSelfView ? 1 : 0));
        dest.writeInt(circleId);
        dest.writeString(timeText);
        dest.writeLong(createTime);
        // The flags are passed through so the nested model is written under the same rules as this
        // one.
        dest.writeParcelable(originalModel, flags);
        dest.writeByte((byte) (isSelf ? 1 : 0));
        dest.writeInt(status);
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires a public static field named CREATOR; the framework finds it by
     * reflection and uses it to build objects from parcels.
     */
    public static final Creator<MomentDetailModel> CREATOR = new Creator<MomentDetailModel>() {
        @Override
        public MomentDetailModel createFromParcel(Parcel in) {
            return new MomentDetailModel(in);
        }

        @Override
        public MomentDetailModel[] newArray(int size) {
            // Only allocates the array; every slot starts null.
            return new MomentDetailModel[size];
        }
    };

    /**
     * Used when building a model with setters; every field starts at its default of null, 0, 0f or
     * false.
     */
    public MomentDetailModel() {
    }

    public String getArticleSummary() {
        return articleSummary;
    }

    public int getBrowseCount() {
        return browseCount;
    }

    public String getCategory() {
        return category;
    }

    public int getCircleId() {
        return circleId;
    }

    public String getCircleName() {
        return circleName;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public float getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored list itself, so changes made through it change this model and the next
     * parcel written from it.
     */
    public List<String> getImages() {
        return images;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Returns the stored reference, not a copy.
     */
    public MomentDetailModel getOriginalModel() {
        return originalModel;
    }

    public int getStatus() {
        return status;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserType() {
        return userType;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public float getWidth() {
        return width;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public boolean isHot() {
        return isHot;
    }

    public boolean isLike() {
        return isLike;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public boolean isSelfView() {
        return isSelfView;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setArticleSummary(String articleSummary) {
        this.articleSummary = articleSummary;
    }

    public void setBrowseCount(int browseCount) {
        this.browseCount = browseCount;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCircleId(int circleId) {
        this.circleId = circleId;
    }

    public void setCircleName(String circleName) {
        this.circleName = circleName;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFollow(boolean follow) {
        isFollow = follow;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setHot(boolean hot) {
        isHot = hot;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the caller's list itself; later changes to that list show up here.
     */
    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setOriginalModel(MomentDetailModel originalModel) {
        this.originalModel = originalModel;
    }

    public void setSelf(boolean self) {
        isSelf = self;
    }

    public void setSelfView(boolean selfView) {
        isSelfView = selfView;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    /**
     * Accepts any int; the TYPE_ constants name the three expected values.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoImage(String videoImage) {
        this.videoImage = videoImage;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
