// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the undo/redo result callback.
package com.huawei.hms.audioeditor.sdk.history;

public interface HistoryCallback {
    void success(String operation);

    void onFailed();
}
