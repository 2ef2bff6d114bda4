// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// an AI dubbing voice; its name is the voice type number.
package com.huawei.hms.audioeditor.sdk.engine.dubbing;

public class HAEAiDubbingSpeaker {
    private final String name;
    private final String language;
    private final String speakerDesc;

    HAEAiDubbingSpeaker(String name, String language, String speakerDesc) {
        this.name = name;
        this.language = language;
        this.speakerDesc = speakerDesc;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getSpeakerDesc() {
        return speakerDesc;
    }
}
