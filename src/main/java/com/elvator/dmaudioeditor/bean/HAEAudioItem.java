/*
 * Wraps an SDK audio lane as a row on the mixing screen and adds a display name, a lane kind and
 * an index. The title is built from the name and index. Both description lines are recomputed on
 * each call from the lane's assets, duration, start time and end time, all formatted as
 * milliseconds. getPosition turns the lane's zero-based index into a one-based number.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.LaneBaseType;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * @description 混音主页条目
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class HAEAudioItem extends BaseListItem {

    private HAEAudioLane haeAudioLane;
    //---------------------扩展------------------------
    /**
     * 音轨名称
     */
    private String name;
    /**
     * 音轨类型
     */
    private LaneBaseType type;
    /**
     * 音轨索引
     */
    private int index;
    //---------------------扩展------------------------

    public HAEAudioItem(HAEAudioLane haeAudioLane, LaneBaseType type) {
        this.haeAudioLane = haeAudioLane;
        this.type = type;
    }

    public HAEAudioItem(HAEAudioLane haeAudioLane, String name, LaneBaseType type, int index) {
        this.haeAudioLane = haeAudioLane;
        // A name made only of "轨道" followed by digits is stored as empty, so the title falls back
        // to the index alone. Other names are kept as given.
        if (!Fusion.isEmpty(name) && name.matches("^轨道\\d+$")) {
            //轨道001无任何意义
            this.name = "";
        } else {
            this.name = name;
        }
        this.type = type;
        this.index = index;
    }

    @Override
    public String getItem() {
        StringBuilder builder = new StringBuilder();
        if (Fusion.isEmpty(name)) {
            builder.append("");
        } else {
            builder.append(name);
        }
        // The bracketed index is added only when it is positive and the name is empty or not of
        // that default form. For example, "Vocals" with index 2 gives "Vocals【2】", and an empty
        // name with index 0 gives "".
        if (index > 0 && (Fusion.isEmpty(name) || !name.matches("^轨道\\d+$"))) {
            builder.append("【").append(index).append("】");
        }
        return builder.toString();
    }

    @Override
    public String getDescription() {
        List<HAEAsset> laneAssets = getLaneAssets();
        // Any type other than mix is labelled ordinary. The lane must be set, since its assets and
        // duration are read here.
        return "类型：" + (type == LaneBaseType.mix ? "混合" : "普通") + "，共" + laneAssets.size() + "个资源，轨道时长：" + TimeUtil.formatTimeTaskForMs(haeAudioLane.getDuration());
    }

    @Override
    public String getDescription2() {
        return "时间线上位置：" + TimeUtil.formatTimeTaskForMs(haeAudioLane.getStartTime()) + "至" + TimeUtil.formatTimeTaskForMs(haeAudioLane.getEndTime());
    }

    public List<HAEAsset> getLaneAssets() {
        return haeAudioLane.getAssets();
    }

    /**
     * 获取顺序值（索引+1）
     */
    public int getPosition() {
        // This reads the lane's own index, not the index field, so the two values can differ.
        return haeAudioLane.getIndex() + 1;
    }
}
