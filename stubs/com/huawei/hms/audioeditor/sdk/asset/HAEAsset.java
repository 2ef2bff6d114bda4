// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// a timeline asset (start/end on the timeline, index in its lane).
package com.huawei.hms.audioeditor.sdk.asset;

import com.huawei.hms.audioeditor.sdk.lane.HAELane;

public abstract class HAEAsset {
    protected String path;
    protected long startTime;
    protected long endTime;
    protected int index;
    protected int laneIndex;
    /** 所在轨道（未放入轨道时为 null），用于撤销记录 */
    protected transient HAELane lane;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        changed("调整素材");
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        changed("调整素材");
    }

    public void movePosition(long step) {
        startTime += step;
        endTime += step;
        changed("移动素材");
    }

    public int getIndex() {
        return index;
    }

    /** 设置素材在轨道中的序号 */
    public void a(int index) {
        this.index = index;
    }

    public int getLaneIndex() {
        return laneIndex;
    }

    public void setLaneIndex(int laneIndex) {
        this.laneIndex = laneIndex;
    }

    public String getPath() {
        return path;
    }

    public abstract HAEAsset copy();

    /** 轨道放入/移出素材时调用 */
    public void attachLane(HAELane lane) {
        this.lane = lane;
    }

    protected void changed(String what) {
        if (lane != null) {
            lane.changed(what);
        }
    }
}
