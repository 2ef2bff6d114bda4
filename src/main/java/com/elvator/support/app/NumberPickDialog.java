/*
 * Shows a full-screen picker that steps through the entries of a SparseArray. As the user scrolls,
 * it shows and speaks the label at the current position. When the inherited result listener
 * reports confirmation, it hands the chosen entry's key to an onNumberPickListener. indexValue is
 * a position in the array, not a key: the range constructor builds labels equal to their keys and
 * converts the default key to a position, while the map constructor takes the position directly.
 * The static open helpers build the dialog and show it.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.support.R;

public class NumberPickDialog extends FullScreenDialog {
	/**
	 * Position in map, from 0 to map.size() - 1; onCreate and promptValue read
	 * map.valueAt(indexValue), so it must be in that range before the dialog is shown.
	 */
	private int indexValue = 0;
	private final SparseArray<String> map;
	private final onNumberPickListener numberPickListener;
	private TextView mText;
	private final String promptText;
	private String prefix;

	public int getIndexValue() {
		return indexValue;
	}

	/**
	 * Takes a key, not a position: with keys 5..10, setIndexValue(7) stores indexOfKey(7) = 2. The
	 * key must be present in map, because the stored value is later used as an array position.
	 */
	public void setIndexValue(int value) {
		this.indexValue = map.indexOfKey(value);
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public interface onNumberPickListener {
		public void onResult(int value);
	}

	public interface NumberPickCallback extends onNumberPickListener {
	}

	public NumberPickDialog(Context context, String promptText, SparseArray<String> map, int indexValue,
			onNumberPickListener numberPickListener) {
		super(context);
		this.promptText = promptText;
		this.map = map;
		this.indexValue = indexValue;
		this.numberPickListener = numberPickListener;
	}

	public NumberPickDialog(Context context, String promptText, int minValue, int maxValue, int defaultValue,
			onNumberPickListener numberPickListener) {
		super(context);
		this.promptText = promptText;
		map = new SparseArray<String>();
		// Keys and labels are the same number, so min 5 and max 10 give six entries with keys
		// 5..10 in ascending order.
		for (int i = minValue; i <= maxValue; i++) {
			map.put(i, String.valueOf(i));
		}
		this.setIndexValue(defaultValue);
		this.numberPickListener = numberPickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_num_picker);
		mText = (TextView) findViewById(R.id.title);
		String initValue = map.valueAt(indexValue);
		mText.setText(initValue);

		compatIceCream(R.id.RelativeLayout);
		MinYDelta = 80;
		listener = new onResultListener() {
			@Override
			public void onResult(boolean isOk) {
				if (isOk) {
					// The result is the key of the chosen entry, so labels in a custom map may be
					// any text.
					int ret = map.keyAt(indexValue);
					numberPickListener.onResult(ret);
				}
			}
		};

		TextView btn_left = (TextView) findViewById(R.id.btn_left);
		if (btn_left != null) {
			btn_left.setText(optCancelText());
			// The buttons call the same fling handlers, so tapping a button and swiping take one
			// path to the result listener.
			btn_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFlingLeft();
				}
			});
		}
		TextView btn_right = (TextView) findViewById(R.id.btn_right);
		if (btn_right != null) {
			btn_right.setText(optOkText());
			btn_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFlingRight();
				}
			});
		}
	}

	private void promptValue() {
		String key = map.valueAt(indexValue);
		mText.setText(key);
		promptValue(key);
	}

	/**
	 * A subclass may override this to change how a label is announced; by default the text goes to
	 * SessionManager.speakNow.
	 */
	protected void promptValue(String value) {
		SessionManager.getInstance().speakNow(value);
	}

	@Override
	public void onScrollUp(int countBlock) {
		// Stops at the last entry with no sound or vibration; each real step plays the line-switch
		// effect, vibrates, then shows and speaks the new label (onScrollDown mirrors this at
		// position 0).
		if (indexValue < map.size() - 1) {
			indexValue++;
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			Util.notifyVibrate(getContext());
			promptValue();
		}
	}

	@Override
	public void onScrollDown(int countBlock) {
		if (indexValue > 0) {
			indexValue--;
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			Util.notifyVibrate(getContext());
			promptValue();
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Re-announces the current label without moving; returning false leaves the tap
		// unconsumed.
		promptValue();
		return false;
	}

	@Override
	public String optPromptText() {
		return this.promptText;
	}

	@Override
	public String optCancelText() {
		return "\u5de6\u6ed1\u53d6\u6d88";
	}

	@Override
	public String optOkText() {
		return "\u53f3\u6ed1\u786e\u8ba4";
	}

	/**
	 * Builds and shows the dialog in one step; this form takes a default key, the next one a
	 * position in map.
	 */
	public static void open(Activity activity, String promptInfo, int minValue, int maxValue,
							int defaultValue, onNumberPickListener listener) {
		NumberPickDialog numberPickDialog = new NumberPickDialog(activity, promptInfo, minValue, maxValue,
				defaultValue, listener);
		numberPickDialog.show();
	}

	public static void open(Activity activity, String promptInfo, SparseArray<String> map, int indexValue,
			onNumberPickListener listener) {
		NumberPickDialog numberPickDialog = new NumberPickDialog(activity, promptInfo, map, indexValue, listener);
		numberPickDialog.show();
	}
}
