// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the result callback of the online materials service.
package com.huawei.hms.audioeditor.sdk.materials.network;

public interface MaterialsCallBack<T> {
    void onFinish(T result);

    void onError(int errorCode);
}
