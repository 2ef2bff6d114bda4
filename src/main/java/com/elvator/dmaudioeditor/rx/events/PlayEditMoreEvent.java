/*
 * Lombok data holder carrying a start and an end tag time; the constructor stores them as given,
 * without checking their order.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class PlayEditMoreEvent {
    private long editStartTagTime;
    private long editEndTagTime;

    public PlayEditMoreEvent() {
    }

    public PlayEditMoreEvent(long editStartTagTime, long editEndTagTime) {
        this.editStartTagTime = editStartTagTime;
        this.editEndTagTime = editEndTagTime;
    }
}
