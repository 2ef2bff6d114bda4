/*
 * Runs ahead of a view's key handling: each key-down and key-up is passed to an optional
 * View.OnKeyListener, whose result becomes the return value, or false when none is set. It also
 * detects long presses: the first key-down of a key code posts a runnable that calls the
 * long-press listener after 1200 ms, unless a key-up or a key-down of another code comes first.
 * Repeated key-downs of the same code, as from auto-repeat, keep the original timer.
 */
package com.elvator.common.view;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class CommonViewKeyManager {
    private static final int KEY_CODE_NO_KEY = -1;
    private View.OnKeyListener mKeyListener;
    private OnKeyLongPressedListener mKeyLongPressListener;
    private Runnable mKeyLongPressRunnable;
    /**
     * The key code whose press is being timed, or KEY_CODE_NO_KEY after a key-up; recorded even
     * when no long-press listener is set.
     */
    private int mSaveLongPressKeyCode = KEY_CODE_NO_KEY;
    private Handler mKeyLongPressHandler = new Handler();
    private Object mKeyLongPressLock = new byte[0];

    public void setOnKeyListener(View.OnKeyListener l) {
        mKeyListener = l;
    }

    public void setOnKeyLongPressedListener(OnKeyLongPressedListener l) {
        mKeyLongPressListener = l;
    }

    public boolean onKeyDown(final View view, final int keyCode, final KeyEvent event) {
        if (mSaveLongPressKeyCode != keyCode) {
            clearKeyLongPressState();

            mSaveLongPressKeyCode = keyCode;

            if (mKeyLongPressListener != null) {
                // The identity check makes a cancelled or replaced runnable do nothing; the
                // listener's boolean result is ignored.
                mKeyLongPressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized(mKeyLongPressLock) {
			                if (mKeyLongPressRunnable == this) {
			                    if (mKeyLongPressListener != null) {
			                        mKeyLongPressListener.onKeyLongPress(keyCode, event);
			                    }
			                    mKeyLongPressRunnable = null;
			                }
                        }
                    }
                };
                mKeyLongPressHandler.postDelayed(mKeyLongPressRunnable, 1200);
            }
        }

        return (mKeyListener != null) && mKeyListener.onKey(view, keyCode, event);
    }

    public boolean onKeyUp(final View view, final int keyCode, final KeyEvent event) {
        clearKeyLongPressState();
        // Any key-up, even of a different code, ends the timing, so the next key-down starts a new
        // timer.
        mSaveLongPressKeyCode = KEY_CODE_NO_KEY;

        return (mKeyListener != null) && mKeyListener.onKey(view, keyCode, event);
    }

    private void clearKeyLongPressState() {
	    synchronized(mKeyLongPressLock) {
	        if (mKeyLongPressRunnable != null) {
	            mKeyLongPressHandler.removeCallbacks(mKeyLongPressRunnable);
	            mKeyLongPressRunnable = null;
	        }
        }
    }

    /**
     * A listener to be called when a key is pressed long enough.
     */ 
    public interface OnKeyLongPressedListener {
        /**
         * Called when a key has been pressed long enough.
         * @param keyCode The keyCode of the pressed key.
         * @param event The KeyEvent object containing full information of the KeyEvent.
         */
        public boolean onKeyLongPress(int keyCode, KeyEvent event);
    }
}
