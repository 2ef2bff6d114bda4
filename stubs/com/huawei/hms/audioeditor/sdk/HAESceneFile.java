// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the environment effect of a file (-1 off, 0 broadcast, 1 earpiece, 2 underwater, 3 gramophone), run through Debian's ffmpeg.
package com.huawei.hms.audioeditor.sdk;

public class HAESceneFile extends HAEFileEffect {
    private int type = -1;

    public void setTypeOfFile(int type) {
        this.type = type;
    }

    @Override
    String filter() {
        return AudioFilters.scene(type);
    }
}
