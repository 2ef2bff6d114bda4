// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the sample rates each output format accepts.
package com.huawei.hms.audioeditor.sdk.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HAEAudioType {
    private static final List<Integer> MP3 = List.of(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000);
    private static final List<Integer> WIDE = List.of(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000, 88200, 96000);

    public static final Map<String, List<Integer>> SUPPORT_SAMPLE_RATE = new HashMap<>();

    static {
        SUPPORT_SAMPLE_RATE.put("mp3", MP3);
        SUPPORT_SAMPLE_RATE.put("wav", WIDE);
        SUPPORT_SAMPLE_RATE.put("flac", WIDE);
        SUPPORT_SAMPLE_RATE.put("aac", WIDE);
        SUPPORT_SAMPLE_RATE.put("m4a", WIDE);
        SUPPORT_SAMPLE_RATE.put("ogg", List.of(8000, 11025, 16000, 22050, 32000, 44100, 48000));
        SUPPORT_SAMPLE_RATE.put("pcm", WIDE);
    }
}
