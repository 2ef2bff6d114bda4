/*
 * Provides a full-screen, speech-driven dialog whose subclasses supply prompt, confirm and cancel
 * texts. On creation it speaks the entering text, and touch, hover and hardware-key input all feed
 * one GestureDetector or KeyEventObserver that this class also listens to. A right fling, or a
 * center/enter key tap, speaks the confirm text, reports true to the result listener and
 * dismisses. A left fling or back press speaks the cancel text, reports false and dismisses.
 * Vertical scrolls and up/down keys go to the overridable onScrollUp/onScrollDown hooks, which are
 * empty here.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvator.common.MotionEventCompatUtils;
import com.elvator.common.SessionManager;
import com.elvator.common2.KeyEventObserver;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;

public abstract class FullScreenDialog extends Dialog implements GestureDetector.OnGestureListener,
											 ViewSwitcher.ViewFactory , KeyEventObserver.OnKeyEventPressedListener{
	protected onResultListener listener = null;
	/**
	 * Static, so every constructor overwrites these thresholds for all instances with values taken
	 * from its own display size.
	 */
	protected static float MinXDelta = 240, MinYDelta = 100;
	protected GestureDetector mGestureDetector;
	
	/**
	 * Turns raw key down/up pairs into onKeyTap callbacks once onCreate has registered this dialog
	 * as its listener.
	 */
	private final KeyEventObserver mKeyEventObserver = new KeyEventObserver();
	private final DisplayMetrics dm;
	private float mScrollDeltaY = 0, mScrollDeltaX = 0;

	protected int textSize = 32;

	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		// The context must be an Activity, because it is cast here.
		this.setOwnerActivity((Activity) context);
		dm = getDisplayMetrics(context);
		// Integer division before widening: on a 1080x1920 display MinYDelta becomes 240 and
		// MinXDelta 270.
		MinYDelta = dm.heightPixels / 8;
		MinXDelta = dm.widthPixels / 4;
		this.setCancelable(true);
	}
	
	protected DisplayMetrics getDisplayMetrics(Context context){
		DisplayMetrics outMetrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
		                         .getMetrics(outMetrics);
		return outMetrics;
	}
	/**
	 * Call only after the content view is set and after onCreate, because findViewById needs the
	 * layout and the hover path reaches mGestureDetector.
	 */
	protected void compatIceCream(int id){
        if (Build.VERSION.SDK_INT >= 14) {
            findViewById(id).setOnHoverListener(new View.OnHoverListener() {
            	@Override
    			public boolean onHover(View v, MotionEvent event) {
            		// With touch exploration on, hovers are rewritten as touches so gestures still
            		// work; otherwise hovers are consumed and ignored.
            		if (SessionManager.getInstance().isTouchExplorationEnabled()) {
            			MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
            			boolean result = FullScreenDialog.this.onTouchEvent(touchEvent);
            			// The converted event is a separate object, so it is recycled once the
            			// detector has used it.
            			touchEvent.recycle();
            			return result;
            		} else {
            			return true;
            		}
    			}
    		});
        }
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// mGestureDetector is only created in onCreate, so touches delivered before then would
		// fail.
		return mGestureDetector.onTouchEvent(event);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(getContext(), this);
		// When the prompt is not cancelable, onPromptDone runs only after the entering text has
		// been spoken to the end.
		if ( optPromptCancelable()) {
			SessionManager.getInstance().speakNow(optEnteringText());
		} else {
			SessionManager.getInstance().speakNowToEndWithRunnable(optEnteringText(), new Runnable() {
				@Override
                public void run() {
                    FullScreenDialog.this.onPromptDone();
                }
			});
		}
		mKeyEventObserver.setOnKeyLongPressedListener(this);
	}
	
	protected void optTextViewText(){
		TextSwitcher textSwitcher = (TextSwitcher)findViewById(R.id.title);
		// The factory must be set before setText, and makeView reads textSize then, so setTextSize
		// has to come before this call to take effect.
		textSwitcher.setFactory(this);
		textSwitcher.setText(optPromptText());
	}
	
	/**
	 * Whether the entering prompt may be cut off. If false, onPromptDone is
	 * called once the prompt has been read to the end.
	 */
	public boolean optPromptCancelable() {
		return true;
	}

	/**
	 * Feedback to the start of the prompt done
	 */
	public void onPromptDone() {

	}

	/**
	 * The text read aloud when the dialog is created.
	 */
	public String optEnteringText() {
		return optPromptText();
	}

	/**
	 * Derive the dialog to prompt the information. The dialog will read aloud
	 * as the dialog is shown.
	 */
	public abstract String optPromptText();

	/**
	 * return the text when user ok
	 */
	protected String onOkText() {
		return "确认";
	}

	/**
	 * return the text when user cancel
	 */
	private String cancelText;
	public void setCancelText(String canelText){
		this.cancelText = canelText;
	}
	protected String onCanelText() {
		// The suffix is appended only when cancelText is non-empty, so a null or empty value
		// yields the bare base text.
		return "返回" + (Fusion.isEmpty(cancelText) ? "" : cancelText);
	}

	/**
	 * Derive the dialog to prompt ok
	 */
	public abstract String optOkText();

	/**
	 * Derive the dialog to prompt cancel
	 */
	public abstract String optCancelText();

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A single tap speaks the prompt again.
		Fusion.syncTTS(this.optPromptText());
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {

	}
	
	@Override
	public void onLongPress(MotionEvent e) {

	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// GestureDetector reports distance as previous position minus current, so deltas
		// accumulate across scroll events until a threshold fires or the gesture turns mostly
		// sideways.
		mScrollDeltaY += distanceY;
		mScrollDeltaX += distanceX;
		
		// Any mostly horizontal movement discards the sum: X 30 and Y 50 gives 60 > 50, so both
		// reset and nothing fires.
		if (Math.abs(mScrollDeltaX) * 2 > Math.abs(mScrollDeltaY)) {
			mScrollDeltaX = 0;
			mScrollDeltaY = 0;
			return false;
		}
		// On a 1920-pixel-tall screen, about 240 pixels of upward finger travel fire onScrollDown
		// and start a new count.
		if (mScrollDeltaY > MinYDelta) {
			onScrollDown((int)e1.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		} else if (mScrollDeltaY < 0 - MinYDelta) {
			onScrollUp((int)e1.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		}
		return false;
	}
	
	public void onScrollUp(int x){
		
	}
	
	public void onScrollDown(int x){
		
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float deltax = Math.abs(e2.getX() - e1.getX());
		float deltay = Math.abs(e2.getY() - e1.getY());
		// A fling counts only if one axis exceeds twice the other and that axis moves more than
		// MinXDelta; vertical flings also use MinXDelta.
		if (deltax > deltay * 2 && deltax > FullScreenDialog.MinXDelta) {
			if (e2.getX() < e1.getX()) {
				onFlingLeft();
			} else {
				onFlingRight();
			}
		} else if (deltay > deltax * 2 && deltay > FullScreenDialog.MinXDelta) {
			if (e2.getY() < e1.getY()) {
				onFlingUp();
			} else {
				onFlingDown();
			}
		}
		return false;
	}

	public void onFlingUp() {
		
	}

	public void onFlingDown() {
		
	}

	public void onFlingLeft() {
		Log.d("onFlingLeft");
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		SessionManager.getInstance().speakNow(onCanelText());
		if (listener != null) {
			listener.onResult(false);
		}
		dismiss();
	}
	
	public void onFlingRight() {
		SessionManager.getInstance().speakNow(onOkText());
		if (listener != null) {
			listener.onResult(true);
		}
		dismiss();
		
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are passed to the observer and then still handled by Dialog, so back presses reach
		// onBackPressed.
		mKeyEventObserver.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		mKeyEventObserver.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		Log.d(" on key tap :  " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_ENTER:
			onFlingRight();
			break;
		// Up and down keys map to the opposite scroll hooks with a fixed x of 1, matching the
		// finger-drag direction used in onScroll.
		case KeyEvent.KEYCODE_DPAD_UP: 
			onScrollDown(1);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			onScrollUp(1);
			break;
		case KeyEvent.KEYCODE_MENU:
			// The menu key speaks the prompt followed by both option texts, then falls through to
			// the default break.
			Fusion.syncForceTTS((optPromptText() + optCancelText() + "," + optOkText()));
		default:
			break;
		}
		return false;
	}
    
    public void setOnResultListener(onResultListener l) {
    	this.listener = l;
    }
    
    public void setTextSize(int size) {
    	this.textSize = size;
    }
    
	/**
	 * true means the user confirmed; false means cancelled.
	 */
	public interface onResultListener{
		void onResult(boolean value);
	}

	@Override
	public View makeView() {
		TextView textView = new TextView(getContext());
		textView.setTextSize(textSize);
		return textView;
	}
}
