/*
 * Normal-upload facade over UserUploadedAudioRemoteStore. The short addRecord saves as
 * UploadedAudioType.NORMAL, while the typed overload can save under any type. loadAll lists only
 * NORMAL records, so records saved under another type do not appear here. All calls block.
 */
package com.elvator.dmaudioeditor.module.aimusic.utils;

import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;

import java.util.List;

/**
 * 用户上传音频远程存储封装。
 * 不保存 taskId/clipId。
 */
public class UploadedAudioStore {

    public static boolean addRecord(String url, String title, int duration, long size) {
        return addRecord(UploadedAudioType.NORMAL, url, title, duration, size);
    }

    /**
     * Task and clip ids are sent as null. Records saved here with a non-NORMAL type are not
     * returned by this class's loadAll.
     */
    public static boolean addRecord(UploadedAudioType type, String url, String title, int duration, long size) {
        return UserUploadedAudioRemoteStore.saveRecord(
                type,
                title,
                url,
                null,
                null,
                duration,
                size
        );
    }

    public static List<UploadedAudioData> loadAll() {
        return UserUploadedAudioRemoteStore.loadAll(UploadedAudioType.NORMAL);
    }

    /**
     * Null items and ids of zero or below return false without a request.
     */
    public static boolean deleteRecord(UploadedAudioData item) {
        if (item == null || item.getId() <= 0) {
            return false;
        }
        return UserUploadedAudioRemoteStore.deleteRecord(item.getId());
    }
}
