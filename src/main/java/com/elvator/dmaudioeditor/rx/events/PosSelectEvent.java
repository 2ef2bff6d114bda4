/*
 * Lombok data holder grouping an integer type code, a position and a start time, all zero when
 * built with the empty constructor.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class PosSelectEvent {
    private int type;
    private long position;
    private long startTime;

    public PosSelectEvent() {
    }

    public PosSelectEvent(int type, long position, long startTime) {
        this.type = type;
        this.position = position;
        this.startTime = startTime;
    }
}
