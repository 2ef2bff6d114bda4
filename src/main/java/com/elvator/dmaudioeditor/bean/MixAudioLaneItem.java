/*
 * Represents a mixed track made of several audio lanes as a list entry, and builds its label and
 * two description lines from the assets those lanes hold. findAllAssets gathers every lane's
 * assets into one list, and both description methods use it, taking the latest end time and the
 * earliest start time. Lombok setters can change name and index after construction, which skips
 * the constructor's name filtering.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class MixAudioLaneItem extends BaseListItem {

    private long id;
    private String name;
    private List<HAEAudioItem> lanes = new ArrayList<>();
    private int index;

    public MixAudioLaneItem() {

    }

    public MixAudioLaneItem(long id, String name, int index) {
        // 形如“轨道N”的默认名称不保留
        if(!Fusion.isEmpty(name) && name.matches("^轨道\\d+$")) {
            this.name = "";
        } else {
            this.name = name;
        }
        this.id = id;
        this.index = index;
    }

    @Override
    public String getItem() {
        StringBuilder builder = new StringBuilder();
        if (Fusion.isEmpty(this.name)) {
            builder.append("");
        } else {
            builder.append(this.name);
        }
        // The index is added in 【】 only when it is positive and the name is empty or not a default
        // track name; e.g. a default name with index 2 given to the constructor yields just 【2】,
        // while a default name set later through the setter gets no suffix.
        if (index > 0 && (Fusion.isEmpty(this.name) || !this.name.matches("^轨道\\d+$"))) {
            builder.append("【").append(index).append("】");
        }
        return builder.toString();

    }

    @Override
    public String getDescription() {
        List<HAEAsset> assets = findAllAssets();
        long duration = 0;
        if (!Fusion.isEmpty(assets)) {
            // Duration is the largest end time, not end minus start, so assets ending at 5000 and
            // 12000 ms report 12000; the count below is of lanes, not assets.
            duration = assets.stream().mapToLong(HAEAsset::getEndTime).max().orElse(0L);
        }
        return "类型：混合，共" + (Fusion.isEmpty(lanes.size()) ? "0" : lanes.size()) + "个资源"
                + "，轨道时长：" + TimeUtil.formatTimeTaskForMs(duration);
    }

    /**
     * Returns null rather than an empty list when there are no lanes, so callers must check before
     * use.
     */
    public List<HAEAsset> findAllAssets() {
        if (Fusion.isEmpty(lanes)) {
            return null;
        } else {
            List<HAEAsset> assets = new ArrayList<>();
            for (HAEAudioItem lane : lanes) {
                assets.addAll(lane.getLaneAssets());
            }
            return assets;
        }
    }

    @Override
    public String getDescription2() {
        List<HAEAsset> assets = findAllAssets();
        long startTime = 0;
        if (!Fusion.isEmpty(assets)) {
            startTime = assets.stream().mapToLong(HAEAsset::getStartTime).min().orElse(0L);
        }
        long duration = 0;
        if (!Fusion.isEmpty(assets)) {
            duration = assets.stream().mapToLong(HAEAsset::getEndTime).max().orElse(0L);
        }
        return "时间线上位置：" + TimeUtil.formatTimeTaskForMs(startTime) + "至" + TimeUtil.formatTimeTaskForMs(duration);
    }

    /**
     * Follows the same null-on-empty rule as findAllAssets.
     */
    public List<HAEAudioLane> findAllLanes() {
        if (Fusion.isEmpty(lanes)) {
            return null;
        } else {
            List<HAEAudioLane> lane2s = new ArrayList<>();
            for (HAEAudioItem lane : lanes) {
                lane2s.add(lane.getHaeAudioLane());
            }
            return lane2s;
        }
    }
}
