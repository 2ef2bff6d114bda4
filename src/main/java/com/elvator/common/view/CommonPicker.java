/*
 * Shows one value from a bounded set in a TextView and announces each change through
 * SessionManager speech; the value is either an integer in start..start+size-1 or an index into a
 * string array. Every change goes through moveTo, which wraps or clamps the target, updates the
 * text, calls the value and over-range listeners, and speaks the text they return or the plain
 * value. Digit keys build a number that is committed after a three-second pause, on the pound key,
 * or at once when no further digit could fit. A scheduled action can run a set time after the
 * latest value is spoken, and any new move cancels it.
 */
package com.elvator.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.SessionManager;
import com.elvator.common.Util2;

public class CommonPicker extends TextView {
    /**
     * Marks mSize before any setValueSet call; moveTo returns at once while it is set, so the
     * picker ignores moves and keeps value 0.
     */
    private static final int NO_RANGE_SETTED = -1;
    /**
     * Default steps for single and double flings; the setValueSet overloads that take fling steps
     * replace them for that value set.
     */
    public static final int DEFALUT_MOVE_OFFSET_AT_SINGLE_FLING = 10;
    public static final int DEFALUT_MOVE_OFFSET_AT_DOUBLE_FLING = 25;
    /*
     * 在一次有效的数字输入后，等待若干毫秒后设置当前值到选择器中。
     */
    private static final int KEY_INPUT_INTERVAL_LIMIT = 3000;

    /**
     * Inclusive bounds of the value; for item arrays the start is 0 and the end is the last index.
     */
    private int mStart;
    private int mEnd;
    /**
     * Number of values, or NO_RANGE_SETTED; also the modulus used when wrapping.
     */
    private int mSize;
    /**
     * The number itself in numeric mode, or the selected index into mItems; kept within
     * mStart..mEnd once a set is given.
     */
    private int mCurValue;
    private boolean mIsCirculated;
    /**
     * Null in numeric mode; otherwise the texts shown and spoken for each index.
     */
    private String[] mItems;
    private int mMoveOffsetAtSingleFling;
    private int mMoveOffsetAtDoubleFling;

    /**
     * Milliseconds to wait after speech ends before posting mDelayRunnable.
     */
    private int mDelayTime;
    /**
     * Current wrapped delayed action; compared by identity, so a replaced or cleared wrapper never
     * runs the caller's runnable.
     */
    private Runnable mDelayRunnable;
    private Handler mDelayHandler = new Handler();
    /**
     * Guards mDelayRunnable and mIsDelayRunnableUsed between the speech-completion callback, the
     * posted wrapper and moveTo.
     */
    private Object mDelayLock = new byte[0];
    /**
     * True only after the wrapper has been posted to mDelayHandler, which tells
     * removeDelayDoingCallback there is a post to remove.
     */
    private boolean mIsDelayRunnableUsed = false;

    /**
     * Sees key events before this view's own handling, and holds the key listener given to
     * setOnKeyListener.
     */
    private CommonViewKeyManager mKeyManager = new CommonViewKeyManager();
    private OnValueChangedListener mValueListener = null;
    private OnValueOverRangeListener mOverRangeListener = null;
    private OnValueSetChangedListener mValueSetListener = null;

    /** 用户输入的数字。 */
    private int mNumInput = 0;
	/**
	 * Tells a typed 0 apart from no input, since mNumInput is 0 in both cases; cleared only when a
	 * typed value is applied.
	 */
	private boolean mHasNumInput = false;

    private Handler mNumInputHandler = new Handler();
    /**
     * Pending commit for digit input; non-null means a number is still being typed, which is how
     * breakLastNumInputRunnable chooses between appending and starting over.
     */
    private Runnable mNumInputRunnable = null;
    private Object mNumInputLock = new byte[0];

    public CommonPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CommonPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommonPicker(Context context) {
        super(context);
        init();
    }

    /**
     * mCurValue stays 0 and mItems null until a value set is given.
     */
    private void init() {
        mIsCirculated = false;
        mSize = NO_RANGE_SETTED;
        mMoveOffsetAtSingleFling = DEFALUT_MOVE_OFFSET_AT_SINGLE_FLING;
        mMoveOffsetAtDoubleFling = DEFALUT_MOVE_OFFSET_AT_DOUBLE_FLING;
    }

