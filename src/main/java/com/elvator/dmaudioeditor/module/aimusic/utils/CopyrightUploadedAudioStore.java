package com.elvator.dmaudioeditor.module.aimusic.utils;

import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;

import java.util.List;

/**
 * 版权过的上传音频远程存储封装。
 */
public class CopyrightUploadedAudioStore {

    /**
     * Parameters arrive as url then title but are passed to saveRecord as title then url. Keep
     * this ordering in mind when editing either signature.
     */
    public static boolean addRecord(String url, String title, int duration, long size, String taskId, String clipId) {
        return UserUploadedAudioRemoteStore.saveRecord(
                UploadedAudioType.COPYRIGHT,
                title,
                url,
                taskId,
                clipId,
                duration,
                size
        );
    }

    public static List<UploadedAudioData> loadAll() {
        return UserUploadedAudioRemoteStore.loadAll(UploadedAudioType.COPYRIGHT);
    }

    public static boolean deleteRecord(UploadedAudioData item) {
        // Null items and ids of zero or below are rejected locally, without a request.
        if (item == null || item.getId() <= 0) {
            return false;
        }
        return UserUploadedAudioRemoteStore.deleteRecord(item.getId());
    }
}
