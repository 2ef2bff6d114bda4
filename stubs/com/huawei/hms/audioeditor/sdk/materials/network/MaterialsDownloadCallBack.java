// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the download callback of the online materials service.
package com.huawei.hms.audioeditor.sdk.materials.network;

import java.io.File;

public interface MaterialsDownloadCallBack {
    void onDownloadSuccess(File file);

    void onDownloading(int progress);

    void onDownloadFailed(int errorCode);
}
