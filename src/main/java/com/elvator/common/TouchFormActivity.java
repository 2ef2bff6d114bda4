/*
 * Base activity that sets up shared services, records touch points for gesture recognition and
 * maps navigation keys. Gesture state is static, so every instance of every subclass shares one
 * pair of point lists and flags. prepareForGesture starts a trace, and addForGesture and
 * commonMotionEventHandled extend or end it. dispatchTouchEvent lets the edge-swipe detector
 * consume events first, and the key handlers speak help on Menu and run a delayed sequence for key
 * code 1000.
 */
package com.elvator.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.phoneapp.ISpeakService;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class TouchFormActivity extends PortraitActivity {
    private LREdgeSwipeDetector mLRDetector;
    
  protected static long startTime;
  protected static float startX, startY;
  protected static long endTime;
  protected static float endX, endY;
  protected static List<TouchPoint> points = new ArrayList<TouchPoint>();
  protected static List<TouchPoint> point2s = new ArrayList<TouchPoint>();

  public static boolean mIsB5530;
  public static boolean mStaticIsEvaluation = false;


  protected boolean mIsEvaluationVersion = false;
  protected int mSeed;
  protected final int mInitSeed = 0;

  public boolean isEvaluationVersion() {
    return mIsEvaluationVersion;
  }

  protected static boolean gotPressEvent = false;
  protected static boolean gesturePrepared = false;

  protected Context mContext;

  protected String mEnterString = "此界面尚未设置提示语";
  protected String mContextHelpString = "此界面尚未提供帮助信息";

  /**
   * Clears both traces and seeds them with the first sample. The second trace is seeded only when
   * the event already has two pointers, so it stays empty for a one-finger start.
   */
  protected void prepareForGesture(MotionEvent ev) {
    startX = ev.getX(0);
    startY = ev.getY(0);
    startTime = ev.getEventTime();
    points.clear();
    points.add(new TouchPoint((int) startX, (int) startY, startTime));

    gotPressEvent = true;
    gesturePrepared = true;
    
    point2s.clear();
    if (ev.getPointerCount() > 1) {
        point2s.add(new TouchPoint((int) ev.getX(1), (int) ev.getY(1), startTime));
    }
  }

  /**
   * Pointer 0 feeds points and pointer 1 feeds point2s. A one-pointer ACTION_UP adds no sample
   * once a second trace exists, so lifting the last finger of a two-finger gesture adds nothing.
   * forceFinish clears both flags.
   */
  protected void addForGesture(MotionEvent ev, boolean forceFinish) {
    endX = ev.getX(0);
    endY = ev.getY(0);
    endTime = ev.getEventTime();
    if (ev.getPointerCount() == 1) {
        if (ev.getAction() != MotionEvent.ACTION_UP || point2s.isEmpty()) {
            points.add(new TouchPoint((int) endX, (int) endY, endTime));
        }
    } else if (ev.getPointerCount() >= 2) {
        points.add(new TouchPoint((int) endX, (int) endY, endTime));
        point2s.add(new TouchPoint((int) ev.getX(1), (int) ev.getY(1), ev.getEventTime()));
    }

    if (forceFinish) {
      gotPressEvent = false;
      gesturePrepared = false;
    }
  }

  /**
   * Returns true only for the secondary-pointer events it records; plain down and up return false,
   * so the caller handles them.
   */
  boolean commonMotionEventHandled(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        return false;

      case MotionEvent.ACTION_UP:
        return false;

      case MotionEvent.ACTION_POINTER_2_DOWN:
        addForGesture(ev, false);
        return true;

      case MotionEvent.ACTION_POINTER_2_UP:
        addForGesture(ev, false);
        return true;

      // Drops the last sample of each trace only when more than one remains, so the seed sample
      // survives, then records this event and ends the gesture.
      case MotionEvent.ACTION_POINTER_UP:
        if (points.size() > 1) {
          points.remove(points.size() - 1);
        }
        
        if (point2s.size() > 1) {
            point2s.remove(point2s.size() - 1);
        }
        
        addForGesture(ev, true);
        return true;

      default:
        return false;
    }
  }

  protected void handleGesture(int gestureId) {
  }

  protected String getContextHelpString() {
    return (mContextHelpString != null ? mContextHelpString : "此界面尚未设置帮助提示语，请设置");
  }

  protected TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      return false;
    }
  };

  /**
   * Each activity creation reruns Util and SessionManager initialization with itself, then builds
   * the detector that dispatchTouchEvent uses.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mContext = this;
    
    Util.initAppParameters(this);
    
    Util.setContext(this);
   
    SessionManager.getInstance().initialize(this);
    mLRDetector = new LREdgeSwipeDetector(this);
    ExceptionHandler.register(this);
    
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // Runs on every resume, so the most recently resumed activity becomes the speak-service
    // reconnect context.
    SessionManager.getInstance().setSpeakServiceReconnectContext(this);
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev){
      if (mLRDetector != null && mLRDetector.onTouchEvent(ev)) {
          return true;
      } else {
          return super.dispatchTouchEvent(ev);
      }
  }
  
  protected Handler mHandler = new Handler();
  
  private Runnable windowFlagsRunnable = new Runnable() {

    public void run() {
      getWindow().addFlags(2048);
      getWindow().clearFlags(1024);
    }

  };
  
  private Runnable sendGestureRunnable = new Runnable() {
      public void run() {
        TouchActionObserver.sendGestureToApp(TouchFormActivity.this, 14);
      }
    };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Key code 1000 adds window flag 2048 and clears 1024 after 100 ms, then sends gesture 14 at
      // 300 ms, 200 ms after the flag change.
      case 1000:
        mHandler.postDelayed(windowFlagsRunnable, 100L);
        mHandler.postDelayed(sendGestureRunnable, 300L);
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
    	  // With Alt held, Menu does not speak help.
    	  if (!event.isAltPressed()) {
    		  SessionManager.getInstance().speakNow(getContextHelpString());    	  
    	  }
        break;
      // The matching key-up is consumed too, so the base class sees neither half of this key.
      case 1000:
        return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Each static getter returns the alternate code when mIsB5530 is set and the standard one
   * otherwise; Enter is the same in both cases.
   */
  public static int getUpKeyCodeStatic() {
    return mIsB5530 ? 46 : 19;
  }

  public static int getDownKeyCodeStatic() {
    return mIsB5530 ? 31 : 20;
  }

  public static int getLeftKeyCodeStatic() {
    return mIsB5530 ? 32 : 21;
  }

  public static int getRightKeyCodeStatic() {
    return mIsB5530 ? 35 : 22;
  }

  public static int getCenterKeyCodeStatic() {
    return mIsB5530 ? 34 : 23;
  }

  public static int getEnterKeyCodeStatic() {
    return 66;
  }

  protected int getUpKeyCode() {
    return getUpKeyCodeStatic();
  }

  protected int getDownKeyCode() {
    return getDownKeyCodeStatic();
  }

  protected int getLeftKeyCode() {
    return getLeftKeyCodeStatic();
  }

  protected int getRightKeyCode() {
    return getRightKeyCodeStatic();
  }

  protected int getCenterKeyCode() {
    return getCenterKeyCodeStatic();
  }

  protected int getEnterKeyCode() {
    return getEnterKeyCodeStatic();
  }


  public void releaseServiceConnection(ISpeakService speakService,
      ServiceConnection speakServiceConnection) {
    // Unbinds only when the service reference is non-null; exceptions from unbindService are
    // swallowed.
    if (speakService != null) {
      try {
       unbindService(speakServiceConnection);
      } catch (Exception e) {
      }
    }
  }
}
