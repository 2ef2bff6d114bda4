/*
 * Runs a full-screen picker with up to three numeric selectors in sequence. A one-finger vertical
 * drag or the up/down keys change the value, a go gesture or the centre/enter key moves forward,
 * and a back gesture or the back key moves backward. Slot 0 of startValue, endValue and
 * currentValue is the working copy of the active selector, and slots 1 to 3 hold each selector's
 * own data, so every selector switch copies values both ways. Each change is shown in the text
 * view and spoken, and changes can play a sample and reach the static listener. Confirming on the
 * last selector returns SelectResult1 to SelectResult3 with RESULT_OK, and backing out of the
 * first returns RESULT_CANCELED.
 */
package com.elvator.dmaudioeditor.module.project.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.MotionEventCompatUtils;
import com.elvator.common.SessionManager;
import com.elvator.common.SingtonSettings;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.dmaudioeditor.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <ul>
 * 滚动选择器，最多3个选择器
 * <li>单指上下拖动： 调节当前选择器的数值
 * <li>单指左滑： 回到上一个选择器，在第一个选择器时返回
 * <li>单指右滑： 进入下一个选择器，在最后一个选择器时确认并返回结果
 * </ul>
 */
public class SelectorWidgetActivity extends TouchFormActivity {

	/**
	 * Callback that valueChanged invokes with the value committed in slot 0, taken before any
	 * minimum-volume clamp.
	 */
	public interface onValueChangedListener {
		void onValueChanged(final int value);
	}

	/**
	 * Static, so it must be set through setmValueChangedListener before the activity starts.
	 * onDestroy clears it, so each launch needs it set again.
	 */
	private static onValueChangedListener mValueChangedListener;

	/**
	 * 点列表
	 */
	protected List<TouchPoint> points = new ArrayList<>();

	/**
	 * 当前X坐标，当前Y坐标，按下的X位置，按下的Y位置
	 */
	private int currentX, currentY, pressedX, pressedY;

	/**
	 * 上一次是否是水平移动，恢复上下移动时会从当前位置重新计算
	 */
	private boolean wasHorizontalMove = false;

	/**
	 * 上次数值生效时的Y坐标，上下移动的距离从这里开始计算
	 */
	private int lastValidY;

	/**
	 * 最后值
	 */
	private int lastValue;

	/**
	 * 当前步数
	 */
	private int step;

	/**
	 * Divisor for the displayed value. Its digit count minus one gives the number of decimals
	 * getShowText prints, and 0 means plain integers.
	 */
	private int multiplier = 0;

	/**
	 * 选择器数量
	 */
	private int selectors;

	/**
	 * 当前选择器编号
	 */
	private int currentSelector;

	/**
	 * 起始数值
	 */
	private final int startValue[] = new int[4];

	/**
	 * 结束数值
	 */
	private final int endValue[] = new int[4];

	/**
	 * 当前数值
	 */
	private final int currentValue[] = new int[4];

	/**
	 * 计数前缀
	 */
	private final String counterPrompt[] = new String[4];

	/**
	 * 计数后缀
	 */
	private final String promptSuffix[] = new String[4];

	/**
	 * These flags come from intent extras and choose which sample valueChanged plays. The if/else
	 * chain there runs only the first flag that is set.
	 */
	private boolean specialForVoiceSpeed = false;

	private boolean specialForVoiceSpeed_b = false;

	private boolean specialForVoiceVolume = false;

	private boolean specialForVoiceVolumeInCall = false;
	
	private boolean specialForVoicePitch = false;

	private boolean specialForVoiceSize = false;

	/**
	 * Stream whose volume the size mode edits. It defaults to -1 when the extra is absent.
	 */
	private int specialForStreamType;

	private boolean specialForDate = false;

	/**
	 * When true, moves stop at the range ends instead of wrapping round to the other end.
	 */
	private boolean nextValueWithLimit = false;

	private AudioManager mAudioManager;

	private int mStreamType;

	private Ringtone mRingtone;

	/**
	 * Lowest value valueChanged allows while previewing the music stream.
	 */
	private static final int LEAST_VOLUME = 1;

	private TextView displayedTextView;

	/**
	 * Created only for normal users. It speaks each text change of displayedTextView.
	 */
	private TextToSpeech tts;

