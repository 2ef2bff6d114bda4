// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the 10-band equalizer of a file, run through Debian's ffmpeg.
package com.huawei.hms.audioeditor.sdk;

public class HAEEqualizerFile extends HAEFileEffect {
    private int[] gains;

    public void setEqValueOfFile(int[] gains) {
        this.gains = gains;
    }

    @Override
    String filter() {
        return AudioFilters.equalizer(gains, gains);
    }
}
