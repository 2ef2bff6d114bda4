// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the saved form of a lane (a fastjson bean).
package com.huawei.hms.audioeditor.sdk.store.file.bean.project;

import java.util.List;

public class HAEDataLane {
    public long startTime;
    public long endTime;
    public int type;
    public int mute;
    public List<HAEDataAsset> assetList;
    public List<HAEDataEffect> effectList;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public void setAssetList(List<HAEDataAsset> assetList) {
        this.assetList = assetList;
    }

    public void setEffectList(List<HAEDataEffect> effectList) {
        this.effectList = effectList;
    }
}