    /**
     * 设置数字套为循环模式。
     * @param circulate 是否循环。
     */
    public void setCirculation(boolean circulate) {
        mIsCirculated = circulate;
    }

    /**
     * 数字在到达最小或最大值后，是否循环。
     */
    public boolean isCirculation() {
        return mIsCirculated;
    }

    /**
     * 设置范围并指定当前初始值。
     * @param initValue 新的当前值。
     */
    public void setValueSet(int start, int size,
            int initValue) {
        setValueSet(start, size, initValue,
                DEFALUT_MOVE_OFFSET_AT_SINGLE_FLING,
                DEFALUT_MOVE_OFFSET_AT_DOUBLE_FLING);
    }

    /**
     * 设置范围并指定当前初始值。
     * @param initValue 新的当前值。
     */
    public void setValueSet(int start, int size,
            int initValue, int singleFling, int doubleFling) {
        if (size <= 0) {
            throw new IllegalArgumentException(
                    "The size of picker must be larger than zero.");
        }
        // The private overload takes size before start, the reverse of this method's parameter
        // order.
        setValueSet(null, size, start, initValue, singleFling, doubleFling);
    }

    /**
     * 设置数字的范围。
     * @param items 范围内的成员项。
     * @param initIndex 当前选择的项的索引号（而非项的值）。
     */
    public void setValueSet(String[] items, int initIndex,
            int singleFling, int doubleFling) {
        if (items == null || items.length == 0) {
            throw new IllegalArgumentException(
                    "The size of picker must be larger than zero.");
        }
        // Values become indices 0..length-1; initIndex is handled like any other target, so an
        // out-of-range index is wrapped or clamped by moveTo.
        setValueSet(items, items.length, 0, initIndex, singleFling, doubleFling);
    }

    /**
     * The range fields are set before moveTo because moveTo clamps and wraps against them;
     * listeners see the previous mCurValue as the old value, which may belong to the previous set.
     */
    private void setValueSet(String[] items, int size, int start,
            int initValue, int singleFling, int doubleFling) {
        mItems = items;
        mSize = size;
        mStart = start;
        mEnd = start + size - 1;
        mMoveOffsetAtSingleFling = singleFling;
        mMoveOffsetAtDoubleFling = doubleFling;
        moveTo(initValue);

        // Receives initValue as passed in, not the value moveTo settled on after clamping or
        // wrapping.
        if (mValueSetListener != null) {
            mValueSetListener.onValueSetChanged(start, size, initValue);
        }
    }

    /**
     * 获取选择器当前的值。当范围为数字时，返回范围值；当为项时，返回当前项的索引值。
     */
    public int getValue() {
        return mCurValue;
    }

    /**
     * 获取当前值的字符串。
     */
    public String getValueString() {
        // Same text updateText shows: the item at the current index, or the number in decimal.
        return mItems != null ? mItems[mCurValue] : "" + mCurValue;
    }

    /**
     * 移动选择器，偏移与当前值的差值。
     */
    public void move(int offset) {
        moveTo(mCurValue + offset);
    }

    /**
     * 以当前的设置进行单次快速向后切换。
     */
    public void moveDownAtSingleFling() {
        // Fling moves wrap or clamp like any other move.
        moveTo(mCurValue + mMoveOffsetAtSingleFling);
    }

	/**
	 * 以当前的设置进行单次快速向前切换。
	 */
	public void moveUpAtSingleFling() {
		moveTo(mCurValue - mMoveOffsetAtSingleFling);
	}

    /**
     * 以当前的设置进行双次快速向后切换。
     */
    public void moveDownAtDoubleFling() {
        moveTo(mCurValue + mMoveOffsetAtDoubleFling);
    }

	/**
	 * 以当前的设置进行双次快速向前切换。
	 */
	public void moveUpAtDoubleFling() {
		moveTo(mCurValue - mMoveOffsetAtDoubleFling);
	}

