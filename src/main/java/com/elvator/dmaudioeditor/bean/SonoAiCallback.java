/*
 * Holds one AI task callback record and derives display text from it: a title, a status line that
 * appends a reason for failed or not-found tasks, and a subtitle with points spent and creation
 * time.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.enums.SeparationTaskStatus;
import com.elvator.dmaudioeditor.module.aiaudio.utils.SeedAudioErrorMessageMapper;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;

import java.util.Date;

import lombok.Data;

@Data
public class SonoAiCallback {
    private Long id;
    private String taskId;
    private Integer code;
    private SeparationTaskStatus status;
    private String errorMessage;
    private RecognizerType type;
    private int userId;
    private Integer consumedPoints;
    private Date createTime;
    private Date receiveTime;
    private String rawData;
    private String requestBody;
    private String state;
    private String name;
    private int source;
    private int mediaType;


    /**
     * Prefers the custom name and otherwise uses the type's description, so type must be set
     * whenever name is empty.
     */
    public String getItem() {
        if (!Fusion.isEmpty(name)) {
            return name;
        }
        return type.getDescription();
    }

    public String getDescription() {
        String desc = state;
        // Only failed and not_found tasks get the reason, joined by a full-width comma, e.g. state
        // followed by "，" and the message.
        if (status == SeparationTaskStatus.failed || status == SeparationTaskStatus.not_found) {
            desc = desc + "，" + getDisplayErrorMessage();
        }

        return desc;
    }

    public String getDisplayErrorMessage() {
        // Seed audio generation errors are mapped from code and message; other types show the raw
        // message, or fixed unknown-reason text when it is empty.
        if (type == RecognizerType.SEED_AUDIO_GENERATE) {
            return SeedAudioErrorMessageMapper.toUserMessage(code, errorMessage);
        }
        return Fusion.isEmpty(errorMessage) ? "未知原因" : errorMessage;
    }

    public String getDescription2() {
        // Not-found tasks show only the formatted creation time; others lead with points consumed,
        // e.g. 30 gives "消耗30点币，" then the date.
        if (status == SeparationTaskStatus.not_found) {
            return TimeUtil.formatDate(createTime);
        }

        return "消耗" + consumedPoints + "点币，" + TimeUtil.formatDate(createTime);
    }
}
