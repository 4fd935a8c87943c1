/*
 * Holds one section of search results: a title, a component type from the COMPONENT_ constants, a
 * single data object, a list of items and two flags. Only the list has its own replace and append
 * methods.
 */
package com.dornezo.yunyutong.user.ui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchBaseModel {

    public static final int COMPONENT_MODULE = 0;
    public static final int COMPONENT_POST = 1;
    public static final int COMPONENT_MOMENT = 2;
    public static final int COMPONENT_MERCHANT = 3;
    public static final int COMPONENT_DOCTOR = 4;
    public static final int COMPONENT_USER = 5;
    public static final int COMPONENT_TOOL = 6;
    private String title;// 标题
    private Object data;// 数据
    private int showStatus;
    /**
     * -1 matches none of the COMPONENT_ constants, so a model whose type was never set can be told
     * apart.
     */
    private int componentType = -1;// 组件类型
    private List listData = new ArrayList<>(); // 数据集合
    private boolean isAdd = false;
    private boolean needTitle = false;

    /**
     * Clears and refills the same list object, so a reference taken from getListData stays valid
     * and sees the new contents. An empty collection leaves the list empty, and null throws from
     * addAll after the list has already been cleared.
     */
    public void setListData(Collection collection) {
        listData.clear();
        listData.addAll(collection);
    }

    /**
     * Appends without clearing, so adding the same items twice keeps both copies.
     */
    public void addData(Collection collection) {
        listData.addAll(collection);
    }

    public int getComponentType() {
        return componentType;
    }

    public Object getData() {
        return data;
    }

    public List getListData() {
        return listData;
    }

    public int getShowStatus() {
        return showStatus;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public boolean isNeedTitle() {
        return needTitle;
    }

    public void setAdd(boolean add) {
        isAdd = add;
    }

    public void setComponentType(int componentType) {
        this.componentType = componentType;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setNeedTitle(boolean needTitle) {
        this.needTitle = needTitle;
    }

    public void setShowStatus(int showStatus) {
        this.showStatus = showStatus;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
