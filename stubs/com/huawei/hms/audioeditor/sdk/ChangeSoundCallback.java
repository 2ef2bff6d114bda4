// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the result callback of the file effect classes.
package com.huawei.hms.audioeditor.sdk;

public interface ChangeSoundCallback {
    void onSuccess(String outAudioPath);

    void onProgress(int progress);

    void onFail(int errorCode);

    void onCancel();
}
