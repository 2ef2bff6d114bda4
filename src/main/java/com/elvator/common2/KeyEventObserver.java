/*
 * Tracks one key at a time. onKeyDown remembers the key on its first press and fires
 * onKeyLongPress once, from a repeat that comes after the long-press timeout. onKeyUp reports a
 * tap only for the remembered key when no long press fired, then resets.
 */
package com.elvator.common2;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

/**
 * 把按键的按下与抬起分成轻按和长按：按住期间的重复按下事件达到长按时长时报一次长按，
 * 之后的抬起不再算轻按；否则抬起时报轻按。
 */
public class KeyEventObserver {
    public interface OnKeyEventPressedListener {
        boolean onKeyTap(int keyCode);

        boolean onKeyLongPress(int keyCode, KeyEvent event);
    }

    private OnKeyEventPressedListener mListener;
    private int mDownKeyCode = KeyEvent.KEYCODE_UNKNOWN;
    private boolean mLongPressed = false;

    public void setOnKeyLongPressedListener(OnKeyEventPressedListener listener) {
        mListener = listener;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press or a different key restarts tracking, so pressing a second key takes over.
        // The false return leaves the press unconsumed.
        if (event.getRepeatCount() == 0 || keyCode != mDownKeyCode) {
            mDownKeyCode = keyCode;
            mLongPressed = false;
            return false;
        }
        // Example: with a 500 ms timeout, a repeat 520 ms after down fires the long press, and
        // later repeats are ignored because mLongPressed is set.
        if (!mLongPressed && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
            mLongPressed = true;
            return mListener != null && mListener.onKeyLongPress(keyCode, event);
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean wasLongPressed = mLongPressed && keyCode == mDownKeyCode;
        boolean wasDown = keyCode == mDownKeyCode;
        // State is cleared before the callback runs, so a release of an untracked key reports
        // nothing.
        mDownKeyCode = KeyEvent.KEYCODE_UNKNOWN;
        mLongPressed = false;
        if (wasDown && !wasLongPressed && mListener != null) {
            return mListener.onKeyTap(keyCode);
        }
        return false;
    }
}
