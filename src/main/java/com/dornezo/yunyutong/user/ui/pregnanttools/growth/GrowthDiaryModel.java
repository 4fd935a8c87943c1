/*
 * Holds one diary entry parsed from a server record: id, text, record time as a number and as
 * display text, and image URLs. GrowthDiaryActivity fills it, and GrowthDiaryAdapter reads it for
 * display and delete.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.growth;

import java.util.List;

public class GrowthDiaryModel {
    private String content;
    /**
     * Server id that requestDelete sends back.
     */
    private int id;
    /**
     * Stays null when the record had no images array; the adapter hides the grid for null or
     * empty.
     */
    private List<String> listImage;
    private long recordTime;
    private String recordTimeStr;

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public List<String> getListImage() {
        return listImage;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public String getRecordTimeStr() {
        return recordTimeStr;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setListImage(List<String> listImage) {
        this.listImage = listImage;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public void setRecordTimeStr(String recordTimeStr) {
        this.recordTimeStr = recordTimeStr;
    }
}
