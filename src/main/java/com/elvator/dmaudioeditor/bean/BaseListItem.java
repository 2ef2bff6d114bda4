/*
 * Generic list row built on ListItem that carries a title, up to two descriptions, an icon, a
 * resource id and an attached entity. The overridden hooks feed the spoken text and the icon back
 * to ListItem. Constructors either load the title from a string resource through an Activity or
 * take it directly, and the three-argument form delegates to the four-argument one with no second
 * description.
 */
package com.elvator.dmaudioeditor.bean;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

import lombok.Data;

@Data
public class BaseListItem<T> extends ListItem {

    private Drawable image;
    private int itemId;
    private String item;
    private String description;
    private String description2;
    private T entity;
    private boolean withPlay = false;
    public BaseListItem() {
    }

    public BaseListItem(int item_id, Activity activity) {
        this.itemId = item_id;
        this.item = activity.getString(item_id);
    }

    public BaseListItem(int itemId, String item, String description) {
        this.itemId = itemId;
        this.item = item;
        this.description = description;
    }

    public BaseListItem(String item, T entity) {
        this.item = item;
        this.entity = entity;
    }  

    public BaseListItem(String item, String description, T entity) {
        this(item, description, null, entity);
    }

    public BaseListItem(String item, String description, String description2, T entity) {
        this.item = item;
        this.description = description;
        this.entity = entity;
        this.description2 = description2;
    }

    @Override
    protected String getSpeakString() {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(getItem())) {        	
            sb.append(getItem());
        }

        String description = getDescription();
        if (!Fusion.isEmpty(description)) {
            // The Chinese comma goes in only when a title came first, so a lone description has no
            // leading separator.
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append(description);            
        }
        String description2 = getDescription2();
        if (!Fusion.isEmpty(description2)) {
            // The second description is joined with an ASCII comma whether or not earlier text
            // exists.
            sb.append(",").append(description2);
        }        

        return sb.toString();
    }

    @Override
    protected Drawable getIcon() {
        return this.image;
    }
}
