/*
 * Lombok data holder carrying a file path together with a time value, both as passed to its
 * constructor.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class RecordFinishEvent {
    private String filePath;
    private long time;

    public RecordFinishEvent() {
    }

    public RecordFinishEvent(String filePath, long time) {
        this.filePath = filePath;
        this.time = time;
    }
}
