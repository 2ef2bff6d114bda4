/*
 * Turns touch gestures into moves of a CommonPicker. getDefinedListeners registers four listeners
 * under gesture codes: single and double scrolls step the picker by vertical travel, and the two
 * double flings move it by its double-fling step with a line-switch sound. perfromCursorMovement
 * maps the back, cursor-backward and cursor-forward gestures named by SingtonSettings to leaving
 * the activity or a single-fling move. Both scroll listeners share mLastTriggerY and
 * mLastTriggerTime.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.elvator.common.SingtonSettings;
import com.elvator.common.Util2;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;

public class CommonPickerGestureDefiner extends CommonViewGestureDefiner {
    /**
     * Sentinel for no reference point; it is only set at construction, so after the first scroll a
     * gap longer than TRIGGER_TIME_INTERVAL_LIMIT is what starts a fresh reference.
     */
    private static final int HAS_NO_TRIGGER_POINT = Integer.MIN_VALUE;
    private CommonPicker mPicker;
    /** 切换操作手势的屏幕距离（像素），小于该值的滑动距离不会导致选择器的值发生变化。*/
    private static final int TRIGGER_DISTANCE_LIMIT = 90;
    /**
     * Milliseconds allowed between scroll events before the next one starts a fresh reference
     * point instead of moving.
     */
    private static final int TRIGGER_TIME_INTERVAL_LIMIT = 250;
    /**
     * Y of the last trigger point, carried forward with the leftover distance.
     */
    private float mLastTriggerY = HAS_NO_TRIGGER_POINT;
    private long mLastTriggerTime = 0;

    public CommonPickerGestureDefiner(CommonPicker picker) {
        if (picker == null) {
            throw new IllegalArgumentException(
                    "You must provide a CommonPicker for gestures.");
        }
        mPicker = picker;
    }

    @Override
    protected SparseArray<TouchActionObserver.OnTouchActionListener> getDefinedListeners() {
        SparseArray<TouchActionObserver.OnTouchActionListener> listeners =
                new SparseArray<TouchActionObserver.OnTouchActionListener>();

        listeners.put(25, new OnSingleScrollListener());
        listeners.put(26, new OnDoubleScrollListener());
        listeners.put(-11, new OnDoubleFlingUListener());
        listeners.put(-10, new OnDoubleFlingDListener());

        return listeners;
    }

    @Override
    public boolean perfromCursorMovement(int gesture) {
        if (SingtonSettings.getInstance().isBackGesture(gesture)) {
            Context c = mPicker.getContext();
            // The back gesture is handled only when the picker's context is an Activity; otherwise
            // no other gesture is tried and false is returned.
            if (c instanceof Activity) {
                ((Activity) c).onBackPressed();
                return true;
            }
        } else if (SingtonSettings.getInstance().isCursorBackwardGesture(gesture)) {
            mPicker.moveUpAtSingleFling();
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            return true;
        } else if (SingtonSettings.getInstance().isCursorForwardGesture(gesture)) {
            mPicker.moveDownAtSingleFling();
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            return true;
        }
        return false;
    }

    private class OnSingleScrollListener implements TouchActionObserver.OnTouchActionListener {
        @Override
        public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo curEventInfo) {
            scrollValues(event, curEventInfo);
        }
    }

    private class OnDoubleScrollListener implements TouchActionObserver.OnTouchActionListener {
        @Override
        public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo curEventInfo) {
            // Each distance step moves five values instead of one.
            scrollValues(event, curEventInfo, 5);
        }
    }

    private class OnDoubleFlingUListener implements TouchActionObserver.OnTouchActionListener {
        @Override
        public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo curEventInfo) {
            mPicker.moveUpAtDoubleFling();
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        }
    }

    private class OnDoubleFlingDListener implements TouchActionObserver.OnTouchActionListener {
        @Override
        public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo curEventInfo) {
            mPicker.moveDownAtDoubleFling();
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        }
    }

    private void scrollValues(MotionEvent event, TouchEventInfoTracker.TouchEventInfo curEventInfo) {
        scrollValues(event, curEventInfo, 1);
    }

    private void scrollValues(MotionEvent event, TouchEventInfoTracker.TouchEventInfo curEventInfo,
            int valueCount) {
        long currentTime = System.currentTimeMillis();

        // Moves only within a continuing scroll; the first event, or one arriving more than 250 ms
        // after the last, only records its y.
        if ((mLastTriggerY != HAS_NO_TRIGGER_POINT)
                && (currentTime - mLastTriggerTime <= TRIGGER_TIME_INTERVAL_LIMIT)) {

            int yDistanceTravelledSinceLastTrigger =
                    (int) (mLastTriggerY - curEventInfo.getY());

            // 如果距离达到触发切换需要的距离。
            if (Math.abs(yDistanceTravelledSinceLastTrigger) >= TRIGGER_DISTANCE_LIMIT) {
                // Reference 500 and finger at 300 give 200 px: 2 steps with 20 px left over, so
                // the reference becomes 320 and the next step needs the finger at 230. Moving up
                // lowers the value, move(-2) or move(-10) for a double scroll; downward travel of
                // 200 gives -2 with -20 px left by truncating division, so the value rises by 2.
                int valueCountNeedToMove =
                        yDistanceTravelledSinceLastTrigger / TRIGGER_DISTANCE_LIMIT;

                // 像素比除数还小的那一部分，算成为下次移动的时候剩余的距离。
                int yDistanceRemain =
                        yDistanceTravelledSinceLastTrigger % TRIGGER_DISTANCE_LIMIT;
                mLastTriggerY = curEventInfo.getY() + yDistanceRemain; // 为了保持连续。

                mPicker.move(0 - valueCountNeedToMove * valueCount);
            }
        } else {
            mLastTriggerY = curEventInfo.getY();
        }

        // Updated on every event, so a slow but continuous scroll keeps its reference as long as
        // events arrive within the limit.
        mLastTriggerTime = currentTime;
    }
}
