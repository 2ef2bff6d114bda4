/*
 * List entry for a recording or audio file, shown as a display name plus a type-and-duration line;
 * equals and hashCode ignore superclass fields.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class ProjectEditItem extends BaseListItem {
    private File file;
    private long time;
    private int type; //0录音，1音频
    private int position; //在列表中的位置
    private String audioName;

    public ProjectEditItem() {

    }

    public ProjectEditItem(File file, long time, int type, int position, String audioName) {
        this.file = file;
        this.time = time;
        this.type = type;
        this.position = position;
        this.audioName = audioName;
    }


    @Override
    public String getItem() {
        // Falls back to the file name when no audio name is set, so file must be non-null in that
        // case.
        if (Fusion.isEmpty(audioName)) {
            return file.getName();
        } else {
            return audioName;
        }
    }

    @Override
    public String getDescription() {
        // time is divided by 1000 before formatting, e.g. 65000 passes 65; a time of 0 or less
        // shows only the type tag.
        return (type == 0 ? "【录音】" : "【音频】") +
                ((time > 0 ? TimeUtil.formatTimeTask(time / 1000) : ""));
    }
}
