// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// an AI dubbing warning.
package com.huawei.hms.audioeditor.sdk.engine.dubbing;

public class HAEAiDubbingWarn {
    private final int warnId;
    private final String warnMsg;

    HAEAiDubbingWarn(int warnId, String warnMsg) {
        this.warnId = warnId;
        this.warnMsg = warnMsg;
    }

    public int getWarnId() {
        return warnId;
    }

    public String getWarnMsg() {
        return warnMsg;
    }
}
