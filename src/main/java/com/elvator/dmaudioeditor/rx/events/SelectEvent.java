/*
 * Event object carrying a selection: a title, an arbitrary info payload, an id, a task id and an
 * optional SonoAiSongInfo. Lombok generates the accessors, equals/hashCode and toString, and each
 * constructor fills only the fields it takes.
 */
package com.elvator.dmaudioeditor.rx.events;

import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SelectEvent {

    private String title;
    private Object info;
    private String id;
    private String taskId;
    private SonoAiSongInfo songInfo;

    /**
     * Only info is set here; title, id, taskId and songInfo stay null.
     */
    public SelectEvent(Object info) {
        this.info = info;
    }

    public SelectEvent(String id, String taskId, String title, Object info) {
        this.id = id;
        this.taskId = taskId;
        this.title = title;
        this.info = info;
    }

    public SelectEvent(String id, String taskId, String title, Object info, SonoAiSongInfo songInfo) {
        this.id = id;
        this.taskId = taskId;
        this.title = title;
        this.info = info;
        this.songInfo = songInfo;
    }

}
