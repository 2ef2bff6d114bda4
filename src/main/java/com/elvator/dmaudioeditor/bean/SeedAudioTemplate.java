/*
 * Holds one template entry that Gson can fill, and getDescription builds a short label from tag
 * and duration.
 */
package com.elvator.dmaudioeditor.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 种子音频模板数据类
 */
@Data
public class SeedAudioTemplate {
    private String title;
    private String tag;
    private String url;
    /**
     * Gson reads this field from the JSON key text_prompt.
     */
    @SerializedName("text_prompt")
    private String textPrompt;
    private Integer duration;
    
    /**
     * 获取描述信息
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        if (tag != null && !tag.isEmpty()) {
            sb.append(tag);
        }
        // A null or non-positive duration is skipped: tag "calm" with duration 12 gives
        // "calm，12秒", with null duration just "calm", and neither gives "".
        if (duration != null && duration > 0) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append(duration).append("秒");
        }
        return sb.toString();
    }
}
