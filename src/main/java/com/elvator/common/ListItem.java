/*
 * Base list item whose overridable hooks default to empty values and are mapped onto the common
 * row's title, description, icon and speech accessors. Subclasses override only the hooks they
 * need, and sorting uses the item text.
 */
package com.elvator.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elvator.common.view.CommonListDfItem;

/**
 * 列表项基类。子类通过getItem/getDescription/getIconResourceId/getIcon提供显示内容，
 * 通过getSpeakString提供朗读内容；这里把它们接到CommonListDfItem的标题、描述、图标和朗读上。
 */
public class ListItem extends CommonListDfItem implements Comparable {
    /**
     * 占位项：真正的数据尚未加载，出现在屏幕上时由ListTouchFormActivity.updateItems填充。
     */
    public boolean isDummy = false;

    public ListItem() {
    }

    protected String getItem() {
        return null;
    }

    protected String getDescription() {
        return null;
    }

    /**
     * 默认朗读：项目文字，有描述时再加逗号和描述。
     */
    protected String getSpeakString() {
        String item = getItem();
        String description = getDescription();
        if (description == null || description.length() == 0) {
            return item;
        }
        // Example: item null and description "Off" give ",Off". With a null or empty description
        // the item is returned as it is, which may itself be null.
        return (item == null ? "" : item) + "," + description;
    }

    /**
     * 0或CommonListDfItem.ICON_ID_NOT_SET表示没有图标。
     */
    protected int getIconResourceId() {
        return ICON_ID_NOT_SET;
    }

    protected Drawable getIcon() {
        return null;
    }

    /**
     * 详细说明，提示级别为2时朗读并以Toast显示。
     */
    public String getDetailedIntro() {
        return null;
    }

    @Override
    public Object getCommonTitle() {
        return getItem();
    }

    @Override
    public Object getCommonDescription() {
        return getDescription();
    }

    @Override
    public int getCommonIconId() {
        int id = getIconResourceId();
        // A zero id from a subclass is normalised to ICON_ID_NOT_SET, so the row treats both the
        // same way.
        return id == 0 ? ICON_ID_NOT_SET : id;
    }

    @Override
    public Drawable getCommonIcon(Context context) {
        return getIcon();
    }

    @Override
    protected String getDfCommonSpeakString(Context context) {
        return getSpeakString();
    }

    /**
     * 默认按项目文字排序。
     */
    @Override
    public int compareTo(Object o) {
        String a = getItem();
        // The cast throws ClassCastException if the other object is not a ListItem. Null texts
        // compare as empty strings, so they sort first.
        String b = ((ListItem) o).getItem();
        return (a == null ? "" : a).compareTo(b == null ? "" : b);
    }
}
