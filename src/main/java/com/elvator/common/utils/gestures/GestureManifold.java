/*
 * Follows one touch sequence at a time. ACTION_DOWN starts it, and each ACTION_POINTER_DOWN that
 * raises the finger count records a new start centroid. Moves at that highest count update the
 * centroid offset, and the final ACTION_UP classifies the sequence. Three or four fingers go to
 * onMultiFingerUp as hold, tap, double tap or swipe, judged by offset and duration. More than four
 * fingers, or two without passthrough, report a cancel. Nothing happens while multi-finger
 * gestures are disabled, and the tap pairing state carries over between sequences.
 */
package com.elvator.common.utils.gestures;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.elvator.common.utils.Performance;
import com.google.common.collect.ImmutableList;

/**
 * 多指手势识别：三指、四指的轻触、双击和上下左右划动。识别结果按AccessibilityService.GESTURE_*
 * 编号报给Listener；gestureIds列出要识别的手势（该常量的名字），不在其中的不报。
 * 两指手势由单指/双指识别处理（twoFingerPassthrough）。
 */
public class GestureManifold {

    public interface Listener {
        void onGestureStarted(int gestureId);

        void onGestureCompleted(int gestureId);

        void onGestureCancelled(int gestureId);
    }

    /**
     * Only sequences whose highest finger count lies in this range are classified.
     */
    private static final int MIN_FINGERS = 3;
    private static final int MAX_FINGERS = 4;

    private final Listener mListener;
    private final ImmutableList<String> mGestureIds;
    private final int mTouchSlop;
    private final int mSwipeMinDistance;
    private boolean mMultiFingerEnabled = false;
    private boolean mTwoFingerPassthrough = false;

    /**
     * Highest pointer count seen since ACTION_DOWN. Lifting a finger never lowers it.
     */
    private int mMaxPointers;
    private long mDownTime;
    private float mStartX, mStartY;
    private float mMoveX, mMoveY;
    private int mTapCount;
    private int mTapFingers;
    /**
     * Together with mTapCount and mTapFingers, this pairs a tap with the previous one across
     * separate sequences.
     */
    private long mLastTapTime;

    public GestureManifold(Context context, Listener listener, int displayId, ImmutableList<String> gestureIds) {
        mListener = listener;
        mGestureIds = gestureIds;
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Thresholds scale with the touch slop. For example, a slop of 8 px gives 24 px for
        // stillness and 48 px for a swipe.
        mTouchSlop = vc.getScaledTouchSlop() * 3;
        mSwipeMinDistance = vc.getScaledTouchSlop() * 6;
    }

    public void setMultiFingerGesturesEnabled(boolean enabled) {
        mMultiFingerEnabled = enabled;
    }

    public void setTwoFingerPassthroughEnabled(boolean enabled) {
        mTwoFingerPassthrough = enabled;
    }

    /**
     * mTapFingers and mLastTapTime survive. Because mTapCount becomes 0, a tap that would pair
     * still computes a count of 1 and reports as a single tap.
     */
    public void clear() {
        mMaxPointers = 0;
        mTapCount = 0;
        mMoveX = mMoveY = 0;
    }

    public void onMotionEvent(Performance.EventId eventId, MotionEvent event) {
        if (!mMultiFingerEnabled) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The offset is reset here. The start centroid is only set once a second finger
                // lands.
                mMaxPointers = 1;
                mDownTime = event.getEventTime();
                mMoveX = mMoveY = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The start is taken again each time the count rises, so the offset is measured
                // from when the last finger landed. onGestureStarted fires once, on reaching
                // exactly three fingers.
                if (event.getPointerCount() > mMaxPointers) {
                    mMaxPointers = event.getPointerCount();
                    mStartX = centerX(event);
                    mStartY = centerY(event);
                    if (mMaxPointers == MIN_FINGERS) {
                        mListener.onGestureStarted(0);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a finger lifts, the count drops below the maximum and the offset freezes at
                // its last value.
                if (event.getPointerCount() == mMaxPointers && mMaxPointers >= MIN_FINGERS) {
                    mMoveX = centerX(event) - mStartX;
                    mMoveY = centerY(event) - mStartY;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mMaxPointers >= MIN_FINGERS && mMaxPointers <= MAX_FINGERS) {
                    onMultiFingerUp(event);
                } else if (mMaxPointers > MAX_FINGERS) {
                    mListener.onGestureCancelled(0);
                } else if (mMaxPointers == 2 && !mTwoFingerPassthrough) {
                    mListener.onGestureCancelled(0);
                }
                break;
        }
    }

    private void onMultiFingerUp(MotionEvent event) {
        int fingers = mMaxPointers;
        String name;
        // Both axes must stay strictly below the stillness threshold.
        if (Math.abs(mMoveX) < mTouchSlop && Math.abs(mMoveY) < mTouchSlop) {
            // Example: with a 500 ms long-press timeout, lifting 600 ms after the first down is a
            // hold and is never counted as a tap.
            if (event.getEventTime() - mDownTime > ViewConfiguration.getLongPressTimeout()) {
                name = "GESTURE_" + fingers + "_FINGER_SINGLE_TAP_AND_HOLD";
            } else {
                // A second tap needs the same finger count, and its down must come within the
                // double-tap timeout of the previous tap's up. Example: previous up at 2000, down
                // at 2200, timeout 300 gives 200 ≤ 300, so mTapCount becomes 2. A third quick tap
                // makes 3 and still reports DOUBLE_TAP.
                boolean second = mTapFingers == fingers
                        && mDownTime - mLastTapTime <= ViewConfiguration.getDoubleTapTimeout();
                mTapCount = second ? mTapCount + 1 : 1;
                mTapFingers = fingers;
                mLastTapTime = event.getEventTime();
                name = "GESTURE_" + fingers + "_FINGER_" + (mTapCount >= 2 ? "DOUBLE_TAP" : "SINGLE_TAP");
            }
        } else if (Math.max(Math.abs(mMoveX), Math.abs(mMoveY)) >= mSwipeMinDistance) {
            String dir = Math.abs(mMoveX) > Math.abs(mMoveY)
                    ? (mMoveX > 0 ? "RIGHT" : "LEFT") : (mMoveY > 0 ? "DOWN" : "UP");
            name = "GESTURE_" + fingers + "_FINGER_SWIPE_" + dir;
        } else {
            mListener.onGestureCancelled(0);
            return;
        }
        // A name outside the list or without a matching field gives -1 and becomes a cancel.
        int id = gestureId(name);
        if (id > 0) {
            mListener.onGestureCompleted(id);
        } else {
            mListener.onGestureCancelled(0);
        }
    }

    /**
     * 手势名对应的AccessibilityService常量；不在识别清单中或不存在时为-1。
     */
    private int gestureId(String name) {
        if (!mGestureIds.contains(name)) {
            return -1;
        }
        try {
            // Reads the public static int field of that name by reflection. The receiver is null
            // because the field is static.
            return AccessibilityService.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    /**
     * Averages every pointer in the event, including the one that just landed on
     * ACTION_POINTER_DOWN.
     */
    private static float centerX(MotionEvent e) {
        float sum = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            sum += e.getX(i);
        }
        return sum / e.getPointerCount();
    }

    private static float centerY(MotionEvent e) {
        float sum = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            sum += e.getY(i);
        }
        return sum / e.getPointerCount();
    }
}
