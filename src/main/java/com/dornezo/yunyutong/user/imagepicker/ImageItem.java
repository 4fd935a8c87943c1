/*
 * A mutable holder with three public string fields and no behaviour.
 */
package com.dornezo.yunyutong.user.imagepicker;

/**
 * 图片：本地文件路径或网络地址，及其缩略图地址
 */
public class ImageItem {
    public String path;
    public String url;
    public String thumbUrl;
}