	// 每移动80像素为一步，超出范围时循环到另一端
	int getNextValue() {
		int result = Integer.MIN_VALUE;
		// Measures the whole drag from the press point rather than from lastValidY. Integer
		// division truncates toward zero, so 0 to 79 pixels in either direction gives step 0 and
		// the MIN_VALUE result.
		step = (currentY - pressedY) / 80;
		if (step != 0) {
			if (step > 0) {
				result = currentValue[0] + step;
				if (result > endValue[0]) {
					// Wraps past the end. For range 0..9 with current 8 and step 3, 11 becomes 0 +
					// (11 - 9) - 1 = 1. The two checks below clamp steps that overshoot a full
					// cycle.
					result = startValue[0] + (result - endValue[0]) - 1;
					if (result < startValue[0]) {
						result = startValue[0];
					}
					if (result > endValue[0]) {
						result = endValue[0];
					}
				}
			} else {
				result = currentValue[0] + step;
				if (result < startValue[0]) {
					// Wraps past the start. For range 0..9 with current 1 and step -3, -2 becomes
					// 9 + (-2 - 0) + 1 = 8.
					result = endValue[0] + (result - startValue[0]) + 1;
					if (result < startValue[0]) {
						result = startValue[0];
					}
					if (result > endValue[0]) {
						result = endValue[0];
					}
				}
			}
		}
		return result;
	}

	// 超出范围时循环到另一端，步数为0时返回Integer.MIN_VALUE
	int getNextValue(int step) {
		int result = Integer.MIN_VALUE;
		// Stores the step in the field, so the caller's step becomes the shared state.
		this.step = step;
		if (this.step != 0) {
			if (this.step > 0) {
				result = currentValue[0] + this.step;
				if (result > endValue[0]) {
					result = startValue[0] + (result - endValue[0]) - 1;
					if (result < startValue[0]) {
						result = startValue[0];
					}
					if (result > endValue[0]) {
						result = endValue[0];
					}
				}
			} else {
				result = currentValue[0] + this.step;
				if (result < startValue[0]) {
					result = endValue[0] + (result - startValue[0]) + 1;
					if (result < startValue[0]) {
						result = startValue[0];
					}
					if (result > endValue[0]) {
						result = endValue[0];
					}
				}
			}
		}
		return result;
	}

	// 每移动80像素为一步，超出范围时停在边界
	int getNextValueWithLimit() {
		int result = Integer.MIN_VALUE;
		// Same 80-pixel rule as getNextValue, but it clamps at the ends. With range 0..9, current
		// 8 and step 3, the result is 9.
		step = (currentY - pressedY) / 80;
		if (step != 0) {
			if (step > 0) {
				result = currentValue[0] + step;
				if (result > endValue[0]) {
					result = endValue[0];
				}
			} else {
				result = currentValue[0] + step;
				if (result < startValue[0]) {
					result = startValue[0];
				}
			}
		}
		return result;
	}

	// 超出范围时停在边界，步数为0时返回Integer.MIN_VALUE
	int getNextValueWithLimit(int step) {
		int result = Integer.MIN_VALUE;
		// Used by the move handler and the keys when nextValueWithLimit is set. A step of 0
		// returns MIN_VALUE, which callers treat as no change.
		this.step = step;
		if (this.step != 0) {
			if (this.step > 0) {
				result = currentValue[0] + this.step;
				if (result > endValue[0]) {
					result = endValue[0];
				}
			} else {
				result = currentValue[0] + this.step;
				if (result < startValue[0]) {
					result = startValue[0];
				}
			}
		}
		return result;
	}

