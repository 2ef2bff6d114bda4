/*
 * Lombok data holder wrapping one integer state, which defaults to 0 when built empty.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class PhoneStateEvent {
    private int state;

    public PhoneStateEvent() {
    }

    public PhoneStateEvent(int state) {
        this.state = state;
    }
}
