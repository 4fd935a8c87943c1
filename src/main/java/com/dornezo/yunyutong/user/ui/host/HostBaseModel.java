/*
 * Holds the settings for one section of the host screen. It stores an integer component kind taken
 * from the constants below, a title, a visibility flag and a page size. Its content is either a
 * single data object or a list of items.
 */
package com.dornezo.yunyutong.user.ui.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostBaseModel {

    /**
     * These are the component kinds stored in componentType. They are plain ints, and
     * setComponentType accepts any int without checking it against this set.
     */
    public static final int COMPONENT_MESSAGE = 0;
    public static final int COMPONENT_MODULE = 1;
    public static final int COMPONENT_DOCTOR = 3;
    public static final int COMPONENT_COURSE = 4;
    public static final int COMPONENT_BANNER = 5;
    public static final int COMPONENT_BLANK = 6;
    public static final int COMPONENT_TOOL = 7;
    public static final int COMPONENT_SEARCH = 8;
    public static final int COMPONENT_MERCHANT = 9;
    public static final int COMPONENT_HOSPITAL = 10;
    public static final int COMPONENT_PREGNANT_SCHOOL = 11;
    public static final int COMPONENT_MODULE_LIBRARY = 12;

    private int componentType;
    private Object data;
    private String title;
    private boolean isShow;
    /**
     * Created once and never reassigned, so each setListData call refills this same list instance.
     */
    private List listData = new ArrayList<>();
    private int pageSize;

    /**
     * The list is cleared before the copy, so a call replaces the items rather than appending to
     * them, and anyone holding the list from getListData sees the new contents. A null collection
     * makes addAll throw after the list has already been emptied.
     */
    public void setListData(Collection collection) {
        listData.clear();
        listData.addAll(collection);
    }

    public int getComponentType() {
        return componentType;
    }

    public Object getData() {
        return data;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it alter this model.
     */
    public List getListData() {
        return listData;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setComponentType(int componentType) {
        this.componentType = componentType;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
