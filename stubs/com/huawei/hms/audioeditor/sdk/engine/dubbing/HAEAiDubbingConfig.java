// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the AI dubbing settings (language, speed 0..200 with 100 normal, volume 0..400 with 200 normal, voice type).
package com.huawei.hms.audioeditor.sdk.engine.dubbing;

public class HAEAiDubbingConfig {
    String language = "zh-Hans";
    int speed = 100;
    int volume = 200;
    int type = 1;

    public HAEAiDubbingConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public HAEAiDubbingConfig setSpeed(int speed) {
        this.speed = speed;
        return this;
    }

    public HAEAiDubbingConfig setVolume(int volume) {
        this.volume = volume;
        return this;
    }

    public HAEAiDubbingConfig setType(int type) {
        this.type = type;
        return this;
    }
}
