/*
 * Detects a swipe that starts in a narrow band at the left or right screen edge and travels inward
 * past a set distance. On release it calls the listener or, with none set, starts a service with a
 * go-back voice-shortcut command. Band width, trigger distance and per-side enablement come from
 * SessionManager settings, which are read again on each ACTION_DOWN. During the move, a vibration
 * marks each crossing of the trigger distance, so the user can tell when releasing will fire.
 */
package com.elvator.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.elvator.common.gesture.TouchActionObserver;

public class LREdgeSwipeDetector {
    private final Context context;
    /**
     * Screen width from SessionManager, or the display metrics width when that reports 0.
     */
    private final int widthPixels;
    private float downX;
    /**
     * Pixel distance from the edge where the touch began, updated on each move so threshold
     * crossings can be detected.
     */
    private float edgeSwipeDistance = -1;
    private int edgeSizePx;
    private int edgeEffectSizePx;
    private boolean isFromEdge = false;

    private LREdgeSwipeListener lrEdgeSwipeListener;

    public LREdgeSwipeDetector(Context context) {
        int screenWidth = SessionManager.getInstance().getScreenWidth();
        this.widthPixels = screenWidth == 0 ? context.getResources().getDisplayMetrics().widthPixels : screenWidth;
        this.context = context;
    }

    public LREdgeSwipeDetector(Context context, LREdgeSwipeListener listener) {
        this(context);
        this.lrEdgeSwipeListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                edgeSizePx = dpToPx(context, SessionManager.getInstance().GInt("EdgeSwipeFromLRTriggerWidth", 16));
                // The trigger distance counts from the screen edge, so the band width is added to
                // it; at density 2 the defaults give a 32 px band and 80 + 32 = 112 px.
                edgeEffectSizePx = dpToPx(context, SessionManager.getInstance().GInt("EdgeSwipeFromLRTriggerDistance", 40)) + edgeSizePx;
                downX = event.getRawX();
                // A touch inside the left band is measured from the left edge; any other touch is
                // measured from the right edge as widthPixels minus x.
                edgeSwipeDistance = (edgeSizePx > downX) ? downX : (widthPixels - downX);
                isFromEdge = isFromEdge(downX);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isFromEdge) {
                    float moveX = event.getRawX();
                    moveX = (edgeSizePx > downX) ? moveX : (widthPixels - moveX);

                    // Vibrates on a crossing of 112 px in either direction: a move from 10 px to
                    // 120 px vibrates, and moving back to 100 px vibrates again.
                    if ((edgeSwipeDistance > edgeEffectSizePx && moveX <= edgeEffectSizePx)
                            || (edgeSwipeDistance <= edgeEffectSizePx && moveX > edgeEffectSizePx)) {
                        if (SessionManager.getInstance().GBool("EdgeSwipeFromLeftRightVibration", true)) {
                            Util.notifyVibrateAlways(context);
                        }
                    }
                    edgeSwipeDistance = moveX;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isFromEdge) {
                    // Distance is measured from the edge the touch began on, as during the move,
                    // and it must exceed the effect distance.
                    if (((edgeSizePx > downX) ? event.getRawX() : (widthPixels - event.getRawX())) > edgeEffectSizePx) {
                        if (null == lrEdgeSwipeListener) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"));

                            intent.putExtra("ExtraCommand", "VoiceShortCut");
                            intent.putExtra("stFuntion", "GO_BACK");

                            context.startService(intent);
                        } else {
                            lrEdgeSwipeListener.onEdgeSwipe();
                        }
                    }
                }
                break;
        }
        // Returns true for every event of a gesture that began at an enabled edge, so the caller
        // can treat them as consumed.
        return isFromEdge;
    }

    private boolean isFromEdge(float evX) {
        if (!TouchActionObserver.isGesturesInteractionEnable()) { //行为禁用
            return false;
        }
        return (evX <= edgeSizePx && SessionManager.getInstance().GBool("EdgeSwipeFromLeft", true))
                || (evX >= widthPixels - edgeSizePx && SessionManager.getInstance().GBool("EdgeSwipeFromRight", true));
    }

    private int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // The result is truncated to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public interface LREdgeSwipeListener {
        void onEdgeSwipe();
    }
}
