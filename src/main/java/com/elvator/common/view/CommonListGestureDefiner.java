/*
 * Each call to getDefinedListeners builds a fresh map from TouchActionObserver action ids to
 * lambdas acting on one CommonGestureListView; the base class copies that map into an observer.
 * perfromCursorMovement asks SingtonSettings which configurable gesture was made, checking back,
 * backward and forward in that order. It then reuses the same back and select actions.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.AdapterView;

import com.elvator.common.SessionManager;
import com.elvator.common.SingtonSettings;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;

/**
 * CommonGestureListView的标配手势：上划/下划选上一项/下一项，左划返回，双指上划/下划翻页，
 * 轻触选中手指下的项（设置了单击激活时同时点击），双击点击，长按弹出更多操作，单指拖动滚动列表。
 */
public class CommonListGestureDefiner extends CommonViewGestureDefiner {
	private final CommonGestureListView mListView;

	public CommonListGestureDefiner(CommonGestureListView listView) {
		mListView = listView;
	}

	@Override
	protected SparseArray<TouchActionObserver.OnTouchActionListener> getDefinedListeners() {
		SparseArray<TouchActionObserver.OnTouchActionListener> listeners =
				new SparseArray<TouchActionObserver.OnTouchActionListener>();

		listeners.put(TouchActionObserver.TA_GES_FLING_UP, (e, info) -> mListView.selectLastItemOnScreen());
		listeners.put(TouchActionObserver.TA_GES_FLING_DOWN, (e, info) -> mListView.selectNextItemOnScreen());
		listeners.put(TouchActionObserver.TA_GES_FLING_LEFT, (e, info) -> goBack());
		listeners.put(TouchActionObserver.TA_DOUBLE_FLING_U, (e, info) -> mListView.pageDownOnScreen());
		listeners.put(TouchActionObserver.TA_DOUBLE_FLING_D, (e, info) -> mListView.pageUpOnScreen());
		listeners.put(TouchActionObserver.TA_SINGLE_TAP, (e, info) -> selectAt(e));
		listeners.put(TouchActionObserver.TA_DOUBLE_TAP, (e, info) -> mListView.clickItemOnScreen());
		listeners.put(TouchActionObserver.TA_SHOW_PRESS, (e, info) -> mListView.pressItemOnScreen());
		listeners.put(TouchActionObserver.TA_BREAK_LONG_PRESS, (e, info) -> mListView.releaseItemOnScreen());
		listeners.put(TouchActionObserver.TA_LONG_PRESS, (e, info) -> mListView.longPressItemOnScreen());
		// Scrolls by the vertical distance info reports, cut toward zero to an int, so 12.7
		// becomes 12 and -3.4 becomes -3.
		listeners.put(TouchActionObserver.TA_SINGLE_SCROLL,
				(e, info) -> mListView.scrollOnScreen(0, (int) info.getDistanceY()));

		return listeners;
	}

	private void selectAt(MotionEvent e) {
		// Truncated coordinates are mapped to a row. A point on no row gives INVALID_POSITION, and
		// then nothing is selected or clicked.
		int pos = mListView.pointToPosition((int) e.getX(), (int) e.getY());
		if (pos == AdapterView.INVALID_POSITION) {
			return;
		}
		mListView.selectItemOnScreen(pos);
		// The preference is read on every tap and defaults to false, which means select only.
		if (SessionManager.getInstance().GBool("pref_single_tap", false)) {
			mListView.clickItemOnScreen();
		}
	}

	private boolean goBack() {
		Context c = mListView.getContext();
		// Back only works when the view's context is an Activity. Otherwise it returns false and
		// nothing happens.
		if (c instanceof Activity) {
			((Activity) c).onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public boolean perfromCursorMovement(int gesture) {
		// If a gesture matches several settings, back wins over backward and backward over
		// forward.
		if (SingtonSettings.getInstance().isBackGesture(gesture)) {
			return goBack();
		} else if (SingtonSettings.getInstance().isCursorBackwardGesture(gesture)) {
			return mListView.selectLastItemOnScreen();
		} else if (SingtonSettings.getInstance().isCursorForwardGesture(gesture)) {
			return mListView.selectNextItemOnScreen();
		}
		return false;
	}
}
