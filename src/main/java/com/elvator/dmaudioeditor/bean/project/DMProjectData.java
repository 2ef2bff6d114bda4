/*
 * Mutable project snapshot that converts to the SDK's HAEDataProject: scalar fields are copied one
 * by one, the timeline and each lane convert through their own methods, and editorProperty is
 * passed as the same object.
 */
package com.elvator.dmaudioeditor.bean.project;

import com.elvator.dmaudioeditor.bean.AEAudioLane;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataEditorProperty;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataProject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class DMProjectData{
    private String id;
    private String templateId = "";
    private long createTime;
    private long updateTime;
    private String name;
    private long storageSize;
    private String description;
    private DmDataTimeLine timeline;
    private List<DmDataLane> assetLaneList;
    private HAEDataEditorProperty editorProperty;
    /**
     * toHAEData does not carry this field into HAEDataProject, nor lastIndex or lockPlayTime.
     */
    private List<AEAudioLane> aeAudioLanes = new ArrayList<>();

    private int lastIndex;
    private long lockPlayTime;

    public HAEDataProject toHAEData(){
        HAEDataProject data = new HAEDataProject(id);
        data.setTemplateId(templateId);
        data.setCreateTime(createTime);
        data.setUpdateTime(updateTime);
        data.setName(name);
        data.setStorageSize(storageSize);
        data.setDescription(description);
        // timeline and assetLaneList must be set beforehand; if either is null, this line or the
        // next throws NullPointerException.
        data.setTimeline(timeline.toHAETimeLane());
        data.setAssetLaneList(assetLaneList.stream().map(DmDataLane::toHAEDataLine).collect(Collectors.toList()));
        data.setEditorProperty(editorProperty);
        return data;
    }
}
