/*
 * Lombok data holder for an open flag and a time.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class PlayTagOpenEvent {
    private boolean open;
    private long time;

    public PlayTagOpenEvent() {
    }

    public PlayTagOpenEvent(boolean open) {
        this.open = open;
        this.time = -1L;
    }

    /**
     * Open stays false here, since only the boolean constructor sets it.
     */
    public PlayTagOpenEvent(long time) {
        this.time = time;
    }
}
