/*
 * Turns a raw MotionEvent stream into single-finger callbacks (down, show press, tap, confirmed
 * tap, double tap, long press, scroll, fling) and, through onTwoFingerTouchEvent, into two-finger
 * tap, double tap and long press. Outcomes that depend on time are posted as messages to a
 * main-looper Handler, and later events remove them. As a result, the handler and the two entry
 * points share mCurrentDown, mTwoFingerDown, mStillDown and the long-press flags. onTouchEvent
 * decides tap versus drag from the down position and time. onTwoFingerTouchEvent keeps its own
 * mTwoFinger* state and shares with it only the handler, the listeners and the enable flags.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 单指与双指手势检测：单指的按下、轻触、双击、长按、拖动和划动，双指的轻触、双击和长按。
 * 单指移动出轻触范围时，若距按下不到DETECT_GESTUER_TIMEOUT，这一划算作手势（抬起时报onFling），
 * 否则算作拖动（报onScroll）。
 */
public class GestureDetector {

	public interface OnGestureListener {
		boolean onDown(MotionEvent e);

		void onShowPress(MotionEvent e);

		boolean onSingleTapUp(MotionEvent e);

		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		void onLongPress(MotionEvent e);

		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		void onTwoFingSingleTap(MotionEvent e);

		void onTwoFingerLongPress(MotionEvent e);
	}

	public interface OnDoubleTapListener {
		boolean onSingleTapConfirmed(MotionEvent e);

		boolean onDoubleTap(MotionEvent e);

		boolean onDoubleTapEvent(MotionEvent e);

		boolean onTwoFingerDoubleTap(MotionEvent e);
	}

	/**
	 * Read once at class load from the platform default. It is also the largest gap allowed
	 * between two taps in isConsideredDoubleTap and in the two-finger double-tap test.
	 */
	public static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
	/** 区分手势与拖动的时长（毫秒） */
	public static int DETECT_GESTUER_TIMEOUT = DOUBLE_TAP_TIMEOUT;
	/** 轻触后等待第二次轻触的时长（毫秒），超时即确认为单击 */
	public static int SECOND_TAP_TIMEOUT = DOUBLE_TAP_TIMEOUT;

	private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
	private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

	/**
	 * Message codes for mHandler. Each one stands for an outcome that a later event may still
	 * cancel with removeMessages.
	 */
	private static final int SHOW_PRESS = 1;
	private static final int LONG_PRESS = 2;
	private static final int TAP = 3;
	private static final int TWO_FINGER_TAP = 4;
	private static final int TWO_FINGER_LONG_PRESS = 5;

	private final OnGestureListener mListener;
	private OnDoubleTapListener mDoubleTapListener;
	/**
	 * Slops are kept squared so distance checks can compare dx*dx+dy*dy directly. For example, a
	 * slop of 8 px is stored as 64.
	 */
	private final int mTouchSlopSquare;
	private final int mDoubleTapSlopSquare;
	private final Handler mHandler;

	private boolean mIsLongpressEnabled = true;
	private boolean mIsTwoFingerLongpressEnabled = true;

	private MotionEvent mCurrentDown;
	private MotionEvent mPreviousUp;
	private boolean mStillDown;
	private boolean mInLongPress;
	/**
	 * Stays true from ACTION_DOWN until the finger first leaves the touch slop. An ACTION_UP while
	 * it is still true counts as a tap.
	 */
	private boolean mAlwaysInTapRegion;
	private boolean mIsDoubleTapping;
	private boolean mIsGesturing;
	/**
	 * Updated on down and on every move that is processed. checkingPerform compares it with the
	 * down time.
	 */
	private long mLastMoveTime;
	private VelocityTracker mVelocityTracker;

	private MotionEvent mTwoFingerDown;
	private long mTwoFingerLastUpTime;
	private boolean mTwoFingerInTapRegion;
	private boolean mTwoFingerInLongPress;
	private boolean mTwoFingerDoubleTapping;
	private boolean mTwoFingerTapped;

