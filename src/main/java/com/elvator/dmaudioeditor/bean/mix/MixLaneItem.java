/*
 * Wraps an audio-editor lane as a list row titled by the first asset's name, with a
 * combined-resource tag when the lane holds several assets; it supplies no description text.
 */
package com.elvator.dmaudioeditor.bean.mix;

import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MixLaneItem extends BaseListItem {
    private final static String base_description1 = "时长{0}，音量{1}，音速{2}，音调{3}";
    private final static String base_description2 = "时间线上位于{0}至{1}";

    private HAEAudioLane haeAudioLane;

    @Override
    public String getItem() {
        // Requires a non-empty lane whose first asset is an HAEAudioAsset: an empty list throws on
        // get(0), and any other asset type fails the cast.
        List<HAEAsset> haeAssetList = haeAudioLane.getAssets();
        // Lanes holding more than one asset are marked as combined
        return (haeAssetList.size() > 1 ? "[组合资源]" : "") + ((HAEAudioAsset) haeAssetList.get(0)).getAudioName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getDescription2() {
        return null;
    }
}
