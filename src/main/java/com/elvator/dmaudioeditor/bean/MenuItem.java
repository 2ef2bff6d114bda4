/*
 * A menu row keyed by an int id, with a name and an optional description. The constructors that
 * take a Context resolve string resources; some of them use the id itself as the resource id of
 * the name. The spoken text joins the non-empty name and description.
 */
package com.elvator.dmaudioeditor.bean;

import android.content.Context;
import android.text.TextUtils;

import com.elvator.common.ListItem;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MenuItem extends ListItem {
    public int menuId;
    private String menuName;
    private String menuDescription;

    public MenuItem(int menuId, String menuName) {
        this.menuId = menuId;
        this.menuName = menuName;
    }

    public MenuItem(int menuId, String menuName, String menuDescription) {
        this(menuId, menuName);
        this.menuDescription = menuDescription;
    }

    public MenuItem(int menuId, int menuNameId, Context context) {
        this(menuId, context.getString(menuNameId));
    }

    public MenuItem(int menuId, int menuNameId, Context context, String menuDescription) {
        this(menuId, context.getString(menuNameId), menuDescription);
    }

    public MenuItem(int menuId, int menuNameId, Context context, int menuDescriptionId) {
        this(menuId, context.getString(menuNameId), context.getString(menuDescriptionId));
    }

    public MenuItem(int menuId, Context context) {
        // menuId doubles as a string resource id here. It must name a real string resource, or
        // getString throws.
        this(menuId, context.getString(menuId));
    }

    public MenuItem(int menuId, Context context, String menuDescription) {
        this(menuId, context.getString(menuId), menuDescription);
    }

    public MenuItem(int menuId, Context context, int menuDescriptionId) {
        this(menuId, context.getString(menuId), context.getString(menuDescriptionId));
    }

    @Override
    public String getItem() {
        return menuName;
    }

    @Override
    public String getDescription() {
        // This is null for rows built without a description.
        return menuDescription;
    }

    @Override
    protected String getSpeakString() {
        // For example, name "Save" and description "to file" give "Save，to file". A single set
        // value is spoken alone, and with neither value the text is empty.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(menuName)) {
            sb.append(menuName);
        }
        if (!TextUtils.isEmpty(menuDescription)) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append(menuDescription);
        }
        return sb.toString();
    }
}
