/*
 * Wraps an audio-editor asset as a list row: the item is the asset name, the first description
 * gives duration, volume, speed and pitch, and the second gives its start and end on the timeline.
 */
package com.elvator.dmaudioeditor.bean.mix;

import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.text.MessageFormat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MixAssetItem extends BaseListItem {
    private final static String base_description1 = "时长{0}，音量{1}，音速{2}，音调{3}";
    private final static String base_description2 = "时间线上位于{0}至{1}";

    /**
     * Must be set before any getter runs, because all three overrides dereference it.
     */
    private HAEAudioAsset haeAudioAsset;

    @Override
    public String getItem() {
        return haeAudioAsset.getAudioName();
    }

    @Override
    public String getDescription() {
        // MessageFormat formats the numeric arguments with default-locale grouping, so a volume of
        // 1000 would show as 1,000.
        return MessageFormat.format(base_description1, TimeUtil.formatTimeTaskForMs(haeAudioAsset.getDuration()), haeAudioAsset.getVolume(), haeAudioAsset.getSpeed(), haeAudioAsset.getPitch());
    }

    @Override
    public String getDescription2() {
        return MessageFormat.format(base_description2, TimeUtil.formatTimeTaskForMs(haeAudioAsset.getStartTime()),
                TimeUtil.formatTimeTaskForMs(haeAudioAsset.getEndTime()));
    }
}
