/*
 * Models one audio lane with an id, a type, a display name, a mute flag and a set of integer
 * indexes it covers. Lombok generates the accessors, and the copy constructor fills the new lane's
 * own set from the source's indexes, so later adds or removes on the copy leave the source
 * unchanged.
 */
package com.elvator.dmaudioeditor.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.dmaudioeditor.enums.LaneBaseType;
import com.elvator.support.Fusion;

import java.util.HashSet;

import lombok.Data;

@Data
public class AEAudioLane {

    private long id;
    private LaneBaseType type;
    private HashSet<Integer> indexes = new HashSet<>();
    private String name;
    private int mute;

    public AEAudioLane() {
    }
    public AEAudioLane(LaneBaseType type, int index) {
        // The id is the current time in milliseconds, so two lanes built in the same millisecond
        // share an id.
        this.id = System.currentTimeMillis();
        this.type = type;
        // The default name counts from one, so index 0 becomes 轨道1.
        this.name = "轨道" + (index + 1);
        indexes.add(index);
    }
    public AEAudioLane(LaneBaseType type, int index, String name) {
        this.id = System.currentTimeMillis();
        this.type = type;
        indexes.add(index);
        this.name = name;
    }
    public AEAudioLane(LaneBaseType type, String name) {
        this.id = System.currentTimeMillis();
        this.type = type;
        this.name = name;
    }
    public AEAudioLane(AEAudioLane lane) {
        this.id = lane.id;
        this.type = lane.type;
        this.indexes.addAll(lane.indexes);
        this.name = lane.name;
        this.mute = lane.mute;
    }
    public String getDescription() {
        return name;
    }

    public String getItem() {
        return type == LaneBaseType.mix ? "[混合轨道]" + getDescription() : getDescription();
    }

    /**
     * Kept out of fastjson output because it only restates the type.
     */
    @JSONField(serialize = false)
    public boolean isMix() {
        return type == LaneBaseType.mix;
    }

    public void addIndex(int index) {
        indexes.add(index);
    }

    public void removeIndex(int index) {
        if (!Fusion.isEmpty(indexes) && !indexes.isEmpty()) {
            indexes.remove(index);
        }
    }

    public boolean containIndex(int index) {
        if (!Fusion.isEmpty(indexes) && !indexes.isEmpty()) {
            return indexes.contains(index);
        }
        return false;
    }
}
