// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the voice changer (voice version) of a file, run through Debian's ffmpeg.
package com.huawei.hms.audioeditor.sdk;

public class HAEChangeVoiceFile extends HAEFileEffect {
    private ChangeVoiceOption option = new ChangeVoiceOption();

    public void changeVoiceOption(ChangeVoiceOption option) {
        this.option = option;
    }

    @Override
    String filter() {
        return option.toFilter();
    }
}
