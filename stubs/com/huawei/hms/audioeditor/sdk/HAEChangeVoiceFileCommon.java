// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the voice changer (common presets) of a file, run through Debian's ffmpeg.
package com.huawei.hms.audioeditor.sdk;

public class HAEChangeVoiceFileCommon extends HAEFileEffect {
    private VoiceTypeCommon type = VoiceTypeCommon.NORMAL;

    public void changeVoiceType(VoiceTypeCommon type) {
        this.type = type;
    }

    @Override
    String filter() {
        return AudioFilters.voice(type);
    }
}
