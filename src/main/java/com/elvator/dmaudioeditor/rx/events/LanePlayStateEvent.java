/*
 * Lombok data holder pairing a play state with a time for a lane.
 */
package com.elvator.dmaudioeditor.rx.events;

import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;

import lombok.Data;

@Data
public class LanePlayStateEvent {
    private long time;
    private PlayState state;

    public LanePlayStateEvent() {
    }

    public LanePlayStateEvent(PlayState state) {
        this.state = state;
        // -1 marks that no time accompanies this state, unlike the two-argument constructor.
        this.time = -1L;
    }

    public LanePlayStateEvent(long time, PlayState state) {
        this.time = time;
        this.state = state;
    }
}