	/**
	 * Shows a value divided by multiplier. For multiplier 100, the length is 3, so two decimals
	 * are printed and 150 shows as "1.50".
	 */
	private String getShowText(final int value) {
		if (multiplier == 0) {
			return String.valueOf(value);
		}

		int mLength = String.valueOf(multiplier).length();
		// A one-digit multiplier, such as 1 or 5, leaves zero decimals, so the raw integer is
		// shown undivided.
		if (--mLength == 0) {
			return String.valueOf(value);
		}

		return String.format("%." + mLength + "f", value / (float) multiplier);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(2131493061);

		final Intent intent = getIntent();

		multiplier = intent.getIntExtra("multiplier", 0);

		specialForVoiceSpeed = intent.getBooleanExtra("SpecialForVoiceSpeed", false);

		specialForVoiceSpeed_b = intent.getBooleanExtra("SpecialForVoiceSpeed_b", false);
		
		specialForVoiceSize = intent.getBooleanExtra("SpecialForVoiceSize", false);

		// Only the size mode reads this value. It is used both as the stream to change and as the
		// key that picks the sample URI.
		specialForStreamType = intent.getIntExtra("SpecialForStreamType", -1);

		nextValueWithLimit = intent.getBooleanExtra("NextValueWithLimit", false);

		specialForVoiceVolume = intent.getBooleanExtra("SpecialForVoiceVolume", false);

		specialForVoicePitch = intent.getBooleanExtra("SpecialForVoicePitch", false);

		specialForDate = intent.getBooleanExtra("SpecialForDate", false);
		
		specialForVoiceVolumeInCall = intent.getBooleanExtra("specialForVoiceVolumeInCall", false);

		// The AudioManager is fetched only in these two modes. valueChanged and the cancel paths
		// use it only under the same flags.
		if (specialForVoiceSize) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mStreamType = specialForStreamType;
		} else if (specialForVoiceVolumeInCall) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mStreamType = AudioManager.STREAM_MUSIC;
		}

		// 首先获取选择器数量，默认为1
		selectors = intent.getIntExtra("Selectors", 1);
		currentSelector = 1;

		// The first selector fills both the working slot 0 and its own slot 1, so it is active
		// from the start.
		startValue[0] = startValue[1] = intent.getIntExtra("StartValue1", 0);
		endValue[0] = endValue[1] = intent.getIntExtra("EndValue1", 9);

		// Both speed modes override EndValue1 with 25 or 10, depending on whether the version code
		// of another installed package is above 4230.
		if (specialForVoiceSpeed || specialForVoiceSpeed_b) {
			int tandroidVersion = Util2.getAppVersionCode(this, "com.elvator.phoneapp");
			if (tandroidVersion > 4230) {
				endValue[1] = 25;
				endValue[0] = 25;
			} else {
				endValue[1] = 10;
				endValue[0] = 10;
			}
		}

		// Defaults to the start value when the extra is missing.
		currentValue[0] = currentValue[1] = intent.getIntExtra("CurrentValue1", startValue[0]);
		counterPrompt[0] = counterPrompt[1] = intent.getStringExtra("CounterPrompt1");
		promptSuffix[0] = promptSuffix[1] = intent.getStringExtra("PromptSuffix1");

		// The opening announcement is made only when a counter prompt is given. Level 2 of
		// ReportOperateTipLevel adds the usage hint.
		if (counterPrompt[1] != null) {
			StringBuilder temp = new StringBuilder();
			temp.append(counterPrompt[0]).append("[n2]").append(getShowText(currentValue[0]));
			if (promptSuffix[0] != null) {
				temp.append(promptSuffix[0]);
			}

			int nOperateTipLevel = SessionManager.getInstance().GInt("ReportOperateTipLevel", 0);
			if (nOperateTipLevel == 2) {
				temp.append(",").append("单指上下拖动调节，右滑确认保存修改。");
			}

			SessionManager.getInstance().speakNowNoBindService(this, temp.toString());
		}

		// Slots 2 and 3 are filled only for the selector count in use. Otherwise they stay 0 and
		// null.
		if (selectors > 1) {
			startValue[2] = intent.getIntExtra("StartValue2", 0);
			endValue[2] = intent.getIntExtra("EndValue2", 9);
			currentValue[2] = intent.getIntExtra("CurrentValue2", startValue[2]);
			counterPrompt[2] = intent.getStringExtra("CounterPrompt2");
			promptSuffix[2] = intent.getStringExtra("PromptSuffix2");
		}

		if (selectors > 2) {
			startValue[3] = intent.getIntExtra("StartValue3", 0);
			endValue[3] = intent.getIntExtra("EndValue3", 9);
			currentValue[3] = intent.getIntExtra("CurrentValue3", startValue[3]);
			counterPrompt[3] = intent.getStringExtra("CounterPrompt3");
			promptSuffix[3] = intent.getStringExtra("PromptSuffix3");
		}

		displayedTextView = findViewById(R.id.textView);
		if (SingtonSettings.isForNormalUser()) {
			tts = new TextToSpeech(this, null);
			// QUEUE_FLUSH makes each new text cut off the previous speech, so fast drags speak
			// only the latest value.
			displayedTextView.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String t = s.toString();
					tts.speak(t, TextToSpeech.QUEUE_FLUSH, null);
				}
			});
		}

		// The suffix is looked up by currentSelector, but the value always comes from the working
		// slot 0.
		displayedTextView.setText(getShowText(currentValue[0]) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

		final View v = findViewById(R.id.linearlayout);
		final View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each press starts a new gesture trace, so Util.getGesture sees only this
					// stroke's points.
					points.clear();
					points.add(new TouchPoint((int) event.getX(), (int) event.getY(), event.getEventTime()));
					pressedX = (int) event.getX();
					pressedY = (int) event.getY();

					// Vertical steps are measured from here. Resetting it on each press keeps a
					// new drag from inheriting distance from the last one.
					lastValidY = (int) event.getY();
					wasHorizontalMove = false;
					// Snapshot taken at the press. On release, valueChanged runs only if the value
					// differs from this.
					lastValue = currentValue[0];
					
					// A new touch in size mode stops any ringtone preview still playing.
					if (specialForVoiceSize) {
						stopSample();
					}
					return true;
				case MotionEvent.ACTION_UP:
					points.add(new TouchPoint((int) event.getX(), (int) event.getY(), event.getEventTime()));

					// The whole stroke is classified on release. This path covers both swipes and
					// plain drags.
					int gesture = com.elvator.common.Util.getGesture(points, null);
					// The back gesture moves back one selector, or cancels on the first; the go gesture
					// moves forward or confirms.
					if (gesture == Util.GESTURE_BACK) {
						// Going back saves the working value into the current slot, then loads the
						// previous selector's range and value into slot 0.
						if (currentSelector > 1) {
							// 保存原先数值
							currentValue[currentSelector] = currentValue[0];
							// 选择前一个选择器
							--currentSelector;
							// 把已经选择的数据为中心数据
							currentValue[0] = currentValue[currentSelector];
							startValue[0] = startValue[currentSelector];
							endValue[0] = endValue[currentSelector];

							displayedTextView.setText(getShowText(currentValue[0]) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

							String temp = "[n2]" + getShowText(currentValue[0]);
							if (counterPrompt[currentSelector] != null) {
								temp = counterPrompt[currentSelector] + temp;
							}
							if (promptSuffix[currentSelector] != null) {
								temp += promptSuffix[currentSelector];
							}
							SessionManager.getInstance().speakNow(temp);
						} else {
							// 第一个选择器时直接返回
							if (specialForVoiceSize) {
								// With one selector, slot 1 still holds the CurrentValue1 extra,
								// so cancelling sets the stream back to that volume and stops the
								// preview.
								mAudioManager.setStreamVolume(mStreamType, currentValue[1], 0);
								stopSample();
							}
							setResult(RESULT_CANCELED);
							SessionManager.getInstance().speakNowToEnd("返回");
							finish();
						}
					} else if (gesture == Util.GESTURE_GO) {
						// 也就是选择进入下一个选择器，或者选择完毕之后返回
						handleGoGesture();
					} else if (lastValue != currentValue[0]) {
						// Drags only display and speak each step. The sample and listener fire
						// once here, after a non-swipe stroke ends on a new value.
						valueChanged();
					}

					return true;
				case MotionEvent.ACTION_MOVE:
					points.add(new TouchPoint((int) event.getX(), (int) event.getY(), event.getEventTime()));
					currentX = (int) event.getX();
					currentY = (int) event.getY();

					// Direction is judged against the press point, not the previous move event.
					if (Math.abs(currentY - pressedY) > Math.abs(currentX - pressedX)) {
						// When vertical movement resumes, the base resets to the current Y, so
						// drift during the horizontal phase is not counted as steps.
						if (wasHorizontalMove) {
							lastValidY = currentY;
							wasHorizontalMove = false;
						}

						// For example, with lastValidY 100 and currentY 265, validLen is 165,
						// which gives step 2. The value moves by two, and the base then moves to
						// 265.
						int validLen = currentY - lastValidY;
						int validStep;
						if (nextValueWithLimit) {
							validStep = getNextValueWithLimit(validLen / 80);
						} else {
							validStep = getNextValue(validLen / 80);
						}

						// MIN_VALUE means fewer than 80 pixels since the base. An unchanged
						// result, such as a clamp at a limit, also leaves the base unmoved.
						if (validStep != Integer.MIN_VALUE) {
							if (validStep != currentValue[0]) {
								currentValue[0] = validStep;

								displayedTextView.setText(getShowText(validStep)
										+ (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

								SessionManager.getInstance().speakNow("[n2]" + getShowText(validStep)
										+ (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
								
								Util.notifyVibrate(mContext);
								Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

								// Moving the base only after an actual change means each further
								// step needs another 80 pixels.
								lastValidY = currentY;
							}
						}
					} else {
						// While the stroke is mostly horizontal, small vertical drift under 40
						// pixels keeps the base following the finger.
						wasHorizontalMove = true;
						if (Math.abs(currentY - lastValidY) < 40) {
							lastValidY = currentY;
						}
					}

					return true;
				}

				return true;
			}
		};
		v.setOnTouchListener(listener);
		// With touch exploration on, hover events are converted to touch events and sent to the
		// same listener, so drags and swipes still work.
		v.setOnHoverListener((v1, event) -> {
            if (SessionManager.getInstance().isTouchExplorationEnabled()) {
                MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
                boolean r = listener.onTouch(v1, touchEvent);
                // The converted event is recycled after use because the listener does not keep it.
                touchEvent.recycle();
                return r;
            }
            // Hover is consumed even when touch exploration is off, so it never reaches other
            // handlers.
            return true;
        });
	}

	/**
	 * Stops the preview and drops the reference, so the next valueChanged creates a fresh
	 * Ringtone.
	 */
	private void stopSample() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	private void valueChanged() {
		// Captured before the music-stream clamp below, so the listener receives the value exactly
		// as the user set it.
		int progress = currentValue[0];
		if (specialForVoiceSpeed) {
			SessionManager.getInstance().speakSample(0, "[s" + progress + "]");
		} else if (specialForVoiceSpeed_b) {
			SessionManager.getInstance().speakSample(0, "[s" + progress + "]");
		} else if (specialForVoiceVolume) {
			SessionManager.getInstance().speakNow("[v" + progress + "]这是一段语音的测试");
		} else if (specialForVoicePitch) {
			SessionManager.getInstance().speakNow("[t" + progress + "]这是一段语音的测试");
		} else if (specialForVoiceSize) {
			Uri uri = null;
			switch (specialForStreamType) {
			// Ring uses the default ringtone. Alarm sets the alarm URI and falls through. Music,
			// whose URI is still null, takes the alarm URI and is raised to at least LEAST_VOLUME.
			// Notification uses its own URI.
			case AudioManager.STREAM_RING:
				uri = Settings.System.DEFAULT_RINGTONE_URI;
				break;
			case AudioManager.STREAM_ALARM: {
				uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
			}
				//$FALL-THROUGH$
				case AudioManager.STREAM_MUSIC: {
				if (uri == null) {
					uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
					if (currentValue[0] < LEAST_VOLUME) {
						currentValue[0] = LEAST_VOLUME;
					}
				}
			}
				//$FALL-THROUGH$
				case AudioManager.STREAM_NOTIFICATION:
				if (uri == null) {
					uri = Settings.System.DEFAULT_NOTIFICATION_URI;
				}
				break;
			default:
				break;
			}
			// The volume is applied on every change, even when no URI matched and no preview
			// plays.
			mAudioManager.setStreamVolume(mStreamType, currentValue[0], 0);
			if (uri != null) {
				// A new Ringtone is started only when none is playing. Further changes during
				// playback just adjust the volume of the sound already playing.
				if (mRingtone == null || !mRingtone.isPlaying()) {
					mRingtone = RingtoneManager.getRingtone(mContext, uri);
					if (mRingtone != null) {
						mRingtone.setStreamType(mStreamType);
						mRingtone.play();
					}
				}
			}
		} else if (specialForVoiceVolumeInCall) {
			// In-call mode sets the music stream and speaks a fixed test phrase, instead of a
			// phrase carrying the value.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentValue[0], 0);
			SessionManager.getInstance().speakNow("[v10]这是一段语音的测试");
		}

		// Runs in every mode after the sample, and only if a listener was registered.
		if (mValueChangedListener != null) {
			mValueChangedListener.onValueChanged(progress);
		}
	}

	private void handleGoGesture() {
		// Going forward saves slot 0 into the current selector's slot, then loads the next
		// selector. After the last selector it returns the results.
		if (currentSelector < selectors) {
			// 保存临时数据
			currentValue[currentSelector] = currentValue[0];
			// 选择下一个
			++currentSelector;
			// 如果是日期选择器，要特殊处理
			if (specialForDate && currentSelector == 3) {
				// In date mode, the third selector's range is derived from slot 1 as the year and
				// slot 2 as a 1-based month, with the day set to 1 so the month itself is valid.
				Calendar tempCal = Calendar.getInstance();
				tempCal.set(currentValue[1], currentValue[2] - 1, 1);
				endValue[0] = tempCal.getActualMaximum(Calendar.DATE);
				// The stored day and start are clamped to the month's length. For month 2 in a
				// leap year, the end becomes 29 and a stored day of 31 shows as 29.
				currentValue[0] = Math.min(currentValue[currentSelector], endValue[0]);
				startValue[0] = Math.min(startValue[currentSelector], endValue[0]);
			} else {
				// 把已经选择的数据为中心数据
				currentValue[0] = currentValue[currentSelector];
				startValue[0] = startValue[currentSelector];
				endValue[0] = endValue[currentSelector];
			}
			displayedTextView.setText(getShowText(currentValue[0]) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

			String temp = "[n2]" + getShowText(currentValue[0]);
			if (counterPrompt[currentSelector] != null) {
				temp = counterPrompt[currentSelector] + temp;
			}
			if (promptSuffix[currentSelector] != null) {
				temp += promptSuffix[currentSelector];
			}
			SessionManager.getInstance().speakNow(temp);
		} else {
			Intent i = new Intent();
			// The working value is written back first, so the last selector's edits are included
			// in the result.
			currentValue[currentSelector] = currentValue[0];
			i.putExtra("SelectResult1", currentValue[1]);
			if (selectors > 1) {
				i.putExtra("SelectResult2", currentValue[2]);
			}
			if (selectors > 2) {
				i.putExtra("SelectResult3", currentValue[3]);
			}
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys mirror the touch gestures. Centre and enter act as go, up moves one step toward the
		// start, and down moves one step toward the end.
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			handleGoGesture();
		} else if (keyCode == getUpKeyCode()) {
			// A key press commits at once, calling valueChanged directly instead of waiting for a
			// touch release.
			int temp = nextValueWithLimit ? getNextValueWithLimit(-1) : getNextValue(-1);
			if (temp != Integer.MIN_VALUE) {
				if (temp != currentValue[0]) {
					currentValue[0] = temp;

					displayedTextView.setText(getShowText(temp) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

					SessionManager.getInstance().speakNow("[n2]" + getShowText(temp) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
					Util.notifyVibrate(mContext);
					Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

					valueChanged();
				}
			}
		} else if (keyCode == getDownKeyCode()) {
			int temp = nextValueWithLimit ? getNextValueWithLimit(1) : getNextValue(1);
			if (temp != Integer.MIN_VALUE) {
				if (temp != currentValue[0]) {
					currentValue[0] = temp;

					displayedTextView.setText(getShowText(temp) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

					SessionManager.getInstance().speakNow("[n2]" + getShowText(temp) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
					Util.notifyVibrate(mContext);
					Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

					valueChanged();
				}
			}
		}

		// Always passes to the superclass, whichever key was handled.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops the preview when the activity leaves the screen, so the sound does not keep
		// playing.
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Same backward step as the back gesture. On the first selector it cancels without
		// speaking anything.
		if (currentSelector > 1) {
			// 保存原先数值
			currentValue[currentSelector] = currentValue[0];
			// 选择前一个选择器
			--currentSelector;
			// 把已经选择的数据为中心数据
			currentValue[0] = currentValue[currentSelector];
			startValue[0] = startValue[currentSelector];
			endValue[0] = endValue[currentSelector];

			displayedTextView.setText(getShowText(currentValue[0]) + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

			String temp = "[n2]" + getShowText(currentValue[0]);
			if (counterPrompt[currentSelector] != null) {
				temp = counterPrompt[currentSelector] + temp;
			}
			if (promptSuffix[currentSelector] != null) {
				temp += promptSuffix[currentSelector];
			}
			SessionManager.getInstance().speakNow(temp);
		} else {
			if (specialForVoiceSize) {
				mAudioManager.setStreamVolume(mStreamType, currentValue[1], 0);
				stopSample();
			}
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		// Clears the static listener so it does not outlive this activity.
		SelectorWidgetActivity.mValueChangedListener = null;
	}

	/**
	 * Must be called before launching the activity, because onDestroy resets the listener to null.
	 */
	public static void setmValueChangedListener(onValueChangedListener mValueChangedListener) {
		SelectorWidgetActivity.mValueChangedListener = mValueChangedListener;
	}
}
