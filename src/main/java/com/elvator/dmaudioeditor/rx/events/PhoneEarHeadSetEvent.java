/*
 * Lombok data holder carrying a single integer state value, with no constants defined here.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.Data;

@Data
public class PhoneEarHeadSetEvent {

    private int state;

    public PhoneEarHeadSetEvent() {
    }

    public PhoneEarHeadSetEvent(int state) {
        this.state = state;
    }
}
