/*
 * Mutable Lombok @Data holder for either audio playback progress or a play state.
 */
package com.elvator.dmaudioeditor.rx.events;

import com.elvator.dmaudioeditor.enums.AudioPlayState;

import lombok.Data;

@Data
public class AudioPlayStateEvent {
    private long current = 0;
    private long duration = 0;
    private AudioPlayState state = null;

    public AudioPlayStateEvent() {
    }

    /**
     * Leaves state null, so a receiver can tell a progress update from a state change.
     */
    public AudioPlayStateEvent(long current, long duration) {
        this.current = current;
        this.duration = duration;
    }

    public AudioPlayStateEvent(AudioPlayState state) {
        this.state = state;
    }
}
