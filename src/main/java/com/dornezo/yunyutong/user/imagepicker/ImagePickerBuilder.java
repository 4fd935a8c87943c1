package com.dornezo.yunyutong.user.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.dornezo.yunyutong.user.imagepicker.activity.ImagePickerActivity;

import java.io.Serializable;

/**
 * 选择图片/视频：getInstance().setTitle(..)...start(activity, requestCode)。
 * The chosen files come back to onActivityResult as paths under "selectItems".
 */
public class ImagePickerBuilder implements Serializable {
    public String title;
    public boolean showCamera;
    /** The camera option records a video instead of taking a photo. */
    public boolean cameraVideo;
    public boolean showImage = true;
    public boolean showVideo;
    public boolean filterGif;
    /** At most this many files come back; 0 means no limit. */
    public int maxCount = 1;
    public boolean multiSelect;
    public AlbumConfig albumConfig = new AlbumConfig();

    public static ImagePickerBuilder getInstance() {
        return new ImagePickerBuilder();
    }

    public ImagePickerBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePickerBuilder setShowCamera(boolean showCamera, boolean cameraVideo) {
        this.showCamera = showCamera;
        this.cameraVideo = cameraVideo;
        return this;
    }

    public ImagePickerBuilder setShowImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public ImagePickerBuilder setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    public ImagePickerBuilder filterGif() {
        this.filterGif = true;
        return this;
    }

    public ImagePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** Lets one pick return several files (up to maxCount). */
    public ImagePickerBuilder enableMultiSelect() {
        this.multiSelect = true;
        return this;
    }

    public ImagePickerBuilder setAlbumConfig(AlbumConfig albumConfig) {
        this.albumConfig = albumConfig;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(ImagePickerActivity.EXTRA_BUILDER, this);
        activity.startActivityForResult(intent, requestCode);
    }
}
