/*
 * Displays a full-screen policy dialog with the app's label and icon. Users agree or disagree by
 * button, fling or key, and the choice is reported as true or false to an optional
 * onResultListener before the dialog is dismissed. On creation it speaks a welcome that joins the
 * app label with the policy text, and a single tap or the menu key repeats it. Key presses are
 * routed through a KeyEventObserver, which calls back into onKeyTap; flings come from a
 * TouchActionObserver bound to the layout view.
 */
package com.elvator.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvator.common.SessionManager;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common2.KeyEventObserver;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;

public class PrivatePolicyDialog extends Dialog implements ViewSwitcher.ViewFactory,
		KeyEventObserver.OnKeyEventPressedListener {
	/**
	 * Null until setOnResultListener is called; every result path checks it, so the dialog still
	 * dismisses without one.
	 */
	protected FullScreenDialog.onResultListener listener = null;
	private final KeyEventObserver keyEventObserver;
	private final SpannableString mContent;
	private CharSequence appLabel;
	/**
	 * Read only when makeView creates a view; changing it does not resize views already made.
	 */
	protected int textSize = 32;

	public PrivatePolicyDialog(Context context, SpannableString mContent) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		keyEventObserver = new KeyEventObserver();
		// Registers this dialog to receive the observer's key callbacks, such as onKeyTap.
		keyEventObserver.setOnKeyLongPressedListener(this);
		this.setCancelable(true);
		this.mContent = mContent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_privatepolicy);

		TextView bt_left = (TextView) this.findViewById(R.id.bt_disagree);
		bt_left.setOnClickListener(v -> onFlingLeft());
		TextView bt_right = (TextView) this.findViewById(R.id.bt_agree);
		bt_right.setOnClickListener(v -> onFlingRight());

		TextView tv_content = this.findViewById(R.id.tv_privatepolicy);
		// Lets clickable spans inside the SpannableString react to taps; without a movement
		// method, link spans are drawn but do nothing.
		tv_content.setMovementMethod(LinkMovementMethod.getInstance());
		tv_content.setText(mContent);

		ApplicationInfo info = this.getContext().getApplicationInfo();
		PackageManager pm = this.getContext().getPackageManager();

		TextView tv_app_name = (TextView) this.findViewById(R.id.tv_app_name);
		appLabel = info.loadLabel(pm);
		tv_app_name.setText(appLabel);

		TextView tv = (TextView) this.findViewById(R.id.welcomeinfo);
		Drawable icon = info.loadIcon(pm);
		// setCompoundDrawables uses the drawable's own bounds, so they must be set first or the
		// icon is not drawn; the minimum size is used here.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		tv.setCompoundDrawables(null, icon, null, null);

		View layout = findViewById(R.id.layout);

		TouchActionObserver tao = new TouchActionObserver(this.getContext(), layout);
		// 4: fling right, 3: fling left, 1: fling up, 2: fling down, 20: single tap
		tao.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_RIGHT, (observer, info1) -> {
			onFlingRight();
		});
		tao.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, (observer, info1) -> {
			onFlingLeft();
		});
		tao.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_UP, (observer, info1) -> {
			onFlingUp();
		});
		tao.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_DOWN, (observer, info1) -> {
			onFlingDown();
		});
		tao.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_TAP, (observer, info1) -> {
			onSingleTap();
		});
		// String concatenation turns the SpannableString into plain text, so no spans reach the
		// speech call.
		SessionManager.getInstance().speakNowNoBindService(this.getContext(), "欢迎使用" + appLabel + "，" + mContent);
	}

	@Override
	public void onBackPressed() {
		Fusion.syncTTS("不同意并退出");
		if (listener != null)
			listener.onResult(false);
		dismiss();
	}

	public void onFlingLeft() {
		Log.d("onFlingLeft");
		// Left fling and the disagree button share the back-press path, so all three report false.
		this.onBackPressed();
	}

	public void onFlingRight() {
		Fusion.syncTTS("同意");
		if (listener != null)
			listener.onResult(true);
		dismiss();
	}

	/**
	 * Vertical flings are registered but empty here; being public, a subclass can override them.
	 */
	public void onFlingUp() {
	}

	public void onFlingDown() {
	}

	private void onSingleTap() {
		Fusion.syncTTS("欢迎使用" + appLabel + "，" + mContent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyDown(keyCode, event);
		// The observer sees the event first, then the default Dialog handling still runs, so the
		// back key still reaches onBackPressed.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		Log.d(" on key tap :  " + keyCode);
		// Enter, soft-right and D-pad center confirm; menu repeats the welcome; every other key is
		// ignored.
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_SOFT_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				onFlingRight();
				break;
			case KeyEvent.KEYCODE_MENU:
				onSingleTap();
				break;
		}
		return false;
	}

	public void setOnResultListener(FullScreenDialog.onResultListener listener) {
		this.listener = listener;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View makeView() {
		TextView tv = new TextView(getContext());
		tv.setTextSize(textSize);
		return tv;
	}
}
