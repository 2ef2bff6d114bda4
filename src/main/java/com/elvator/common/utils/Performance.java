/*
 * One shared instance hands out a new EventId per call, pairing the given display id with the
 * event's own timestamp. It keeps no state, so equal inputs give separate objects with equal
 * values.
 */
package com.elvator.common.utils;

import android.view.MotionEvent;

/**
 * 手势事件的编号：每个开始识别的手势得到一个EventId，记下显示屏和事件时间。
 */
public class Performance {
    private static final Performance sInstance = new Performance();

    public static class EventId {
        public final int displayId;
        public final long eventTimeMs;

        EventId(int displayId, long eventTimeMs) {
            this.displayId = displayId;
            this.eventTimeMs = eventTimeMs;
        }
    }

    public static Performance getInstance() {
        return sInstance;
    }

    public EventId onGestureEventReceived(int displayId, MotionEvent event) {
        return new EventId(displayId, event.getEventTime());
    }
}
