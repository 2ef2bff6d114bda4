/*
 * Equalizer presets that map a Chinese name to a band-gain array from HMS AudioParameters. getType
 * works in the other direction, turning an array back into the preset that matches it.
 */
package com.elvator.dmaudioeditor.enums;

import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.huawei.hms.audioeditor.sdk.AudioParameters;

import java.util.Arrays;

public enum EqualizerStyle {

     equalizer_none("无", AudioParameters.EQUALIZER_DEFAULT_VALUE),

     equalizer_popular("流行", AudioParameters.EQUALIZER_POP_VALUE),

     equalizer_classical("古典", AudioParameters.EQUALIZER_CLASSICAL_VALUE),

     equalizer_jazz("爵士", AudioParameters.EQUALIZER_JAZZ_VALUE),

     equalizer_rock("摇滚", AudioParameters.EQUALIZER_ROCK_VALUE),

     equalizer_rb("R&B", AudioParameters.EQUALIZER_RB_VALUE),

     equalizer_ballads("民谣", AudioParameters.EQUALIZER_BALLADS_VALUE),

     equalizer_dance_music("舞曲", AudioParameters.EQUALIZER_DANCE_MUSIC_VALUE),

     equalizer_china_style("中国风", AudioParameters.EQUALIZER_CHINESE_STYLE_VALUE),

     /**
      * Its null array marks any gain setting that matches no preset.
      */
     equalizer_custom("自定义", null);

    private String description;

    private int[] values;

    public String getDescription() {
        return description;
    }

    /**
     * Callers get the preset's own array, so writing to it changes the preset for every later
     * lookup.
     */
    public int[] getValues() {
        return values;
    }

    EqualizerStyle(String description, int[] values) {
        this.description = description;
        this.values = values;
    }

    /**
     * Scans presets in declaration order, skipping custom's null array, and returns the first
     * preset that ToolUtil.compareIntArray reports as equal. If two presets had identical arrays,
     * the earlier one would win, and an array with no match maps to equalizer_custom.
     */
    public static EqualizerStyle getType(int[] values) {
        return Arrays.stream(EqualizerStyle.values())
                .filter(v -> v.getValues() != null && (ToolUtil.compareIntArray(v.getValues(), values)))
                .findFirst()
                .orElse(equalizer_custom);
    }

}
