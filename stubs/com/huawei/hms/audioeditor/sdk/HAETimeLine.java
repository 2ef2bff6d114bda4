// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the editor's timeline: its lanes, the cursor and the undo/redo states.
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.ArrayList;
import java.util.List;

public class HAETimeLine {
    /** 同一操作内的连续改动（间隔小于此值）合并为一步撤销 */
    private static final long MERGE_MS = 300;

    private final List<HAEAudioLane> lanes = new ArrayList<>();
    private volatile long currentTime;

    private final List<List<HAEAudioLane>> states = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private int statePos = -1;
    private long lastChangeAt;
    private boolean restoring;

    HAETimeLine() {
        resetHistory();
    }

    public HAEAudioLane appendAudioLane() {
        HAEAudioLane lane = new HAEAudioLane(this, lanes.size());
        lanes.add(lane);
        changed("添加轨道");
        return lane;
    }

    public List<HAEAudioLane> getAllAudioLane() {
        return lanes;
    }

    public HAEAudioLane getAudioLane(int index) {
        return index < 0 || index >= lanes.size() ? null : lanes.get(index);
    }

    public boolean removeAudioLane(int index) {
        if (index < 0 || index >= lanes.size()) {
            return false;
        }
        lanes.remove(index);
        for (int i = 0; i < lanes.size(); i++) {
            lanes.get(i).setIndex(i);
        }
        changed("删除轨道");
        return true;
    }

    /** 取消独奏：所有轨道恢复正常 */
    public void clearSolo(int laneIndex) {
        for (HAEAudioLane lane : lanes) {
            lane.setMute(0);
        }
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getStartTime() {
        return 0;
    }

    public long getEndTime() {
        return lanes.stream().mapToLong(HAEAudioLane::getEndTime).max().orElse(0);
    }

    public long getDuration() {
        return getEndTime() - getStartTime();
    }

    // ---- 撤销/恢复：每次改动后保存轨道快照 ----

    public void changed(String what) {
        if (restoring) {
            return;
        }
        long now = System.currentTimeMillis();
        List<HAEAudioLane> snapshot = copyLanes(lanes, null);
        if (statePos > 0 && statePos == states.size() - 1 && now - lastChangeAt < MERGE_MS) {
            states.set(statePos, snapshot);
            names.set(statePos, what);
        } else {
            while (states.size() > statePos + 1) {
                states.remove(states.size() - 1);
                names.remove(names.size() - 1);
            }
            states.add(snapshot);
            names.add(what);
            statePos++;
        }
        lastChangeAt = now;
    }

    void resetHistory() {
        states.clear();
        names.clear();
        states.add(copyLanes(lanes, null));
        names.add("");
        statePos = 0;
        lastChangeAt = 0;
    }

    /** 撤销一步，返回被撤销的操作名；没有可撤销时返回 null */
    public String undoStep() {
        if (statePos <= 0) {
            return null;
        }
        String name = names.get(statePos);
        statePos--;
        restore(states.get(statePos));
        return name;
    }

    public String redoStep() {
        if (statePos >= states.size() - 1) {
            return null;
        }
        statePos++;
        restore(states.get(statePos));
        return names.get(statePos);
    }

    private void restore(List<HAEAudioLane> state) {
        restoring = true;
        try {
            List<HAEAudioLane> copy = copyLanes(state, this);
            lanes.clear();
            lanes.addAll(copy);
        } finally {
            restoring = false;
            lastChangeAt = 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<HAEAudioLane> copyLanes(List<HAEAudioLane> from, HAETimeLine owner) {
        List<HAEAudioLane> result = new ArrayList<>();
        for (HAEAudioLane lane : from) {
            HAEAudioLane c = new HAEAudioLane(owner, lane.getIndex());
            for (Object asset : lane.getAssets()) {
                c.getAssets().add(((HAEAsset) asset).copy());
            }
            result.add(c);
            c.setMute(lane.getMute());
            c.b();
            c.a();
        }
        return result;
    }

    /** 恢复工程时使用：不记入撤销历史 */
    void load(Runnable fill) {
        restoring = true;
        try {
            lanes.clear();
            fill.run();
        } finally {
            restoring = false;
        }
        resetHistory();
    }
}
