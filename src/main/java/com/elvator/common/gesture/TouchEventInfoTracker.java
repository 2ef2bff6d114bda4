/*
 * Keeps one shared TouchEventInfo that trackMotionEvent updates in place with the first pointer's
 * position and its change since the previous tracked event. getTouchEventInfo returns that same
 * object every time, so holders see later updates.
 */
package com.elvator.common.gesture;

import android.view.MotionEvent;

/**
 * 跟踪一次触摸中的事件：当前位置，以及与上一个事件相比移动的距离。
 */
public class TouchEventInfoTracker {

	public static class TouchEventInfo {
		private float x, y;
		private float distanceX, distanceY;
		private int pointerCount;

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		/**
		 * 与上一个事件相比的横向移动（向右为正）
		 */
		public float getDistanceX() {
			return distanceX;
		}

		/**
		 * 与上一个事件相比的纵向移动（向下为正）
		 */
		public float getDistanceY() {
			return distanceY;
		}
	}

	private final TouchEventInfo mInfo = new TouchEventInfo();
	private boolean mHasEvent = false;

	/**
	 * Leaves x, y and pointerCount as they were. Clearing mHasEvent alone makes the next event
	 * report zero movement.
	 */
	public void reset() {
		mHasEvent = false;
		mInfo.distanceX = 0;
		mInfo.distanceY = 0;
	}

	public void trackMotionEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		// Movement is zero on the first event after reset and whenever the pointer count changed.
		// Example: x 100 then 130 with the same count gives distanceX 30.
		if (mHasEvent && mInfo.pointerCount == e.getPointerCount()) {
			mInfo.distanceX = x - mInfo.x;
			mInfo.distanceY = y - mInfo.y;
		} else {
			mInfo.distanceX = 0;
			mInfo.distanceY = 0;
		}
		mInfo.x = x;
		mInfo.y = y;
		mInfo.pointerCount = e.getPointerCount();
		mHasEvent = true;
	}

	public TouchEventInfo getTouchEventInfo() {
		return mInfo;
	}
}
