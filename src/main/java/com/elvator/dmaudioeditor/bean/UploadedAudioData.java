/*
 * Holds one uploaded or official audio entry as a Lombok @Data bean and builds its display
 * strings. Each description method branches on official: official entries use their tag and detail
 * text, and the others get a TimeUtil-formatted summary of duration, size and upload time.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.utils.TimeUtil;

import java.util.Date;

import lombok.Data;

@Data
public class UploadedAudioData {

    private int id;

    private String title;

    private String url;

    private String speaker;

    private String tag;

    private String detailDescription;

    private boolean official;

    private String taskId;

    private String clipId;

    private Date uploadTime;

    private int duration;

    private long size;

    private int consumedPoints;

    public String getItem() {
        return title;
    }

    /**
     * Official entries join tag and detailDescription, skipping either when null or empty, so only
     * a tag gives just the tag and neither gives "". Other entries add the points-deducted clause
     * only when consumedPoints is above zero.
     */
    public String getDescription() {
        if (official) {
            StringBuilder sb = new StringBuilder();
            if (tag != null && !tag.isEmpty()) {
                sb.append(tag);
            }
            if (detailDescription != null && !detailDescription.isEmpty()) {
                // The separator goes in only after a tag, so the result never starts with a comma.
                if (sb.length() > 0) {
                    sb.append("，");
                }
                sb.append(detailDescription);
            }
            return sb.toString();
        }
        return TimeUtil.formatTimeTask(this.duration) + "，" +
                TimeUtil.getFileSizeSpeakString(this.size) +
                "，上传时间：" +
                TimeUtil.formatDate(uploadTime) +
                (consumedPoints > 0 ? "，本次上传扣除" + consumedPoints + "点币" : "");
    }

    /**
     * This is the shorter variant, always prefixed with the title; official entries get only the
     * official-voice label.
     */
    public String getDescription2() {
        if (official) {
            return title + "，官方音色";
        }
        return title + "：" +
                TimeUtil.formatTimeTask(this.duration) + "，" +
                TimeUtil.getFileSizeSpeakString(size);
    }
}
