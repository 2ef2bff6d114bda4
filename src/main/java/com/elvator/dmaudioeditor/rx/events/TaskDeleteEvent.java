/*
 * Lombok data event describing a task deletion by task id and type, or a refresh request; fields a
 * constructor does not set keep defaults.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TaskDeleteEvent {

    /**
     * 任务id
     */
    private Long taskId;

    private int type;

    private boolean refresh;

    /**
     * refresh stays false here.
     */
    public TaskDeleteEvent(Long taskId, int type) {
        this.taskId = taskId;
        this.type = type;
    }

    /**
     * Delegates with type 0 and leaves taskId null.
     */
    public TaskDeleteEvent(boolean refresh) {
        this(refresh, 0);
    }

    public TaskDeleteEvent(boolean refresh, int type) {
        this.refresh = refresh;
        this.type = type;
    }
}
