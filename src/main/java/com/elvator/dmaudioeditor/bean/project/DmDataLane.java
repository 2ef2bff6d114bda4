/*
 * Serializable audio lane holding its time range, type, mute flag, assets and effects.
 * toHAEDataLine copies these into an SDK lane, handing over each asset as its HAEDataAsset
 * supertype and the effect list as the same list object.
 */
package com.elvator.dmaudioeditor.bean.project;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataAsset;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataEffect;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataLane;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 音频泳道
 */
public @Data
class DmDataLane {
    /**
     * 轨道开始时间
     */
    public long startTime;

    /**
     * 轨道结束时间
     */
    public long endTime;

    /**
     * 轨道类型
     */
    public int type;
    /**
     * 是否静音
     */
    public int mute = 0;

    /**
     * 轨道上面附着的素材
     */
    public List<DmDataAsset> assetList;

    /**
     * asset/filter 特效
     */
    public List<HAEDataEffect> effectList;

    /**
     * Skipped by fastjson in both directions; assetList must not be null here or the stream call
     * throws.
     */
    @JSONField(deserialize=false, serialize=false)
    public HAEDataLane toHAEDataLine(){
        HAEDataLane lane = new HAEDataLane();
        lane.setStartTime(startTime);
        lane.setEndTime(endTime);
        lane.setType(type);
        lane.setMute(mute);
        // The cast only widens the type, so the SDK lane holds the same asset objects, not copies.
        lane.setAssetList(assetList.stream().map(asset -> (HAEDataAsset)asset).collect(Collectors.toList()));
        lane.setEffectList(effectList);
        return lane;
    }

}
