// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// one downloadable item of the online materials service.
package com.huawei.hms.audioeditor.sdk.materials.bean;

public class MaterialsCutContent {
    private String contentId;
    private String contentName;
    private String materialDuration;
    private long materialSize;

    public String getContentId() {
        return contentId;
    }

    public String getContentName() {
        return contentName;
    }

    public String getMaterialDuration() {
        return materialDuration;
    }

    public long getMaterialSize() {
        return materialSize;
    }
}
