/*
 * Wraps the inherited list view so that touch gestures reach an observer holding one listener per
 * gesture id. Each constructor calls init after the superclass constructor. init builds the
 * observer around this view and has a definer install the standard gesture and cursor-movement
 * listeners. Callers may then swap a listener by gesture id and later reinstall the standard one,
 * and long-press switches are also passed on to the observer.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elvator.common.gesture.TouchActionObserver;

/**
 * 申明监听触摸手势操作的CommonListView
 * 
 *
 */
public class CommonGestureListView extends CommonListView {
	
	/**
	 * 触摸动作监听者
	 */
	private TouchActionObserver mTouchActionObserver = null;

	/**
	 * 手势注册、解绑类
	 */
	private CommonListGestureDefiner mGesDefiner = null;
	
	/**
	 * 申明监听触摸手势操作的CommonListView
	 * 
	 * @param context
	 */
	public CommonGestureListView(Context context) {
		super(context);
		// Runs only after super returns, so the observer is still null while the superclass
		// constructor runs; the null checks in both setLongClickable methods rely on that.
		init(context);
	}

	/**
	 * 申明监听触摸手势操作的CommonListView
	 * 
	 * @param context
	 * @param attrs
	 */
	public CommonGestureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 申明监听触摸手势操作的CommonListView
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CommonGestureListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void init(Context context) {
		mTouchActionObserver = new TouchActionObserver(context, this);
		
		/**
		 * 绑定所有屏幕手势、触摸事件的动作
		 */
		mGesDefiner = new CommonListGestureDefiner(this);
		// Both sets of listeners go to the same observer that the public register and restore
		// methods later change.
		mGesDefiner.registerAllDefinedTouchActions(mTouchActionObserver);
		mGesDefiner.registerCursorMovementActions(mTouchActionObserver);
	}
	
	/**
	 * 注册触摸手势响应事件
	 * 
	 * @param gestureId
	 * @param onTouchActionListener
	 */
	public void registerOnTouchActionListener(int gestureId, 
			TouchActionObserver.OnTouchActionListener onTouchActionListener) {
		// Hands the listener to the observer under this gesture id;
		// restoreDefaultOnTouchActionListener reinstalls the definer's listener for the same id.
		mTouchActionObserver.registerOnTouchActionListener(gestureId, onTouchActionListener);
	}

	/**
	 * 恢复默认的触摸手势监听<br>
	 * 如果对特定触摸手势的监听被重新赋值，该接口可恢复
	 * 
	 * @param gestureId
	 */
	public void restoreDefaultOnTouchActionListener(int gestureId) {
		mGesDefiner.registerDefinedTouchAction(mTouchActionObserver, gestureId);
	}

	/**
	 * 恢复所有默认的触摸手势监听<br>
	 * 如果对触摸手势的监听被重新赋值，该接口可恢复
	 */
	public void restoreAllDefaultOnTouchActionListeners() {
		// Only the defined touch actions are registered again; the cursor movement registration
		// made in init is not repeated.
		mGesDefiner.registerAllDefinedTouchActions(mTouchActionObserver);
	}
	
	/**
	 * 设置是否长按可用
	 * 
	 * @param isLongClickable
	 */
	@Override
	public void setLongClickable(boolean isLongClickable) {
		super.setLongClickable(isLongClickable);
		
		if (mTouchActionObserver != null) {
			mTouchActionObserver.setIsLongPressEnabled(isLongClickable);
		}
	}
	
	/**
	 * 设置是否长按可用，仅对某操作生效
	 * 
	 * @param isLongClickable
	 * @param touchAction
	 */
	public void setLongClickable(boolean isLongClickable, int touchAction) {
		super.setLongClickable(isLongClickable);
		
		// The long-click flag is set on the whole view through the superclass, while the observer
		// gets it only for the given touch action.
		if (mTouchActionObserver != null) {
			mTouchActionObserver.setIsLongPressEnabled(isLongClickable, touchAction);
		}	
	}
	
}
