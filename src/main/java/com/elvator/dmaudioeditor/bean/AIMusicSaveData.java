/*
 * Holds a saved AI music result; list rows show the title as the main text and the recognizer
 * source plus the formatted date as the description.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.utils.TimeUtil;

import java.util.Date;

import lombok.Data;

@Data
public class AIMusicSaveData {
    private RecognizerType type;
    private String title;
    private String taskId;
    private Date cdate;
    private String filePath;

    public String getItem() {
        return title;
    }

    public String getDescription() {
        return "来自：" + type.getDescription() + "，" + TimeUtil.formatDate(cdate);
    }
}
