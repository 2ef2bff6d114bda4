// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// noise reduction of a file, run through Debian's ffmpeg.
package com.huawei.hms.audioeditor.sdk;

public class HAENoiseReductionFile extends HAEFileEffect {
    private boolean deNoising;

    public void setDeNoising(boolean deNoising) {
        this.deNoising = deNoising;
    }

    @Override
    String filter() {
        return deNoising ? AudioFilters.DENOISE : "";
    }
}
