// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the sound field of a file (-1 off, 0 wide, 1 front, 2 near, 3 grand), run through Debian's ffmpeg.
package com.huawei.hms.audioeditor.sdk;

public class HAESoundFieldFile extends HAEFileEffect {
    private int type = -1;

    public void setTypeOfFile(int type) {
        this.type = type;
    }

    @Override
    String filter() {
        return AudioFilters.soundField(type);
    }
}
