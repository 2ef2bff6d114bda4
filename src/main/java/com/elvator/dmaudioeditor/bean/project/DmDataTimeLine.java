/*
 * Serializable timeline holding the asset and effect lane lists plus duration, start, end and
 * cursor times. toHAETimeLane builds an SDK timeline from these, converting every lane through
 * DmDataLane.toHAEDataLine.
 */
package com.elvator.dmaudioeditor.bean.project;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataTimeline;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DmDataTimeLine{

    //素材轨道，不是主轨的轨道,CoverLane & FxLane
    public List<DmDataLane> assetLaneList = new ArrayList<>();

    //fxLane相关的
    public List<DmDataLane> effectLaneList = new ArrayList<>();

    //总时长
    public long duration;

    //轨道开始时间
    public long startTime;

    //轨道结束时间
    public long endTime;

    //游标时间戳
    public long currentTime;

    /**
     * Skipped by fastjson; the lane lists start empty, so a fresh timeline converts to empty
     * lists, but any lane with a null asset list makes this throw.
     */
    @JSONField(deserialize=false, serialize=false)
    public HAEDataTimeline toHAETimeLane(){
        HAEDataTimeline timeline = new HAEDataTimeline();
        timeline.setDuration(duration);
        timeline.setStartTime(startTime);
        timeline.setEndTime(endTime);
        timeline.setCurrentTime(currentTime);

        timeline.setAssetLaneList(assetLaneList.stream().map(DmDataLane::toHAEDataLine).collect(Collectors.toList()));
        timeline.setEffectLaneList(effectLaneList.stream().map(DmDataLane::toHAEDataLine).collect(Collectors.toList()));

        return timeline;
    }
}
