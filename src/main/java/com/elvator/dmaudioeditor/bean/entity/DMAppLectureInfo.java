/*
 * Lombok data holder for a lecture entry that supplies list text: the title as the item, and a
 * type tag plus the formatted date as the description.
 */
package com.elvator.dmaudioeditor.bean.entity;

import com.elvator.dmaudioeditor.utils.TimeUtil;

import java.util.Date;

import lombok.Data;

@Data
public class DMAppLectureInfo {
    private int id;
    private String url;
    private String title;
    private String note;
    private int action;
    private Date cdate;

    public String getItem() {
        return title;
    }

    public String getDescription() {
        // Action 0 is labelled audio; any other value, including negatives, is labelled text.
        return (action == 0 ? "【音频】" : "【文本】") +
                TimeUtil.YMD_HMS.format(cdate);
    }
}