	/**
	 * 移动选择器到指定的绝对数值。调用该方法会导致注册的监听器被调用。
	 */
	private void moveTo(int value) {
		// Moves are ignored silently before setValueSet.
		if (mSize == NO_RANGE_SETTED) {
			return;
		}

		// 是否有新的改变事件发生，有则要取消延时运行的任务。
		removeDelayDoingCallback();

        // Decided from the requested value before wrapping, so a one-step move past an edge still
        // plays the sound, e.g. 12 to 13 wrapping to 1 in 1..12; larger jumps such as flings get
        // no sound here.
        if (Math.abs(value - mCurValue) == 1) {
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        }

		// 检查是否需要循环切换数值。
		int oldVialue = mCurValue;
		int targetValue = value;
		// Java's % keeps the sign of the dividend, so the first formula lands in
		// start+1..start+2*size-1 and the second brings it into start..end. With start 1 and size
		// 12: 0 gives (-1)%12+13 = 12, then 11%12+1 = 12; 13 gives 12%12+13 = 13, then 12%12+1 =
		// 1.
		if (value < mStart || value > mEnd) {
			if (mIsCirculated) {
				// 无论多大的负数，除去它的倍数的值后，得到余值，加上倍数后，再用余值，又再得余数，以确保得到非负数。
				// 该式子本质上是把最后获得的余数值放到要求的范围内。
				targetValue = (value - mStart) % mSize + mSize + mStart;
				targetValue = (targetValue - mStart) % mSize + mStart;
			}
		}
		// Clamps in non-circular mode, e.g. 15 in 1..12 becomes 12; a wrapped value is already in
		// range and passes through unchanged.
		mCurValue = Math.max(mStart, Math.min(mEnd, targetValue));
		updateText();

		String newItemText = null;
		String overRangeText = null;

		// Called even when the value did not change, e.g. when clamped at an edge; a non-null
		// result replaces the spoken text.
		if (mValueListener != null) {
			newItemText = mValueListener.onValueChanged(oldVialue, mCurValue);
		}

		// Decided from the requested value, so it also fires when the value wrapped; false means
		// the lower edge was passed, true the upper.
		if (mOverRangeListener != null) {
			if (value < mStart) {
				overRangeText = mOverRangeListener.onValueOverRange(false, mIsCirculated);
			} else if (value > mEnd){
				overRangeText = mOverRangeListener.onValueOverRange(true, mIsCirculated);
			}
		}

		// Over-range text wins over the value listener's text; if both are null, speakValueChange
		// speaks the plain value.
		String text = overRangeText != null ? overRangeText : newItemText;
		speakValueChange(text);
	}

	/**
	 * moveTo clears mDelayRunnable before calling this, so the delayed path is taken only if
	 * delayDoingForCurValueAfterReport ran after that, for example from a listener during this
	 * move.
	 */
	private void speakValueChange(String text) {
		if (text == null) {
			text = getValueString();
		}

		// 以延时执行模式播报（TTS执行完播报后，延时固定时间再执行后续操作）。
		if (mDelayRunnable != null) {
			final Runnable savedRunnable = mDelayRunnable;
			SessionManager.getInstance().speakNowWithRunnable(
					text, new Runnable() {
						@Override
						public void run() {
							synchronized (mDelayLock) {
								// Posts only if no later move or call replaced or cleared the
								// action while the speech was playing.
								if (mDelayRunnable == savedRunnable) {
									mDelayHandler.postDelayed(
											mDelayRunnable, mDelayTime);
									// Marks the post so a later move removes it from the handler.
									mIsDelayRunnableUsed = true;
								}
							}
						}
					});
		} else {
			// 正常播报（最快方式，可以插话）。
			SessionManager.getInstance().speakNow(text);
		}
	}