	public GestureDetector(Context context, OnGestureListener listener) {
		mListener = listener;
		if (listener instanceof OnDoubleTapListener) {
			mDoubleTapListener = (OnDoubleTapListener) listener;
		}
		ViewConfiguration configuration = ViewConfiguration.get(context);
		int touchSlop = configuration.getScaledTouchSlop();
		int doubleTapSlop = configuration.getScaledDoubleTapSlop();
		mTouchSlopSquare = touchSlop * touchSlop;
		mDoubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
		// Callbacks receive mCurrentDown or mTwoFingerDown as they are when the message fires, not
		// as they were when it was posted.
		mHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case SHOW_PRESS:
						mListener.onShowPress(mCurrentDown);
						break;
					case LONG_PRESS:
						// Drops any pending single-tap confirmation from an earlier tap, so a long
						// press is never followed by onSingleTapConfirmed.
						removeMessages(TAP);
						mInLongPress = true;
						mListener.onLongPress(mCurrentDown);
						break;
					case TAP:
						// Confirms the tap only if no finger is down at that moment.
						if (mDoubleTapListener != null && !mStillDown) {
							mDoubleTapListener.onSingleTapConfirmed(mCurrentDown);
						}
						break;
					case TWO_FINGER_TAP:
						mListener.onTwoFingSingleTap(mTwoFingerDown);
						break;
					case TWO_FINGER_LONG_PRESS:
						// Set before the callback so that the coming ACTION_POINTER_UP no longer
						// counts as a two-finger tap.
						mTwoFingerInLongPress = true;
						mListener.onTwoFingerLongPress(mTwoFingerDown);
						break;
				}
			}
		};
	}

	public void setIsLongpressEnabled(boolean isLongpressEnabled) {
		mIsLongpressEnabled = isLongpressEnabled;
	}

	/**
	 * 只对指定的长按动作生效：TA_TWO_FINGER_LONG_PRESS为双指长按，其它为单指长按。
	 */
	public void setIsLongpressEnabled(boolean isLongpressEnabled, int longPressEvent) {
		if (longPressEvent == TouchActionObserver.TA_TWO_FINGER_LONG_PRESS) {
			mIsTwoFingerLongpressEnabled = isLongpressEnabled;
		} else {
			mIsLongpressEnabled = isLongpressEnabled;
		}
	}

	public boolean isLongpressEnabled() {
		return mIsLongpressEnabled;
	}

	/**
	 * 按下后尚在区分手势与拖动的时段内。
	 */
	public boolean checkingPerform() {
		// Example: DETECT_GESTUER_TIMEOUT 300, down at 1000, last move at 1200 gives 200 < 300, so
		// true. Moves ignored during a long press or double tap do not advance mLastMoveTime.
		return mCurrentDown != null && mLastMoveTime - mCurrentDown.getEventTime() < DETECT_GESTUER_TIMEOUT;
	}

	/**
	 * 当前这一划是手势（而非拖动）。
	 */
	public boolean isGesturing() {
		return mIsGesturing;
	}

	/**
	 * 最近一次双指触摸是轻触。
	 */
	public boolean hasTwoFingerTapped() {
		return mTwoFingerTapped;
	}

	/**
	 * Clears pending messages and flags but keeps mCurrentDown and mStillDown. ACTION_CANCEL
	 * clears mStillDown itself.
	 */
	private void cancelSingleFinger() {
		mHandler.removeMessages(SHOW_PRESS);
		mHandler.removeMessages(LONG_PRESS);
		mHandler.removeMessages(TAP);
		mIsDoubleTapping = false;
		mInLongPress = false;
		mAlwaysInTapRegion = false;
		mIsGesturing = false;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Obtained lazily and recycled on ACTION_UP, so a fling velocity only covers events since
		// the previous up.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		boolean handled = false;

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Checked before removal: a second down counts as a double tap only while the
				// first tap's confirmation is still pending, that is within SECOND_TAP_TIMEOUT of
				// that tap's up.
				boolean hadTap = mHandler.hasMessages(TAP);
				mHandler.removeMessages(TAP);
				if (mDoubleTapListener != null && hadTap && mCurrentDown != null && mPreviousUp != null
						&& isConsideredDoubleTap(mCurrentDown, mPreviousUp, ev)) {
					mIsDoubleTapping = true;
					// onDoubleTap receives the first tap's down and onDoubleTapEvent the new one.
					// This must run before mCurrentDown is replaced below.
					handled = mDoubleTapListener.onDoubleTap(mCurrentDown);
					handled |= mDoubleTapListener.onDoubleTapEvent(ev);
				}
				if (mCurrentDown != null) {
					// Keeps a private copy because the framework may reuse the event object after
					// dispatch. The previous copy is recycled first.
					mCurrentDown.recycle();
				}
				mCurrentDown = MotionEvent.obtain(ev);
				mLastMoveTime = ev.getEventTime();
				mAlwaysInTapRegion = true;
				mStillDown = true;
				mInLongPress = false;
				mIsGesturing = false;
				if (mIsLongpressEnabled) {
					// Scheduled from the down time. For example, with tap and long-press timeouts
					// of 100 and 500 ms, it fires 600 ms after down unless a move, up, second
					// finger or cancel removes it.
					mHandler.sendEmptyMessageAtTime(LONG_PRESS, ev.getDownTime() + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
				}
				mHandler.sendEmptyMessageAtTime(SHOW_PRESS, ev.getDownTime() + TAP_TIMEOUT);
				handled |= mListener.onDown(ev);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// 第二根手指落下，单指的轻触、长按与划动都取消
				cancelSingleFinger();
				break;

			case MotionEvent.ACTION_MOVE:
				// Moves are ignored before any down, during a long press and during a double tap.
				if (mInLongPress || mCurrentDown == null || mIsDoubleTapping) {
					break;
				}
				mLastMoveTime = ev.getEventTime();
				// Offsets are measured from the down point, not the previous move, so onScroll
				// receives the total displacement since down.
				float dx = ev.getX() - mCurrentDown.getX();
				float dy = ev.getY() - mCurrentDown.getY();
				if (mAlwaysInTapRegion) {
					// Example with slop 8: dx 5 and dy 6 give 61, which is ≤ 64, so the finger is
					// still in the tap region and nothing is reported.
					if (dx * dx + dy * dy <= mTouchSlopSquare) {
						break;
					}
					mAlwaysInTapRegion = false;
					// Decided once, when the finger first leaves the slop. With a 300 ms window
					// and down at 1000, leaving at 1250 makes it a gesture and leaving at 1350
					// makes it a drag. Both report onScroll; only ACTION_UP treats them
					// differently.
					mIsGesturing = ev.getEventTime() - mCurrentDown.getEventTime() < DETECT_GESTUER_TIMEOUT;
					mHandler.removeMessages(TAP);
					mHandler.removeMessages(SHOW_PRESS);
					mHandler.removeMessages(LONG_PRESS);
				}
				// The distances are negated, so a finger 20 px right of its down point gives
				// distanceX -20.
				handled = mListener.onScroll(mCurrentDown, ev, -dx, -dy);
				break;

			case MotionEvent.ACTION_UP:
				mStillDown = false;
				// The copy becomes mPreviousUp, which the next down uses to test for a double tap.
				MotionEvent currentUp = MotionEvent.obtain(ev);
				// The branches are checked in this order and only one runs. A drag that was not
				// classed as a gesture reports nothing on up.
				if (mIsDoubleTapping) {
					// mIsDoubleTapping is only set when mDoubleTapListener is non-null, so this
					// call cannot meet a null listener.
					handled = mDoubleTapListener.onDoubleTapEvent(ev);
				} else if (mInLongPress) {
					mHandler.removeMessages(TAP);
				} else if (mAlwaysInTapRegion && mCurrentDown != null) {
					handled = mListener.onSingleTapUp(ev);
					if (mDoubleTapListener != null) {
						// A new down within SECOND_TAP_TIMEOUT removes this message and may turn
						// into a double tap. Otherwise the tap is confirmed when it fires.
						mHandler.sendEmptyMessageDelayed(TAP, SECOND_TAP_TIMEOUT);
					}
				} else if (mIsGesturing && mCurrentDown != null) {
					// 1000 gives velocities in pixels per second.
					mVelocityTracker.computeCurrentVelocity(1000);
					handled = mListener.onFling(mCurrentDown, ev,
							mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
				}
				if (mPreviousUp != null) {
					mPreviousUp.recycle();
				}
				mPreviousUp = currentUp;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mIsDoubleTapping = false;
				mInLongPress = false;
				// TAP is deliberately left pending here so a tap can still be confirmed after the
				// finger lifts.
				mHandler.removeMessages(SHOW_PRESS);
				mHandler.removeMessages(LONG_PRESS);
				break;

			case MotionEvent.ACTION_CANCEL:
				cancelSingleFinger();
				mStillDown = false;
				break;
		}
		return handled;
	}

	private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
		// The window runs from the first up to the second down. A gap equal to DOUBLE_TAP_TIMEOUT
		// still passes.
		if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT) {
			return false;
		}
		float dx = firstDown.getX() - secondDown.getX();
		float dy = firstDown.getY() - secondDown.getY();
		// Compares the two down points. Unlike the tap test, equality with the slop fails.
		return dx * dx + dy * dy < mDoubleTapSlopSquare;
	}

	/**
	 * 双指阶段的事件：第二指落下开始，第一根手指抬起结束。两指都未移出轻触范围且未到长按时，
	 * 结束时算一次双指轻触；上次双指轻触后DOUBLE_TAP_TIMEOUT内再次轻触为双指双击。
	 */
	public boolean onTwoFingerTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// A third or later finger ends any two-finger tap or long press but keeps the
				// stored mTwoFingerDown.
				if (ev.getPointerCount() != 2) {
					mTwoFingerInTapRegion = false;
					mHandler.removeMessages(TWO_FINGER_LONG_PRESS);
					break;
				}
				if (mTwoFingerDown != null) {
					mTwoFingerDown.recycle();
				}
				mTwoFingerDown = MotionEvent.obtain(ev);
				mTwoFingerTapped = false;
				mTwoFingerInTapRegion = true;
				mTwoFingerInLongPress = false;
				// This is a double tap if the previous two-finger tap's confirmation is still
				// pending and this second finger landed within DOUBLE_TAP_TIMEOUT of that tap's
				// lift. Removing the message afterwards stops onTwoFingSingleTap for the earlier
				// tap.
				mTwoFingerDoubleTapping = mHandler.hasMessages(TWO_FINGER_TAP)
						&& ev.getEventTime() - mTwoFingerLastUpTime <= DOUBLE_TAP_TIMEOUT;
				mHandler.removeMessages(TWO_FINGER_TAP);
				if (mIsTwoFingerLongpressEnabled) {
					// Delayed from now rather than from the down time, unlike the single-finger
					// long press.
					mHandler.sendEmptyMessageDelayed(TWO_FINGER_LONG_PRESS, LONGPRESS_TIMEOUT);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mTwoFingerInTapRegion && mTwoFingerDown != null && ev.getPointerCount() >= 2) {
					// Compares pointer indices 0 and 1 with their positions at the second down, by
					// index rather than pointer id. Either pointer leaving the slop ends the tap
					// region.
					for (int i = 0; i < 2; i++) {
						float dx = ev.getX(i) - mTwoFingerDown.getX(i);
						float dy = ev.getY(i) - mTwoFingerDown.getY(i);
						if (dx * dx + dy * dy > mTouchSlopSquare) {
							mTwoFingerInTapRegion = false;
							mHandler.removeMessages(TWO_FINGER_LONG_PRESS);
						}
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				mHandler.removeMessages(TWO_FINGER_LONG_PRESS);
				// A tap needs both fingers kept within the slop and no two-finger long press
				// fired. Either way, the long press is cancelled above.
				if (mTwoFingerInTapRegion && !mTwoFingerInLongPress && mTwoFingerDown != null) {
					mTwoFingerTapped = true;
					mTwoFingerLastUpTime = ev.getEventTime();
					// A second tap reports the double tap at once instead of scheduling
					// TWO_FINGER_TAP. mTwoFingerTapped is true in both cases.
					if (mTwoFingerDoubleTapping && mDoubleTapListener != null) {
						mDoubleTapListener.onTwoFingerDoubleTap(ev);
					} else {
						mHandler.sendEmptyMessageDelayed(TWO_FINGER_TAP, SECOND_TAP_TIMEOUT);
					}
				}
				// Reset so that a later ACTION_POINTER_UP in the same touch cannot count as
				// another tap.
				mTwoFingerDoubleTapping = false;
				mTwoFingerInTapRegion = false;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Ends any pending or active two-finger long press when the last finger lifts or
				// the touch is cancelled.
				mHandler.removeMessages(TWO_FINGER_LONG_PRESS);
				mTwoFingerInLongPress = false;
				break;
		}
		return true;
	}
}
