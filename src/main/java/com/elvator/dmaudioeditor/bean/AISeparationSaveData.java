/*
 * Holds a saved AI separation result; list rows show the title and the formatted creation date.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.utils.TimeUtil;

import java.util.Date;

import lombok.Data;

@Data
public class AISeparationSaveData {
    private String title;
    private String taskId;
    private Date cdate;
    private String filePath;

    public String getItem() {
        return title;
    }

    public String getDescription() {
        return TimeUtil.formatDate(cdate);
    }
}
