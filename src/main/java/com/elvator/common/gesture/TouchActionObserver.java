/*
 * Turns touch and hover events on a view into numbered touch actions, then hands each one to the
 * listener registered for that number, or sends directional shapes to the speak service by intent.
 * onTouch passes each event first to an optional edge-swipe detector and then to a multi-finger
 * recognizer while that is enabled. Next it converts hover events on API 14/15 and calls
 * dealWithTouchEvent, which sends one-finger events to the GestureDetector callbacks and
 * two-finger events to handleTwoFingerTouchEvent. Shapes drawn by the GestureGenerator are matched
 * against a gesture library loaded from a raw resource. triggerTouchActionEvent is where every
 * result is dispatched, and the pointer counts, timers and long-press flags are shared state that
 * is reset at ACTION_DOWN and ACTION_UP.
 */
package com.elvator.common.gesture;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.gesture.*;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.elvator.common.LREdgeSwipeDetector;
import com.elvator.common.R;
import com.elvator.common.SessionManager;
import com.elvator.common.SingtonSettings;
import com.elvator.common.utils.Performance;
import com.elvator.common.utils.gestures.GestureManifold;
import com.elvator.phoneapp.ISpeakService;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

/**
 * Implements the touch listener and both detector callback interfaces, so the detector built in
 * the constructors reports straight back into this object.
 */
