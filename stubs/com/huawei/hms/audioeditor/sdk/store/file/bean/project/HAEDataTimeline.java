// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the saved form of the timeline (a fastjson bean).
package com.huawei.hms.audioeditor.sdk.store.file.bean.project;

import java.util.List;

public class HAEDataTimeline {
    public List<HAEDataLane> assetLaneList;
    public List<HAEDataLane> effectLaneList;
    public long duration;
    public long startTime;
    public long endTime;
    public long currentTime;

    public void setAssetLaneList(List<HAEDataLane> assetLaneList) {
        this.assetLaneList = assetLaneList;
    }

    public void setEffectLaneList(List<HAEDataLane> effectLaneList) {
        this.effectLaneList = effectLaneList;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
}
