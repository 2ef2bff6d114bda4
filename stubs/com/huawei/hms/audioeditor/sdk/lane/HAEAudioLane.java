// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// an audio lane: append, split and fade its audio assets.
package com.huawei.hms.audioeditor.sdk.lane;

import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.util.FfmpegTask;

public class HAEAudioLane extends HAELane {

    public HAEAudioLane(HAETimeLine timeLine, int index) {
        super(timeLine, index);
    }

    /** 在 startMs 处追加音频文件；文件不是有效音频时返回 null */
    public HAEAudioAsset appendAudioAsset(String path, long startMs) {
        long duration = FfmpegTask.durationMs(path);
        if (duration <= 0) {
            return null;
        }
        HAEAudioAsset asset = new HAEAudioAsset(path, startMs, duration);
        asset.setLaneIndex(index);
        assets.add(asset);
        b();
        changed("添加素材");
        return asset;
    }

    /** 在素材内 offsetMs 处拆分为两段，后一段排在 assetIndex + 1 */
    public boolean splitAsset(int assetIndex, long offsetMs) {
        HAEAsset asset = getAssetByIndex(assetIndex);
        if (!(asset instanceof HAEAudioAsset) || offsetMs <= 0 || offsetMs >= asset.getDuration()) {
            return false;
        }
        HAEAudioAsset second = ((HAEAudioAsset) asset).copy();
        second.a(offsetMs);
        assets.add(assetIndex + 1, second);
        asset.setEndTime(asset.getStartTime() + offsetMs);
        b();
        changed("拆分素材");
        return true;
    }

    public boolean setAudioAssetFade(int assetIndex, int fadeInMs, int fadeOutMs) {
        HAEAsset asset = getAssetByIndex(assetIndex);
        if (!(asset instanceof HAEAudioAsset)) {
            return false;
        }
        ((HAEAudioAsset) asset).setFade(fadeInMs, fadeOutMs);
        return true;
    }
}