public class TouchActionObserver implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/* single gesture */
	public final static int TA_GES_FLING_UP = 1;
	public final static int TA_GES_FLING_DOWN = 2;
	public final static int TA_GES_FLING_LEFT = 3;
	public final static int TA_GES_FLING_RIGHT = 4;
	
	/**
	 * Ids 1 to 16 are the drawn-shape ids; retrieveGestureType returns a library entry's name as
	 * one of these numbers, and triggerTouchActionEvent treats this whole range as directional.
	 */
	public final static int TA_GES_LEFT_RIGHT = 5;
	public final static int TA_GES_RIGHT_LEFT = 6;
	public final static int TA_GES_UP_DOWN = 7;
	public final static int TA_GES_DOWN_UP = 8;
	
	public final static int TA_GES_LEFT_UP = 9;
	public final static int TA_GES_LEFT_DOWN =10;
	public final static int TA_GES_RIGHT_UP = 11;
	public final static int TA_GES_RIGHT_DOWN = 12;
	public final static int TA_GES_UP_LEFT = 13;
	public final static int TA_GES_UP_RIGHT = 14;
	
	public final static int TA_GES_DOWN_LEFT = 15;
	public final static int TA_GES_DOWN_RIGHT= 16;
	
	/* double finger gesture */
	public final static int TA_DOUBLE_FLING_R = -8;
	/**
	 * Two-finger flings come from handleTwoFingerTouchEvent subtracting 12 from a recognized shape
	 * id: 4 (right) gives -8, 3 (left) gives -9, 2 (down) gives -10 and 1 (up) gives -11.
	 */
	public final static int TA_DOUBLE_FLING_L = -9;
	public final static int TA_DOUBLE_FLING_U = -11;
	public final static int TA_DOUBLE_FLING_D = -10;
	
	public final static int TA_TWO_FINGER_SINGLE_TAP = -12;
	public final static int TA_TWO_FINGER_LONG_PRESS = -13;
	public final static int TA_TWO_FINGER_DOUBLE_TAP = -14;
	
	/* other gestures */
	public final static int TA_GES_NOT_FOUND = -1;
	
	/* from gesture detector */
	public final static int TA_SINGLE_TAP = 20;
	public final static int TA_DOUBLE_TAP = 21;
	public final static int TA_SHOW_PRESS = 22;
	public final static int TA_LONG_PRESS = 23;
	public final static int TA_BREAK_LONG_PRESS = 24;
	public final static int TA_SINGLE_SCROLL = 25;
	public final static int TA_DOUBLE_SCROLL = 26;

	/* from touch listener */
	public final static int TA_FINGER_LEAVING = 27;

	/**
	 * One window used three ways: for grouping touches in the multi-finger recognizer, as the
	 * delay before a single-finger scroll when long press is off, and as the time allowed for
	 * drawing a two-finger shape.
	 */
	public final static int GES_TIME_LIMIT = 450; // miliseconds
	
	// 长按后滑动判定的距离阈值
	private final static int MANU_SCROLL_DISTANCE_SHRESHOLD = 13;
	// 手动滚动判定的状态：0~待处理，1~已准备，2~已执行
	private final static int MANU_SCROLL_TO_DO = 0;
	/**
	 * mHasFirstScrollPerformed moves TO_DO to PREPARED when the delayed scroll is armed, and to
	 * PERFORMED once a real scroll or a second finger has been seen; ACTION_UP returns it to
	 * TO_DO.
	 */
	private final static int MANU_SCROLL_PREPARED = 1;
	private final static int MANU_SCROLL_PERFORMED = 2;
	
	// 二指间隔的误差阈值（100毫秒）
	private final static int TWO_FINGER_DELAY = 100;
	
	/**
	 * A true result from perfromCursorMovement means the movement was handled, so the gesture is
	 * not sent to the speak service.
	 */
	public interface onCursorMovementListener
	{
		// 响应光标移动手势
		boolean perfromCursorMovement(int gesture);
	}
	
	public interface OnTouchActionListener
	{
		/**
		 * info is the tracker's summary at the moment of dispatch, before ACTION_UP resets the
		 * tracker.
		 */
		void onTouchActionPerformed(MotionEvent e, TouchEventInfoTracker.TouchEventInfo info);
	}
	
	public static boolean isMultiFingerGestureSupported()
	{
		// Needs Android R or later and a non-null name from flagToString for the flag value
		// passed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& AccessibilityServiceInfo.flagToString(8192) != null;
	}
	
	public static boolean isMultiFingerGestureEnable()
	{
		// The setting defaults to enabled when absent.
		return isMultiFingerGestureSupported() && SessionManager.getInstance().GBool("multi_finger_gesture_enable", true);
	}
	
	public static boolean isGesturesInteractionEnable()
	{
		return SessionManager.getInstance().GBool("GesturesInteraction", false);
	}
	
	public void checkMultiFingerGestureEnableChanged()
	{
		// Called on every ACTION_DOWN, so settings changes take effect at the next touch; the
		// recognizer is created lazily when enabled and cleared and dropped when disabled.
		boolean multiFingerGestureEnable = isMultiFingerGestureEnable();
		boolean gesturesInteractionEnable = isGesturesInteractionEnable();
		
		if (this.multiFingerGestureEnable != multiFingerGestureEnable)
		{
			if (multiFingerGestureEnable)
			{
				if (mGesManifold == null)
				{
					ImmutableList<String> gestureIds = ImmutableList.copyOf(context.getResources().getStringArray(R.array.service_detected_gesture_list));
					mGesManifold = new GestureManifold(context, new GestureManifold.Listener() {
						@Override
						public void onGestureStarted(int gestureId) { }

						@Override
						public void onGestureCompleted(int gestureId) {
							// Ids from TA_GES_FLING_UP to 18 are left to the single-finger path;
							// any other completed id is recorded, which blocks the two-finger long
							// press until the next ACTION_DOWN resets it to -1.
							if (gestureId >= TA_GES_FLING_UP && gestureId <= 18) // 光标移动手势原有逻辑处理
							{
								return;
							}
							
							lastMultiFingerGestureId = gestureId;
							triggerMultiFingerGesture(gestureId);
						}

						@Override
						public void onGestureCancelled(int gestureId) { }
					}, 0, gestureIds);
					mGesManifold.setMultiFingerGesturesEnabled(true);
					mGesManifold.setTwoFingerPassthroughEnabled(true);
				}
			}
			else
			{
				if (mGesManifold != null)
				{
					mGesManifold.clear();
					mGesManifold = null;
				}
			}
			
			this.multiFingerGestureEnable = multiFingerGestureEnable;
		}
		
		if (gesturesInteractionEnable)
		{
			// These timeouts are static fields on GestureDetector, so every detector instance
			// picks them up; both default to 150 ms.
			GestureDetector.DETECT_GESTUER_TIMEOUT = SessionManager.getInstance().GInt("GesturesInteractionDelay", 150);
			GestureDetector.SECOND_TAP_TIMEOUT= SessionManager.getInstance().GInt("GesturesInteractionDoubleTapDelay", 150);
		}
		else
		{
			// 普通交互时使用系统的双击时长
			GestureDetector.DETECT_GESTUER_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
			GestureDetector.SECOND_TAP_TIMEOUT = GestureDetector.DOUBLE_TAP_TIMEOUT;
		}
		
		if (this.gesturesInteractionEnable != gesturesInteractionEnable)
		{
			this.gesturesInteractionEnable = gesturesInteractionEnable;
		}
	}
	
	private final Context context;
	private GestureManifold mGesManifold;
	/**
	 * -1 means no recognizer window has started yet.
	 */
	private long lastGestureTime = -1;
	private long lastMultiFingerGestureId = -1;
	private boolean multiFingerGestureEnable = false;
	private boolean gesturesInteractionEnable = false;

	private LREdgeSwipeDetector lrEdgeSwipeDetector; //左右侧滑
	private GestureDetector mGesDetector;
	private GestureGenerator mGesGenerator;
	private GestureLibrary mGesLibrary;
	private TouchEventInfoTracker mTouchTracker;
	private SparseArray<OnTouchActionListener> mGesListeners; // 传递手势检测结果的参数，有观察器对象处理
	
	/**
	 * mPointerCount is the finger count the current gesture started with and changes only in
	 * dealWithTouchEvent; mRealPointerCount is recomputed for every event by
	 * convertMotionEventForIceCream.
	 */
	private int mPointerCount = 0; // 当前手指数记录
	private int mRealPointerCount = 0;
	private int mMaxPointerCount = 0;
	private long mTouchTimer = 0; //measure time interval from the first point down;
	/**
	 * Wall-clock time at which one of two fingers lifted, used for the 100 ms grace period in
	 * dealWithTouchEvent.
	 */
	private long mTwoFingerReleaseTimer = 0; //measure time interval from the second point up;
	private boolean mIsGesturing = true;
	private boolean mPressShowed = false;
	private boolean mIsAfterLongPress = false; // 对长按事件进行独立的处理
	private float mLastX, mLastY; //last point gotten by long press
	/**
	 * A private copy made with MotionEvent.obtain; it is recycled before being replaced.
	 */
	private MotionEvent mEvent; // 最新的事件，用于延时滚动事件的传递
	private int mHasFirstScrollPerformed = MANU_SCROLL_TO_DO;

	private onCursorMovementListener mCursorMovementListener;
	private View mObserver;
	private long twoFingerUpTime = 0;
	private boolean adjustTouchActionListenerByCursorMovementMode = true;
	private boolean dispatchTaDoubleScrollOnDrawGesture = true;
	private boolean ignoreRestEvents = false;
	private boolean isRealPointerCount = false;
	private boolean isHoverEffectLasting = false;

	private Performance.EventId eventId;
	
	private Handler mHandler = new Handler();
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires GES_TIME_LIMIT after the first one-finger event, and only if nothing has moved
            // the state on from PREPARED in the meantime, such as a real scroll, a second finger
            // or the up event.
            if(mHasFirstScrollPerformed == MANU_SCROLL_PREPARED
            		&& mEvent != null)
                triggerTouchActionEvent(TA_SINGLE_SCROLL, mEvent);
        }
    };
    
    /**
     * Starts at 0, so the first up-right gesture always passes the 1500 ms check.
     */
    private long gestureUpRight = 0; // 记录上右手势的上次触发时间
    private Runnable windowFlagsRunnable = new Runnable()
    {
		@Override
		public void run()
		{
			// Posted only when the observed view's context is an Activity, which is checked before
			// posting.
			Activity activity = (Activity) mObserver.getContext();
	    	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	};
	private Runnable sendGestureRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			sendGestureToApp(mObserver.getContext(), TA_GES_UP_RIGHT);
		}
	};
    
	public TouchActionObserver(Context context)
	{
		this.context = context;
		// This constructor does not attach to a view or register hover handling, and mObserver
		// stays null; the caller has to feed events to onTouch.
		mGesDetector = new GestureDetector(context, this);
		mGesGenerator = new GestureGenerator();
		mGesListeners = new SparseArray<OnTouchActionListener>();
		mGesLibrary = GestureLibraries.fromRawResource(context, R.raw.gestures);
		mGesLibrary.setOrientationStyle(8);
		mGesLibrary.setSequenceType(2);
		mGesLibrary.load();
		
		mTouchTracker = new TouchEventInfoTracker();
	}
	
	public TouchActionObserver(Context context, View observer)
	{
		this(context, observer, true);
	}

	/**
	 * b decides whether hover events are forwarded into onTouch.
	 */
	public TouchActionObserver(Context context, View observer, boolean b)
	{
		this.context = context;
		if (observer != null)
		{
			mObserver = observer;
			mGesDetector = new GestureDetector(context, this);
			mGesGenerator = new GestureGenerator();
			mGesListeners = new SparseArray<OnTouchActionListener>();
			mGesLibrary = GestureLibraries.fromRawResource(context, R.raw.gestures);
			mGesLibrary.setOrientationStyle(8);
			mGesLibrary.setSequenceType(2);
			mGesLibrary.load();
			
			mTouchTracker = new TouchEventInfoTracker();
			mObserver.setOnTouchListener(this);
			// Long press detection follows the view's long-clickable state at construction time.
			setIsLongPressEnabled(mObserver.isLongClickable());
			
			// 悬停事件按触摸事件处理
			int sdk = Build.VERSION.SDK_INT;
			if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && b)
	    	{
	    		mObserver.setOnHoverListener(new View.OnHoverListener() {
					@Override
					public boolean onHover(View v, MotionEvent event) {
						// Above API 15 convertMotionEventForIceCream drops hover events, so this
						// forwarding only has an effect on API 14/15 with touch exploration on.
						return onTouch(v, event);
					}
				});
	    	}
		}
	}
	
	public void setLrEdgeSwipeDetector(LREdgeSwipeDetector lrEdgeSwipeDetector)
	{
		this.lrEdgeSwipeDetector = lrEdgeSwipeDetector;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Events the edge-swipe detector consumes never reach gesture detection.
		if (lrEdgeSwipeDetector != null && lrEdgeSwipeDetector.onTouchEvent(event))
			return true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// ACTION_DOWN starts a new sequence: settings are refreshed and the multi-finger
			// bookkeeping is cleared.
			checkMultiFingerGestureEnableChanged();
			lastMultiFingerGestureId = -1;
			mMaxPointerCount = 0;
			
			if (mGesManifold != null)
			{
				long currentTime = event.getEventTime();
				// lastGestureTime changes only when a window is reset, so the window is measured
				// from its start: downs at 1000, 1300 and 1500 ms reset at 1000, keep it at 1300
				// (300 is not over 450), and reset again at 1500 (500 is over 450).
				if (lastGestureTime == -1 || currentTime - lastGestureTime > GES_TIME_LIMIT)
				{
					mGesManifold.clear();
					lastGestureTime = currentTime;
					eventId = Performance.getInstance().onGestureEventReceived(0, event);
				}
			}
		}

		if (mGesManifold != null)
		{
			// eventId stays null until the first window reset, and until then the recognizer is
			// not fed.
			if (eventId != null)
				mGesManifold.onMotionEvent(eventId, event);
			
			int actionMask = event.getActionMasked();
			if (actionMask == MotionEvent.ACTION_POINTER_DOWN)
			{
				int pointerCount = event.getPointerCount();
				if (mMaxPointerCount < pointerCount)
					mMaxPointerCount = pointerCount;
			}
			
			// Once three or more fingers have been down in this sequence, every later event is
			// left to the recognizer alone until the next ACTION_DOWN resets the maximum.
			if (mMaxPointerCount > 2)
				return true;
		}
		
        // A converted event is a new obtained copy and is recycled here; the original belongs to
        // the framework.
        MotionEvent finalEvent = convertMotionEventForIceCream(view, event);
        if (finalEvent != null)
        {
        	dealWithTouchEvent(view, finalEvent);
        	if (finalEvent != event)
        		finalEvent.recycle();
        }
		
		// Always reports the event as consumed, including dropped hover events.
		return true;
	}
	
    /**
     * On API 14/15 with touch exploration, hover enter, exit and move are rebuilt as one-pointer
     * ACTION_DOWN, ACTION_UP and ACTION_MOVE at the same point, so touches while exploring look
     * like plain touches. Any other case returns the event unchanged.
     */
    private MotionEvent convertMotionEventForIceCream(View view, MotionEvent event)
    {
        MotionEvent finalEvent = event;
        int sdk = Build.VERSION.SDK_INT;
        int action = event.getAction();
        // Above API 15, hover enter, move and exit return null, so they are dropped.
        // onTouch still reports them as consumed.
        if (sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_HOVER_EXIT))
        {
        	return null;
        }
		SessionManager sessionManager = SessionManager.getInstance();
		if (sessionManager.isTouchExplorationEnabled(view.getContext()) && (sdk == 14 || sdk == 15))
		{
			long t = SystemClock.uptimeMillis();
			switch (action)
			{
			case MotionEvent.ACTION_HOVER_ENTER:
				isRealPointerCount = true;
				finalEvent = MotionEvent.obtain(t, t, 0, event.getX(), event.getY(), event.getMetaState());
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				finalEvent = MotionEvent.obtain(t, t, 1, event.getX(), event.getY(), event.getMetaState());
				break;
			case MotionEvent.ACTION_HOVER_MOVE:
				finalEvent = MotionEvent.obtain(t, t, 2, event.getX(), event.getY(), event.getMetaState());
				break;
			case MotionEvent.ACTION_DOWN:
				// A down rebuilt from pointer id 0 also marks that its later ACTION_UP must be
				// rebuilt too.
				if (event.getPointerId(0) == 0)
				{
					isHoverEffectLasting = true;
					isRealPointerCount = true;
					finalEvent = MotionEvent.obtain(t, t, 0, event.getX(), event.getY(), event.getMetaState());
				}
				else
				{
					isRealPointerCount = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isHoverEffectLasting)
				{
					finalEvent = MotionEvent.obtain(t, t, 1, event.getX(), event.getY(), event.getMetaState());
				}
				isHoverEffectLasting = false;
				ignoreRestEvents = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				isRealPointerCount = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// After any pointer lifts, the rest of the sequence is dropped; ACTION_UP clears
				// the flag before the check below, so the up itself gets through.
				ignoreRestEvents = true;
				break;
			}
			if (ignoreRestEvents)
			{
				finalEvent = null;
			}
			else
			{
				// Rebuilt events have one pointer, so when the real count is unknown one is added:
				// a one-pointer event with isRealPointerCount false counts as 2.
				mRealPointerCount = finalEvent.getPointerCount();
				if (!isRealPointerCount)
				{
					++ mRealPointerCount;
				}
			}
		}
		else
		{
			mRealPointerCount = event.getPointerCount();
		}
		
		return finalEvent;
    }

	private boolean dealWithTouchEvent(View v, MotionEvent e)
	{
		long current = System.currentTimeMillis();
		
		// Stamp the moment a two-finger gesture loses a finger.
		if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && mPointerCount == 2)
			mTwoFingerReleaseTimer = current;
		
		//check if it is in a long press state
		if(mIsAfterLongPress && e.getAction() == MotionEvent.ACTION_DOWN) { //if down again, break this state
			// A new down while in the long-press state ends the old sequence exactly as ACTION_UP
			// would.
			mHasFirstScrollPerformed = MANU_SCROLL_TO_DO;
			mHandler.removeCallbacks(scrollRunnable);
			breakLongPress(e);
			mPointerCount = 0;
			mGesGenerator.clearGesture();
			mTouchTracker.reset();
			}
		//check finger count
		if(mPointerCount != mRealPointerCount) {
			//last pointer count is 1(=1), then break long press, prepare gesture
			if(mPointerCount == 1) { //means changed to two, then break long press, and becomes gesturing(2)
				// Going from one finger to more breaks any long press and passes the event to the
				// detector so a pending long press is cancelled; PERFORMED stops the delayed
				// scroll.
				breakLongPress(e);
				mGesDetector.onTouchEvent(e); // ensure cancel long press
				mHasFirstScrollPerformed = MANU_SCROLL_PERFORMED;
				}
			
			// Only the change from two fingers to one within 100 ms of the lift keeps the
			// two-finger gesture, so the last finger's up can finish it. A lift at t with the next
			// one-finger event at t+40 keeps it; at t+150 the count is reset to 1.
			if(mPointerCount != 2 || mRealPointerCount != 1 || current - mTwoFingerReleaseTimer > TWO_FINGER_DELAY) {
				//unless one of two fingers was just released, take the new count and prepare gesture again
				mIsAfterLongPress = false;
				mTwoFingerReleaseTimer = 0;
				mPointerCount = mRealPointerCount;
				mTouchTimer = System.currentTimeMillis();
				mGesGenerator.clearGesture();
				mTouchTracker.reset();
			}
		}

		//gesture or not
		mTouchTracker.trackMotionEvent(e);

		if (mPointerCount == 1)
		{
			// One-finger events within 100 ms of a two-finger release are ignored so the remaining
			// finger is not read as a new tap.
			if (Math.abs(current - twoFingerUpTime) > TWO_FINGER_DELAY)
			{
				mGesDetector.onTouchEvent(e);
			}
		}
		else if (mPointerCount == 2)
		{
			handleTwoFingerTouchEvent(e);
		}
		
		//check long press scroll
		specialActionsForLongPress(e);

		// ACTION_UP ends the sequence; TA_FINGER_LEAVING is dispatched last, after any tap or
		// fling the detector raised for this same event.
		if(e.getAction() == MotionEvent.ACTION_UP) {
			mHasFirstScrollPerformed = MANU_SCROLL_TO_DO;
            mHandler.removeCallbacks(scrollRunnable);
			breakLongPress(e);
			mPointerCount = 0;
			mGesGenerator.clearGesture();
			mTouchTracker.reset();
			triggerTouchActionEvent(TA_FINGER_LEAVING, e);
		}

		return true;
	}
	
	/* 长按状态消息处理 */
	private void specialActionsForLongPress(MotionEvent e) {
		// After a long press, each move more than 13 px from the last reported point (|dx|+|dy|)
		// emits a scroll and becomes the new anchor; from (100,100) to (108,106) gives 8+6=14, so
		// it scrolls.
		if(mIsAfterLongPress) { //处理长按后滑动
			if(Math.abs(e.getX() - mLastX) + Math.abs(e.getY() - mLastY) > MANU_SCROLL_DISTANCE_SHRESHOLD) {
				mLastX = e.getX();
				mLastY = e.getY();
				triggerTouchActionEvent(TA_SINGLE_SCROLL, e);
			}
		} else if(!mGesDetector.isLongpressEnabled()) { // 未启用长按时，延时触发单指滚动
			if(mPointerCount == 1) switch(mHasFirstScrollPerformed) {
			case MANU_SCROLL_TO_DO:
				mHasFirstScrollPerformed = MANU_SCROLL_PREPARED;
			    mHandler.removeCallbacks(scrollRunnable);
			    if (mEvent != null)
			    	mEvent.recycle();
			    mEvent = MotionEvent.obtain(e);
			    mHandler.postDelayed(scrollRunnable, GES_TIME_LIMIT);
			    break;
			case MANU_SCROLL_PERFORMED:
				break;
			case MANU_SCROLL_PREPARED:
				break;
			default:
				break;
			}
		}
	}
	
	public void setIsLongPressEnabled(boolean isLongPressEnable) {
		mGesDetector.setIsLongpressEnabled(isLongPressEnable);
	}

	public void setIsLongPressEnabled(boolean isLongPressEnable, int longPressEvent) {
		mGesDetector.setIsLongpressEnabled(isLongPressEnable, longPressEvent);
	}
	
	/* Listener for gesture detection */
	@Override
	public void onTwoFingSingleTap(MotionEvent e) {
		triggerTouchActionEvent(TA_TWO_FINGER_SINGLE_TAP, e);
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		// mPressShowed is set only here, and it makes breakLongPress send TA_BREAK_LONG_PRESS
		// later.
		if(mGesDetector.isLongpressEnabled()) {
		mPressShowed = true;
		triggerTouchActionEvent(TA_SHOW_PRESS, e);
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		triggerTouchActionEvent(TA_DOUBLE_TAP, e);
		return true;
	}

	@Override
	public boolean onTwoFingerDoubleTap(MotionEvent e)
	{
		triggerTouchActionEvent(TA_TWO_FINGER_DOUBLE_TAP, e);
		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The fling is named by the drawn shape, not by its velocity, and may be TA_GES_NOT_FOUND.
		triggerTouchActionEvent(retrieveGestureType(), e2);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		mIsAfterLongPress = true;
		mPressShowed = false;
		// save e position
		mLastX = e.getX();
		mLastY = e.getY();
		triggerTouchActionEvent(TA_LONG_PRESS, e);
	}

	@Override
	public void onTwoFingerLongPress(MotionEvent e)
	{
		// Suppressed when more than two fingers were seen, or when the recognizer completed a
		// gesture during this sequence.
		if (mMaxPointerCount <= 2 && lastMultiFingerGestureId == -1)
		{
			triggerTouchActionEvent(TA_TWO_FINGER_LONG_PRESS, e);
		}
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Marks the scroll as performed so the delayed scroll cannot fire. The point is drawn
		// either way, but no scroll is emitted while the detector is still checking or is in
		// gesture mode.
		mHasFirstScrollPerformed = MANU_SCROLL_PERFORMED;
		mGesGenerator.drawGesture(e2);
		
		if (mGesDetector.checkingPerform())
			return false;
		breakLongPress(e2);
		
		if(!mGesDetector.isGesturing())
			triggerTouchActionEvent(TA_SINGLE_SCROLL, e2);
		
		return true;
	}
	
	public void setDispatchTaDoubleScrollOnDrawGesture(boolean b)
	{
		this.dispatchTaDoubleScrollOnDrawGesture = b;
	}
	
	private boolean handleTwoFingerTouchEvent(MotionEvent e) {
		mGesDetector.onTwoFingerTouchEvent(e);

		// While inside the drawing window, each event adds a point and may emit a double scroll;
		// after the window a double scroll is emitted on every two-finger event.
		if(mRealPointerCount == 2 && drawGestureWithinTime(e) && dispatchTaDoubleScrollOnDrawGesture)
			triggerTouchActionEvent(TA_DOUBLE_SCROLL, e);
		
		if (mRealPointerCount == 2 && !drawGestureWithinTime(e))
		{
			triggerTouchActionEvent(TA_DOUBLE_SCROLL, e);
		} else if(e.getAction() == MotionEvent.ACTION_UP) { // 二指手势操作的释放动作
			twoFingerUpTime = System.currentTimeMillis();
			int gestureId = retrieveGestureType();
			// At the final up, a shape id from 1 to 12 with no two-finger tap becomes id minus 12,
			// for example 1 (up) gives -11, TA_DOUBLE_FLING_U.
			if(gestureId != TA_GES_NOT_FOUND && gestureId < TA_GES_UP_LEFT && !mGesDetector.hasTwoFingerTapped()) // 二指拖移
				triggerTouchActionEvent(gestureId - 12, e);
		}
		
		return true;
	}

	/* 记录双指滑动手势过程的所有事件，超出两次手势操作的间隔后，不允许作下一次操作 */
	private boolean drawGestureWithinTime(MotionEvent e)
	{
		long current = System.currentTimeMillis();
		// The window runs from mTouchTimer, which is set whenever the finger count changes; once
		// it has passed, a half-drawn shape is discarded.
		if(mIsGesturing && (current - mTouchTimer) > GES_TIME_LIMIT) {
			// 超出当前的手势操作时间，就停止该手势识别
			if(mGesGenerator.isGesturing()) {
				mTouchTracker.reset();
				mGesGenerator.clearGesture();
			}
			
			return false;
		} else {
			mGesGenerator.drawGesture(e);
			return true;
		}
	}
	
	/**
	 * Takes only the top prediction, requires a score above 3.0, and reads the entry's name as the
	 * decimal action id.
	 */
	private int retrieveGestureType() {
		Gesture gesName = mGesGenerator.getGesture();
		if(gesName != null) {
			ArrayList<Prediction> prediction = mGesLibrary.recognize(gesName);
			if(!prediction.isEmpty()) {
				Prediction pd = prediction.get(0);
				if(pd.score > 3.0)
					return Integer.valueOf(pd.name);
			}
		}
		return TA_GES_NOT_FOUND;
	}
	
	/**
	 * Sends a break only if a press had been shown, then clears the flag so a second call sends
	 * nothing.
	 */
	private void breakLongPress(MotionEvent e) {
		if(mPressShowed) {
			triggerTouchActionEvent(TA_BREAK_LONG_PRESS, e);
		}
		mPressShowed = false;
	}
	
	protected void triggerTouchActionEvent(int event, MotionEvent e) {
		// Directional ids first go to the speak service; a true reply consumes the gesture, while
		// a failed call is ignored and dispatch carries on.
		if (event >= TA_GES_FLING_UP && event <= TA_GES_DOWN_RIGHT)
		{
			try
			{
				ISpeakService speakService = SessionManager.getInstance().getISpeakService();
				if (speakService != null && speakService.stopNotificationSpeak(event))
					return;
			}
			catch (Exception err)
			{
				
			}
		}
		
		// Lookup may remap the id first, depending on cursor movement mode.
		OnTouchActionListener ls = getTouchActionListenerByGesture(event);
		if (ls != null)
		    ls.onTouchActionPerformed(e, mTouchTracker.getTouchEventInfo());
		else
		{
			// With no listener, a directional id goes to the cursor movement listener and then to
			// the speak service; other ids are dropped.
			if(event >= TA_GES_FLING_UP && event <= TA_GES_DOWN_RIGHT)
			{
				if(mCursorMovementListener != null && mCursorMovementListener.perfromCursorMovement(event))
					return;
				
				// 上右手势：先调整窗口全屏标志，再延时发送手势
				Context context = mObserver.getContext();
				if(event == TA_GES_UP_RIGHT && context instanceof Activity)
				{
					long blankTime = System.currentTimeMillis() - gestureUpRight;
					// Up-right is throttled to once per 1500 ms: the window flags change after 100
					// ms and the gesture is sent after 300 ms, so the flags change first.
					if(Math.abs(blankTime) > 1500)
					{
						gestureUpRight = System.currentTimeMillis();
				    	mHandler.postDelayed(windowFlagsRunnable, 100L);
				    	mHandler.postDelayed(sendGestureRunnable, 300);
					}
				}
				else // 发送到辅助服务，进行响应请求
					sendGestureToApp(context, event);
			}
		}
	}
	
	protected void triggerMultiFingerGesture(int event)
	{
		sendGestureToApp(context, event);
	}
	
	public void setAdjustTouchActionListenerByCursorMovementMode(boolean adjust) {
		this.adjustTouchActionListenerByCursorMovementMode = adjust;
	}
	
    private OnTouchActionListener getTouchActionListenerByGesture(int gesture) {
    	// 识别当前记录手势的监听器
        int realGesture = gesture;
        // In a non-zero cursor movement mode the id is remapped in one step before lookup, and the
        // settings checks win. For example, a left fling that is not a back or cursor gesture is
        // looked up under TA_GES_FLING_UP, and a down double fling with no listener of its own is
        // looked up under TA_DOUBLE_FLING_R without being remapped again.
        if(adjustTouchActionListenerByCursorMovementMode && SingtonSettings.getInstance().getCursorMovementMode() != 0)
        {
        	if(SingtonSettings.getInstance().isBackGesture(gesture)) // 返回手势映射为向左快速划动
                realGesture = TA_GES_FLING_LEFT;
            else if(SingtonSettings.getInstance().isCursorBackwardGesture(gesture)) // 光标后退手势映射为向上快速划动
            	realGesture = TA_GES_FLING_UP;
            else if(SingtonSettings.getInstance().isCursorForwardGesture(gesture)) // 光标前进手势映射为向下快速划动
            	realGesture = TA_GES_FLING_DOWN;
            else if(realGesture == TA_DOUBLE_FLING_D && mGesListeners.get(realGesture) == null) // 无双指下划监听时
                realGesture = TA_DOUBLE_FLING_R;
            else if(realGesture == TA_DOUBLE_FLING_L)
                realGesture = TA_GES_FLING_LEFT;
            else if(realGesture == TA_DOUBLE_FLING_R)
                realGesture = TA_GES_FLING_RIGHT;
            else if(realGesture == TA_DOUBLE_FLING_U && mGesListeners.get(realGesture) == null) // 无双指上划监听时
                realGesture = TA_DOUBLE_FLING_L;
            else if(realGesture == TA_GES_FLING_DOWN) { 
            	// Keeps a down fling out of the last branch below, so down and right flings both
            	// end up as down.
            	realGesture = TA_GES_FLING_DOWN;
            } else {
            	if(realGesture == TA_GES_FLING_LEFT) {
            		realGesture = TA_GES_FLING_UP;
            	} else if(realGesture == TA_GES_FLING_RIGHT) {
            		realGesture = TA_GES_FLING_DOWN;
            	}
            }
        }
        
		return mGesListeners.get(realGesture);
	}
	
	public static void sendGestureToApp(Context context, int gestureId)
	{
		// Passes the command and the numeric id as extras and starts the speak service with them.
		Intent speakServiceIntent = SessionManager.getIntentOfSpeakService();
		speakServiceIntent.putExtra("ExtraCommand", "onGesture");
		speakServiceIntent.putExtra("GestureId", gestureId);
		context.startService(speakServiceIntent);
	}
	
	public void registerOnTouchActionListener(int gesture, OnTouchActionListener ls)
	{
		// One listener per id; registering again replaces the previous one.
		mGesListeners.put(gesture, ls);
	}
	
	public void registerOnCursorMovementListener(onCursorMovementListener ls)
	{
		mCursorMovementListener = ls;
	}

	public void clearAllTouchActionListeners() {
		mGesListeners.clear();
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true; // do nothing here
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// Single taps are reported only once confirmed, after the detector has ruled out a double
		// tap.
		triggerTouchActionEvent(TA_SINGLE_TAP, e);
		return true;
	}

}
