// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the saved form of a project (a fastjson bean).
package com.huawei.hms.audioeditor.sdk.store.file.bean.project;

import java.util.List;

public class HAEDataProject {
    public String id;
    public String templateId = "";
    public long createTime;
    public long updateTime;
    public String name;
    public long storageSize;
    public String description;
    public HAEDataTimeline timeline;
    public List<HAEDataLane> assetLaneList;
    public HAEDataEditorProperty editorProperty;

    public HAEDataProject(String id) {
        this.id = id;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStorageSize(long storageSize) {
        this.storageSize = storageSize;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTimeline(HAEDataTimeline timeline) {
        this.timeline = timeline;
    }

    public void setAssetLaneList(List<HAEDataLane> assetLaneList) {
        this.assetLaneList = assetLaneList;
    }

    public void setEditorProperty(HAEDataEditorProperty editorProperty) {
        this.editorProperty = editorProperty;
    }
}
