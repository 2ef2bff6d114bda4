/*
 * Lombok data holder pairing a project play state with a time.
 */
package com.elvator.dmaudioeditor.rx.events;

import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;

import lombok.Data;

@Data
public class ProjectPlayStateEvent {
    private long time;
    private PlayState state;

    public ProjectPlayStateEvent() {
    }

    public ProjectPlayStateEvent(PlayState state) {
        this.state = state;
        // -1 marks that no time accompanies this state, unlike the two-argument constructor.
        this.time = -1L;
    }

    public ProjectPlayStateEvent(long time, PlayState state) {
        this.time = time;
        this.state = state;
    }
}
