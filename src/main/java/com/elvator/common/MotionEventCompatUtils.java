/*
 * Turns hover events into equivalent touch events, so touch-handling code can process hover input.
 */
package com.elvator.common;

import android.view.MotionEvent;

public class MotionEventCompatUtils {
    /**
     * 把悬停事件转换为触摸事件（进入=按下，移动=移动，离开=抬起）。调用者负责回收返回的事件。
     */
    public static MotionEvent convertHoverToTouch(MotionEvent hoverEvent) {
        // obtain copies the whole event, including pointers and coordinates. Any action other than
        // the three hover kinds keeps its original value.
        MotionEvent touchEvent = MotionEvent.obtain(hoverEvent);
        switch (hoverEvent.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                touchEvent.setAction(MotionEvent.ACTION_DOWN);
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                touchEvent.setAction(MotionEvent.ACTION_MOVE);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                touchEvent.setAction(MotionEvent.ACTION_UP);
                break;
        }
        return touchEvent;
    }
}
