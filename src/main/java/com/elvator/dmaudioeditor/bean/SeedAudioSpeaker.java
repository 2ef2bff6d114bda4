/*
 * Holds one speaker record through Lombok-generated accessors, and toAudioReference maps it onto
 * an UploadedAudioData flagged as official.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

/**
 * 种子音频声音数据类
 */
@Data
public class SeedAudioSpeaker {
    
    private int id;
    private String name;
    private String avatar;
    private String gender;
    private String voiceType;  // 对应 JSON 中的 voiceType 字段
    private String tag;
    private String trialURL;    // 对应 JSON 中的 trialURL 字段
    private String description;
    private String status;
    
    /**
     * 转换为 UploadedAudioData
     */
    public UploadedAudioData toAudioReference() {
        UploadedAudioData data = new UploadedAudioData();
        // Only id, name, trialURL, voiceType, tag and description are carried over; avatar, gender
        // and status are dropped.
        data.setId(id);
        data.setTitle(name);
        data.setUrl(trialURL);
        data.setSpeaker(voiceType);
        data.setTag(tag);
        data.setDetailDescription(description);
        data.setOfficial(true); // 标记为官方声音
        return data;
    }
}
