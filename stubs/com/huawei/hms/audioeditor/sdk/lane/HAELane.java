// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// a timeline lane holding assets, with its mute state (0 normal, 2 muted, 3 solo).
package com.huawei.hms.audioeditor.sdk.lane;

import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class HAELane {
    protected int index;
    protected int mute;
    protected long startTime;
    protected long endTime;
    protected final AssetList assets = new AssetList();
    protected transient HAETimeLine timeLine;

    /** 素材列表：放入的素材记住所在轨道 */
    protected class AssetList extends ArrayList<HAEAsset> {
        @Override
        public boolean add(HAEAsset asset) {
            asset.attachLane(HAELane.this);
            return super.add(asset);
        }

        @Override
        public void add(int i, HAEAsset asset) {
            asset.attachLane(HAELane.this);
            super.add(i, asset);
        }

        @Override
        public boolean addAll(Collection<? extends HAEAsset> c) {
            c.forEach(a -> a.attachLane(HAELane.this));
            return super.addAll(c);
        }
    }

    public HAELane(HAETimeLine timeLine, int index) {
        this.timeLine = timeLine;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        for (HAEAsset asset : assets) {
            asset.setLaneIndex(index);
        }
    }

    @SuppressWarnings("rawtypes")
    public List getAssets() {
        return assets;
    }

    public HAEAsset getAssetByIndex(int i) {
        return i < 0 || i >= assets.size() ? null : assets.get(i);
    }

    public boolean removeAsset(int i, boolean keepOthers) {
        if (i < 0 || i >= assets.size()) {
            return false;
        }
        assets.remove(i).attachLane(null);
        b();
        a();
        changed("删除素材");
        return true;
    }

    public void removeAllAssets() {
        assets.forEach(asset -> asset.attachLane(null));
        assets.clear();
        a();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
        changed(mute == 2 ? "静音" : mute == 3 ? "独奏" : "取消静音");
    }

    /** 按起始时间重排素材并重新编号 */
    public void b() {
        assets.sort(Comparator.comparingLong(HAEAsset::getStartTime));
        for (int i = 0; i < assets.size(); i++) {
            assets.get(i).a(i);
            assets.get(i).setLaneIndex(index);
        }
    }

    /** 重新计算轨道起止时间 */
    public void a() {
        startTime = assets.stream().mapToLong(HAEAsset::getStartTime).min().orElse(0);
        endTime = assets.stream().mapToLong(HAEAsset::getEndTime).max().orElse(0);
        changed("编辑素材");
    }

    /** 素材或轨道有改动：更新起止时间并记入撤销历史 */
    public void changed(String what) {
        startTime = assets.stream().mapToLong(HAEAsset::getStartTime).min().orElse(0);
        endTime = assets.stream().mapToLong(HAEAsset::getEndTime).max().orElse(0);
        if (timeLine != null) {
            timeLine.changed(what);
        }
    }
}
