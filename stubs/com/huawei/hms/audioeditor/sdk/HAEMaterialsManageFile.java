// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the client of Huawei's online materials cloud. That service is outside this machine and no run
// may reach it, so every request reports the network error code.
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialMenu;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutColumn;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutContent;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsDownloadCallBack;

import java.util.List;

public class HAEMaterialsManageFile {
    /** 错误码：无法连接素材服务 */
    public static final int ERROR_NETWORK = 3001;

    public void getFatherId(MaterialsCallBack<List<MaterialMenu>> callBack) {
        callBack.onError(ERROR_NETWORK);
    }

    public void getColumnsByFatherColumnId(String fatherId, MaterialsCallBack<List<MaterialsCutColumn>> callBack) {
        callBack.onError(ERROR_NETWORK);
    }

    public void getMaterialsByColumnId(String fatherId, String columnId, int page, int pageSize,
                                       MaterialsCallBack<List<MaterialsCutContent>> callBack) {
        callBack.onError(ERROR_NETWORK);
    }

    public void getDownLoadUrlById(String contentId, MaterialsCallBack<String> callBack) {
        callBack.onError(ERROR_NETWORK);
    }

    public void downloadResource(String url, String dir, String name, MaterialsDownloadCallBack callBack) {
        callBack.onDownloadFailed(ERROR_NETWORK);
    }

    public void cancelDownloadTasks() {
    }
}
