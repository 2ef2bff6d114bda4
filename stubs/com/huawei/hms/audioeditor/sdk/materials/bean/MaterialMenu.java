// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// a top-level category of the online materials service.
package com.huawei.hms.audioeditor.sdk.materials.bean;

public class MaterialMenu {
    private String menuId;
    private String menuName;

    public String getMenuId() {
        return menuId;
    }

    public String getMenuName() {
        return menuName;
    }
}