    /**
     * 设置一个延迟执行的Runnable抽像方法，在播报到最后一个数值后执行。该方法内部会把设置的Runnable在指定的
     * delayTime毫秒后执行。
     * @param r 另一个实现的Runnable抽像方法。
     * @param delayTime 当前值播报完后，延时指定的毫秒数后执行Runnable。
     */
    public void delayDoingForCurValueAfterReport(final Runnable r, int delayTime) {
        // A null runnable or a negative delay is ignored and leaves any earlier action in place.
        if (r == null || delayTime < 0) {
            return;
        }
        mDelayTime = delayTime;
        // Takes effect on the next spoken value change, not at once; a wrapper posted earlier
        // stays queued but does nothing, since it no longer matches mDelayRunnable.
        mIsDelayRunnableUsed = false;
        mDelayRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mDelayLock) {
					// Runs the caller's runnable at most once, and only while this wrapper is
					// still current.
					if (mDelayRunnable == this) {
						r.run();
						mDelayRunnable = null;
					}
				}
            }
        };
    }

	/**
	 * Drops queued speech and cancels the delayed action, whether or not it has been posted yet.
	 */
	private void removeDelayDoingCallback() {
		SessionManager.getInstance().clearRemainSpeakItems();
		synchronized(mDelayLock) {
			if (mIsDelayRunnableUsed) {
				mDelayHandler.removeCallbacks(mDelayRunnable);
			}
			mDelayRunnable = null;
			mIsDelayRunnableUsed = false;
		}
	}

    private void updateText() {
        setText(mItems != null ? mItems[mCurValue] : "" + mCurValue);
    }

    /**
     * Final, so subclasses cannot bypass the key manager; keys it consumes never move the picker,
     * and the arrow keys step by one, with up lowering the value.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mKeyManager.onKeyDown(this, keyCode, event)) {
            return true;
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    move(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    move(1);
                    return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyManager.onKeyUp(this, keyCode, event)) {
            return true;
        } else {
        	Log.d("xw", "keyCode:" + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    SessionManager.getInstance().speakNow("0");
                    appendNumInput(0);
                    return true;
                case KeyEvent.KEYCODE_1:
                    SessionManager.getInstance().speakNow("1");
                    appendNumInput(1);
                    return true;
                case KeyEvent.KEYCODE_2:
                    SessionManager.getInstance().speakNow("2");
                    appendNumInput(2);
                    return true;
                case KeyEvent.KEYCODE_3:
                    SessionManager.getInstance().speakNow("3");
                    appendNumInput(3);
                    return true;
                case KeyEvent.KEYCODE_4:
                    SessionManager.getInstance().speakNow("4");
                    appendNumInput(4);
                    return true;
                case KeyEvent.KEYCODE_5:
                    SessionManager.getInstance().speakNow("5");
                    appendNumInput(5);
                    return true;
                case KeyEvent.KEYCODE_6:
                    SessionManager.getInstance().speakNow("6");
                    appendNumInput(6);
                    return true;
                case KeyEvent.KEYCODE_7:
                    SessionManager.getInstance().speakNow("7");
                    appendNumInput(7);
                    return true;
                case KeyEvent.KEYCODE_8:
                    SessionManager.getInstance().speakNow("8");
                    appendNumInput(8);
                    return true;
                case KeyEvent.KEYCODE_9:
                    SessionManager.getInstance().speakNow("9");
                    appendNumInput(9);
                    return true;
                case KeyEvent.KEYCODE_STAR:
                    setNegtiveValue();
                    return true;
                case KeyEvent.KEYCODE_POUND:
                    confirmInputValue();
                    return true;
            }
        }
        return false;
    }

    /**
     * With range 0..99, typing 1 gives 1 and 10 > 99 fails, so a three-second commit is scheduled;
     * typing 2 within that time cancels it and gives 12, and since 120 > 99 and -12 < 0 hold, 12
     * is committed at once. A digit typed after the pause starts a new number.
     */
    private synchronized void appendNumInput(int num) {
        if (breakLastNumInputRunnable()) {
            mNumInput = mNumInput * 10 + num;
        } else {
            mNumInput = num;
        }
        mHasNumInput = true;
        // Both checks must hold: another digit would pass the end, and a minus sign would fall
        // below the start.
        if (mNumInput * 10 > mEnd && -mNumInput < mStart) {
        	setValueFromInput();
        } else {
            // KEY_INPUT_INTERVAL_LIMIT的时间内没有再输入数字，就自动把输入数字设置为当前值。
        	startNumInputRunnable();
        }
    }

    /**
     * Acts only while a number is pending; it negates and commits at once, e.g. 5 then star in
     * -20..20 moves to -5.
     */
    private void setNegtiveValue() {
        if (breakLastNumInputRunnable()) {
            mNumInput = -mNumInput;
            setValueFromInput();
        }
    }

	/**
	 * Returns true if digit input was pending, after cancelling its scheduled commit.
	 */
	private boolean breakLastNumInputRunnable() {
		synchronized(mNumInputLock) {
			if (mNumInputRunnable == null) {
				return false;
			}

			mNumInputHandler.removeCallbacks(mNumInputRunnable);
			mNumInputRunnable = null;
			return true;
		}
	}

    private void startNumInputRunnable() {
        // Stored so the runnable can tell, when it fires, whether it is still the current one.
        mNumInputRunnable = new NumInputRunnanle();
        mNumInputHandler.postDelayed(
        		(NumInputRunnanle) mNumInputRunnable, KEY_INPUT_INTERVAL_LIMIT);
    }

    /**
     * Returns true when nothing was pending; otherwise whether the typed value was in range and
     * applied.
     */
    public synchronized boolean confirmInputValue() {
       return breakLastNumInputRunnable() ? setValueFromInput() : true;
    }

    /**
     * An out-of-range number is not applied and leaves mHasNumInput set; an in-range number goes
     * to moveTo exactly, so typed values never wrap.
     */
    private boolean setValueFromInput() {
    	boolean isValueInRange = mHasNumInput && (mNumInput >= mStart && mNumInput <= mEnd);
        if (isValueInRange) {
        	moveTo(mNumInput);
        	mHasNumInput = false;
        }
        return isValueInRange;
    }

    /**
     * Commits any pending digit input, then drops queued speech and the delayed action, including
     * one that this commit's own move would have scheduled.
     */
    public synchronized boolean confirmValue() {
    	boolean isValueInRange = confirmInputValue();
    	removeDelayDoingCallback();
    	return isValueInRange;
    }

	public void setOnValueChangedListener(OnValueChangedListener l) {
		mValueListener = l;
	}

	public void setOnValueOverRangeListener(OnValueOverRangeListener l) {
		mOverRangeListener = l;
	}

	public void setOnValueSetChangeListener(OnValueSetChangedListener l) {
	    mValueSetListener = l;
	}

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        mKeyManager.setOnKeyListener(l);
    }

    public void setOnKeyLongPressedListener(CommonViewKeyManager.OnKeyLongPressedListener l) {
        mKeyManager.setOnKeyLongPressedListener(l);
    }

    public interface OnValueChangedListener {
        /**
         * 当选择器内容发生变化时，调用该函数。顺带提供改变数值发生的前后数值索引号。
         * @param previousIndex 改变之前的数值。
         * @param currentIndex 改变之后的数值。
         * @return 当选择器内容发生改变后，依然要播报的字符串，或非空的字符串取代默认播报的内容（°C，℃，%等）。
         */
        String onValueChanged(int previousIndex, int currentIndex);
    }

    public interface OnValueOverRangeListener {
        /**
         * 在进行数字切换时，数字超越循环边界时，调用该函数。
         * @param isEndOverRange 指示是否为越大边界的后果。
         * @param isCircualted 范围是否为循环的。
         * @return 返回处理边界值之后，需要提示显示的字符串。
         */
        String onValueOverRange(boolean isEndOverRange, boolean isCircualted);
    }

    /**
     * Receives the setValueSet arguments as given; for item sets that is start 0, the array length
     * and the initial index.
     */
    public interface OnValueSetChangedListener {
        void onValueSetChanged(int start, int size, int initValue);
    }

    /**
     * Commits typed digits after the pause; a replaced or cancelled instance does nothing.
     */
    private class NumInputRunnanle implements Runnable {
        @Override
        public void run() {
        	synchronized(mNumInputLock) {
	            if (mNumInputRunnable == this) {
	                setValueFromInput();
	                mNumInputRunnable = null;
	            }
        	}
        }
    }

}
