/*
 * Collects the first pointer's position and time from each event given to drawGesture into one
 * stroke, until clearGesture empties it. getGesture wraps a copy of those points as a
 * single-stroke Gesture, so later draws do not alter a gesture already returned.
 */
package com.elvator.common.gesture;

import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * 把一次划动的触摸点（第一手指）收集成一笔，供手势库识别。
 */
public class GestureGenerator {
	private final ArrayList<GesturePoint> mPoints = new ArrayList<GesturePoint>();

	public void clearGesture() {
		mPoints.clear();
	}

	public void drawGesture(MotionEvent e) {
		mPoints.add(new GesturePoint(e.getX(0), e.getY(0), e.getEventTime()));
	}

	public boolean isGesturing() {
		return !mPoints.isEmpty();
	}

	/**
	 * 当前一笔构成的手势；不足两个点时为null。
	 */
	public Gesture getGesture() {
		if (mPoints.size() < 2) {
			return null;
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(new ArrayList<GesturePoint>(mPoints)));
		return gesture;
	}
}
