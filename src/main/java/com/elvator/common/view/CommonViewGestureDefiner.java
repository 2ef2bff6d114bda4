/*
 * Subclasses supply an id-to-listener map, and registration copies each entry into a
 * TouchActionObserver. The definer also registers itself as the cursor-movement listener, with a
 * default that handles nothing and returns false.
 */
package com.elvator.common.view;

import android.util.SparseArray;

import com.elvator.common.gesture.TouchActionObserver;

/**
 * 视图手势定义者基类：把子类定义的手势监听注册到TouchActionObserver上，
 * 并作为光标移动手势的处理者。
 */
public abstract class CommonViewGestureDefiner implements TouchActionObserver.onCursorMovementListener {

	/**
	 * 手势id到监听的映射
	 */
	protected abstract SparseArray<TouchActionObserver.OnTouchActionListener> getDefinedListeners();

	/**
	 * 注册所有定义的手势监听
	 */
	public void registerAllDefinedTouchActions(TouchActionObserver observer) {
		// The map is rebuilt on each call, so a subclass that creates new lambdas in
		// getDefinedListeners registers new listener objects every time.
		SparseArray<TouchActionObserver.OnTouchActionListener> listeners = getDefinedListeners();
		for (int i = 0; i < listeners.size(); i++) {
			observer.registerOnTouchActionListener(listeners.keyAt(i), listeners.valueAt(i));
		}
	}

	/**
	 * 重新注册某个手势的定义监听；没有定义的手势不变。
	 */
	public void registerDefinedTouchAction(TouchActionObserver observer, int gestureId) {
		// Builds the whole map just to take one entry.
		TouchActionObserver.OnTouchActionListener listener = getDefinedListeners().get(gestureId);
		if (listener != null) {
			observer.registerOnTouchActionListener(gestureId, listener);
		}
	}

	/**
	 * 把本定义者注册为光标移动手势的处理者
	 */
	public void registerCursorMovementActions(TouchActionObserver observer) {
		observer.registerOnCursorMovementListener(this);
	}

	@Override
	public boolean perfromCursorMovement(int gesture) {
		return false;
	}
}
