/*
 * A full-screen dialog that lets the user pick an integer between min and max by scroll gestures,
 * with spoken feedback. onCreate shows the starting value, and each scroll moves the value by one,
 * stopping at the bounds. After each scroll the dialog vibrates, updates the text and speaks a
 * sample tagged with the prefix and the value. The caller reads the final choice with getValue.
 */
package com.elvator.support.tts;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.support.R;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.text.FontAwesomeText;

public class InVoiceSettingDialog extends FullScreenDialog {

	/**
	 * Inclusive bounds, enforced only by the scroll handlers.
	 */
	private final int max, min;
	private final String prefix, content;
	/**
	 * Starts at 0 whatever min is; set it with setValue before the dialog is shown so onCreate
	 * displays the right number.
	 */
	private int value = 0;

	public int getValue() {
		return value;
	}

	/**
	 * Not clamped to min..max; a later scroll only moves back toward the range one step at a time.
	 */
	public void setValue(int value) {
		this.value = value;
	}

	public InVoiceSettingDialog(Context context, String prefix, String content,
			int min, int max) {
		super(context);
		this.content = content;

		this.prefix = prefix;
		this.max = max;
		this.min = min;
	}

	private TextSwitcher mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_confirm);

		mText = (TextSwitcher) findViewById(R.id.title);
		mText.setFactory(this);
		mText.setText(String.valueOf(value));

		FontAwesomeText ic = (FontAwesomeText) findViewById(R.id.icon);
		ic.setIcon("fa-music");
		compatIceCream(R.id.RelativeLayout);
	}

	private void promptValue() {
		mText.setText(String.valueOf(value));
		// The sample text is the prefix and the value inside square brackets, so the engine hears
		// the current setting as a tag rather than plain text.
		SessionManager.getInstance().speakSample(0, "[" + prefix + value + "]");
	}

	@Override
	public void onScrollUp(int distance) {
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if (value > min)
			value--;
		Util.notifyVibrate(getContext());
		promptValue();
	}

	@Override
	public void onScrollDown(int distance) {
		// Scrolling down raises the value up to max. For example, with max 10 a value of 9 becomes
		// 10 and then stays there.
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if (value < max)
			value++;
		Util.notifyVibrate(getContext());
		promptValue();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		promptValue();
		return false;
	}

	@Override
	public String optPromptText() {
		return content + ",当前为" + value;
	}

	@Override
	public String optCancelText() {
		return "左滑取消";
	}

	@Override
	public String optOkText() {
		return "右滑确认";
	}
}
