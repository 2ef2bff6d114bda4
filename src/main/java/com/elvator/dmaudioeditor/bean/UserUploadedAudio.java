/*
 * Lombok @Data record of one audio file a user uploaded, keyed by userId and typed by
 * UploadedAudioType.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.UploadedAudioType;

import java.util.Date;

import lombok.Data;

@Data
public class UserUploadedAudio {

    private int id;

    private int userId;

    private UploadedAudioType type;

    private String title;

    private String url;

    private String taskId;

    private String clipId;

    private int duration;

    private long size;

    private int consumedPoints;

    private Date createTime;

    /**
     * Leaves official false and speaker, tag and detail unset, so getDescription gives the
     * duration, size and time summary. createTime becomes uploadTime, and userId and type are
     * dropped.
     */
    public UploadedAudioData toUploadedAudioData() {
        final UploadedAudioData data = new UploadedAudioData();
        data.setTitle(title);
        data.setUrl(url);
        data.setId(id);
        data.setTaskId(taskId);
        data.setClipId(clipId);
        data.setDuration(duration);
        data.setSize(size);
        data.setConsumedPoints(consumedPoints);
        data.setUploadTime(createTime);
        return data;
    }
}
