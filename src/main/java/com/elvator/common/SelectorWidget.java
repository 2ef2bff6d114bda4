/*
 * Runs a full-screen, speech-driven picker for up to three integers in sequence, such as a year,
 * month and day. Intent extras set each value's range, start value and spoken prompt. In the
 * per-selector arrays, slot 0 holds the working range and value of the selector being edited, and
 * slots 1–3 keep each selector's own values. Vertical drags or up/down keys step the working
 * value, a go gesture advances or returns the results, and a back gesture steps back or cancels.
 * Flag extras make each change preview voice speed, volume, pitch or a stream's volume, and notify
 * an optional static listener.
 */
package com.elvator.common;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 数值选择器
 *
 */
public class SelectorWidget extends TouchFormActivity {
	/**
	 * Intent extra key for the number of selectors. The per-selector arrays have four slots, so at
	 * most three selectors fit beside the working slot 0.
	 */
	public static final String GET_INTENT_SELECTERS = "Selectors";
	/**
	 * Touch samples from ACTION_DOWN to ACTION_UP, classified by Util.getGesture on release.
	 */
	protected List<TouchPoint> points = new ArrayList<TouchPoint>();
	private int pressedX, pressedY, currentX, currentY;
	/**
	 * Last step computed by any getNextValue variant; each call overwrites it.
	 */
	private int step;
	/**
	 * One-based index of the selector being edited; it moves between 1 and selectors.
	 */
	private int currentSelector;
	private int[] startValue = new int[4];
	private int[] endValue = new int[4];
	private int[] currentValue = new int[4];
	private String[] counterPrompt = new String[4];
	private String[] promptSuffix = new String[4];
	private int selectors;
	private boolean specialForVoiceSpeed = false;
	private boolean specialForVoiceSpeed_b = false;
	private boolean specialForVoiceSize = false;
	private int specialForStreamType;
	private boolean nextValueWithLimit = false;
	private boolean specialForVoiceVolume = false;
	private boolean specialForVoicePitch = false;
	private boolean specialForDate = false;
	private boolean specialForVoiceVolumeInCall = false;
	private TextToSpeech tts;
	private TextView displayedTextView;
	/**
	 * Working value at ACTION_DOWN, so valueChanged fires only if a drag actually changed it.
	 */
	private int lastValue;

	/**
	 * Static, so one listener serves every instance; onDestroy clears it.
	 */
	private static onValueChangedListener mValueChangedListener;

	public static void setmValueChangedListener(
			onValueChangedListener mValueChangedListener) {
		SelectorWidget.mValueChangedListener = mValueChangedListener;
	}

	// 要控制的音量流类型
	private int mStreamType;
	// 系统音量控制器
	private AudioManager mAudioManager;
	private Ringtone mRingtone;
	
	/**
	 * 最小音量
	 */
	private static final int LEAST_VOLUME = 1;
	
	/**
	 * Turns the vertical drag since the anchor into whole steps of 80 px, truncated toward zero.
	 * Downward drags raise the value, and past either end it wraps around. Example in range 0–9:
	 * value 8 with step 2 gives 10, which wraps to 0 + (10 - 9) - 1 = 0. Value 1 with step -3
	 * gives -2, which wraps to 9 + (-2 - 0) + 1 = 8. A step of zero returns -1, and callers ignore
	 * negative results.
	 */
	int getNextValue() {
		step = (currentY - pressedY) / 80;
		if (step != 0) {
			if (step > 0) {
				int nextValue = currentValue[0] + step;
				if (nextValue > endValue[0]) {
					// Overflow wraps once, then gets clamped: in 0–9, value 9 with step 15 gives 0
					// + 15 - 1 = 14, which clamps to 9.
					nextValue = startValue[0] + (nextValue - endValue[0]) - 1;
					if (nextValue < startValue[0]) {
						nextValue = startValue[0];
					}
					if (nextValue > endValue[0]) {
						nextValue = endValue[0];
					}
				}
				return nextValue;
			} else {
				int nextValue = currentValue[0] + step;
				if (nextValue < startValue[0]) {
					nextValue = endValue[0] + (nextValue - startValue[0]) + 1;
					if (nextValue < startValue[0]) {
						nextValue = startValue[0];
					}
					if (nextValue > endValue[0]) {
						nextValue = endValue[0];
					}
				}
				return nextValue;
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Same wrap-around rule as the drag version, but with an explicit step; the up and down keys
	 * pass -1 and +1.
	 */
	int getNextValue(int step) {
		this.step = step;
		if (this.step != 0) {
			if (this.step > 0) {
				int nextValue = currentValue[0] + this.step;
				if (nextValue > endValue[0]) {
					nextValue = startValue[0] + (nextValue - endValue[0]) - 1;
					if (nextValue < startValue[0]) {
						nextValue = startValue[0];
					}
					if (nextValue > endValue[0]) {
						nextValue = endValue[0];
					}
				}
				return nextValue;
			} else {
				int nextValue = currentValue[0] + this.step;
				if (nextValue < startValue[0]) {
					nextValue = endValue[0] + (nextValue - startValue[0]) + 1;
					if (nextValue < startValue[0]) {
						nextValue = startValue[0];
					}
					if (nextValue > endValue[0]) {
						nextValue = endValue[0];
					}
				}
				return nextValue;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Same 80 px step rule, but the value saturates at the range ends instead of wrapping. In 0–9,
	 * value 8 with step 3 gives 9.
	 */
	int getNextValueWithLimit() {
		step = (currentY - pressedY) / 80;
		if (step != 0) {
			if (step > 0) {
				int nextValue = currentValue[0] + step;
				if (nextValue > endValue[0]) {
					nextValue = endValue[0];
				}
				return nextValue;
			} else {
				int nextValue = currentValue[0] + step;
				if (nextValue < startValue[0]) {
					nextValue = startValue[0];
				}
				return nextValue;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Key-driven twin of the saturating drag version.
	 */
	int getNextValueWithLimit(int step) {
		this.step = step;
		if (this.step != 0) {
			if (this.step > 0) {
				int nextValue = currentValue[0] + this.step;
				if (nextValue > endValue[0]) {
					nextValue = endValue[0];
				}
				return nextValue;
			} else {
				int nextValue = currentValue[0] + this.step;
				if (nextValue < startValue[0]) {
					nextValue = startValue[0];
				}
				return nextValue;
			}
		} else {
			return -1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selectwidget);
		// startvalue, endvalue, currentvalue
        Intent intent = getIntent();
        specialForVoiceSpeed = intent.getBooleanExtra("SpecialForVoiceSpeed", false);
		specialForVoiceSpeed_b = intent.getBooleanExtra("SpecialForVoiceSpeed_b", false);
		specialForVoiceSize = intent.getBooleanExtra("SpecialForVoiceSize", false);
		// Holds an AudioManager stream constant; -1 when the extra is absent.
		specialForStreamType = intent.getIntExtra("SpecialForStreamType", -1);
		nextValueWithLimit = intent.getBooleanExtra("NextValueWithLimit", false);
		specialForVoiceVolume = intent.getBooleanExtra("SpecialForVoiceVolume",
				false);
		specialForVoicePitch = intent.getBooleanExtra("SpecialForVoicePitch",
				false);
		specialForDate = intent.getBooleanExtra("SpecialForDate", false);
		specialForVoiceVolumeInCall = intent.getBooleanExtra("specialForVoiceVolumeInCall",
				false);
		
		// Only the two volume modes get an AudioManager. valueChanged and the cancel paths use it
		// only under the same flags.
		if (specialForVoiceSize) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mStreamType = specialForStreamType;
		}else if(specialForVoiceVolumeInCall){
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mStreamType = AudioManager.STREAM_MUSIC;
		}

        selectors = intent.getIntExtra(GET_INTENT_SELECTERS, 1);
        currentSelector = 1;
        // Selector 1 seeds both the working slot 0 and its own slot 1. The defaults are range 0–9,
        // with the current value starting at the range start.
        startValue[0] = startValue[1] = intent.getIntExtra("StartValue1", 0);
        endValue[0] = endValue[1] = intent.getIntExtra("EndValue1", 9);
        // In the voice-speed modes the upper bound depends on the version code that
        // Util2.getAppVersionCode returns for the named package: above 4230 it is 25, otherwise
        // 10. Any EndValue1 extra is ignored.
        if (specialForVoiceSpeed || specialForVoiceSpeed_b) {
        	int versionCode = Util2.getAppVersionCode(this, "com.elvator.phoneapp");
        	if (versionCode > 4230) {
        		endValue[1] = 25;
        		endValue[0] = 25;
        	} else {
        		endValue[1] = 10;
        		endValue[0] = 10;
        	}
        }
        currentValue[0] = currentValue[1] = intent.getIntExtra("CurrentValue1", startValue[0]);
        counterPrompt[0] = counterPrompt[1] = intent.getStringExtra("CounterPrompt1");
        promptSuffix[0] = promptSuffix[1] = intent.getStringExtra("PromptSuffix1");
        
        // The opening announcement is the prompt, then "[n2]", the value and the suffix. A usage
        // tip is added only when the ReportOperateTipLevel session setting is exactly 2.
        if (counterPrompt[1] != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(counterPrompt[0]).append("[n2]").append(currentValue[0]);
			if (promptSuffix[0] != null) {
				sb.append(promptSuffix[0]);
			}

			if (SessionManager.getInstance().GInt("ReportOperateTipLevel", 0) == 2) {
				sb.append(",").append("单指上下拖动调节，右滑确认保存修改。");
			}

			SessionManager.getInstance().speakNowNoBindService(this, sb.toString());
        }
        // Selectors 2 and 3 load only when the count asks for them; their default range is also
        // 0–9.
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
		
		displayedTextView = (TextView)findViewById(R.id.displayedtext);
		
		// For normal users, a local TextToSpeech reads out every change to the displayed text.
		// QUEUE_FLUSH cuts off the previous reading.
		if (SingtonSettings.isForNormalUser()) {
			tts = new TextToSpeech(this, null);
			displayedTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					
				}

				@Override
				public void afterTextChanged(Editable arg0) {
					String inp = arg0.toString();
					tts.speak(inp, TextToSpeech.QUEUE_FLUSH, null);
				}
			});
		}
		
		displayedTextView.setText(currentValue[0] + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
		
		View l = findViewById(R.id.linearlayout);
		final View.OnTouchListener listener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// Press: restarts the gesture trace and sets the drag anchor. It also
					// snapshots the value for the release check and stops any ringtone sample
					// still playing.
					case MotionEvent.ACTION_DOWN:
						points.clear();
						points.add(new TouchPoint((int)event.getX(), (int)event.getY(), event.getEventTime()));
						pressedX = (int)event.getX();
						pressedY = (int)event.getY();
						lastValue = currentValue[0];
						if (specialForVoiceSize) {
							stopSample();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						points.add(new TouchPoint((int)event.getX(), (int)event.getY(), event.getEventTime()));
						currentX = (int)event.getX();
						currentY = (int)event.getY();
						// Only moves that are more vertical than horizontal change the value, so
						// mostly horizontal swipes stay free for the back and go gestures.
						if(Math.abs(currentY - pressedY) > Math.abs(currentX - pressedX)){
							int nextValue;
							if (nextValueWithLimit) {
								nextValue = getNextValueWithLimit();
							}else{
								nextValue = getNextValue();
							}
							if (nextValue >= 0 && nextValue != currentValue[0]) {
								currentValue[0] = nextValue;
								
								displayedTextView.setText(nextValue + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
								SessionManager.getInstance().speakNow("[n2]" + nextValue + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
								Util.notifyVibrate(mContext);
								Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
								// Resets the anchor after a change, so each further 80 px of
								// travel gives one more step instead of counting from the first
								// press.
								pressedY = currentY;
							}
						}
						
						break;
					case MotionEvent.ACTION_UP:
						points.add(new TouchPoint((int)event.getX(), (int)event.getY(), event.getEventTime()));
						// On release the whole trace is classified. Back steps to the previous
						// selector or cancels, go advances or finishes, and anything else ends a
						// plain drag.
						int gesture = Util.getGesture(points, null);
						if (gesture == Util.GESTURE_BACK) {
							if (currentSelector > 1) {
								// Saves the working value into the current selector's slot before
								// stepping back, then loads the previous selector's value and
								// range into slot 0.
								currentValue[currentSelector] = currentValue[0];
								currentSelector--;
								currentValue[0] = currentValue[currentSelector];
								startValue[0] = startValue[currentSelector];
								endValue[0] = endValue[currentSelector];
								
								displayedTextView.setText(currentValue[0] + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
								
								String prompt = "[n2]" + currentValue[0];
								if (counterPrompt[currentSelector] != null) {
									prompt = counterPrompt[currentSelector] + prompt;
								}
								if (promptSuffix[currentSelector] != null) {
									prompt += promptSuffix[currentSelector];
								}
								SessionManager.getInstance().speakNow(prompt);
							} else {
								// Cancelling from the first selector in the stream-volume mode
								// restores the volume to currentValue[1]. That slot still holds
								// the CurrentValue1 extra unless selector 1 was left with a go
								// gesture.
								if (specialForVoiceSize) {
									mAudioManager.setStreamVolume(mStreamType,
											currentValue[1], 0);
									stopSample();
								}
								setResult(RESULT_CANCELED);
								SessionManager.getInstance().speakNowToEnd("返回");
								finish();
							}
						} else if (gesture == Util.GESTURE_GO) {
							handleGoGesture();
						} else {
							// Drags preview only once, on release, and only if the value differs
							// from the one at press time, so intermediate steps make no sample.
							if (lastValue != currentValue[0]) {
								valueChanged();
							}
						}

						
						break;
				}
				return true;
			}
		};
		
		l.setOnTouchListener(listener);
		// When touch exploration is on, hover events are turned into touch events and sent to the
		// same listener. When it is off, they are consumed and ignored. Each converted event is
		// recycled after use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			l.setOnHoverListener(new View.OnHoverListener() {

				@Override
				public boolean onHover(View v, MotionEvent event) {
					if (!SessionManager.getInstance().isTouchExplorationEnabled()) {
						return true;
					}
					MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
					boolean result = listener.onTouch(v, touchEvent);
					touchEvent.recycle();
					return result;
				}
			});
		}
	}

	private void stopSample() {
		if(mRingtone!=null){
			mRingtone.stop();
			mRingtone = null;
		}
	}

	/**
	 * Plays a preview matching the first mode flag that is set, then notifies the static listener.
	 * The listener gets the value read on entry, before any clamp below. For example, on the music
	 * stream a value of 0 sets volume 1, but the listener receives 0.
	 */
	private void valueChanged() {
		int value = currentValue[0];
		if (specialForVoiceSpeed) {
			SessionManager.getInstance().speakSample(0, "[s" + value + "]");
		} else if (specialForVoiceSpeed_b) {
			SessionManager.getInstance().speakSample(0, "[s" + value + "]");
		} else if (specialForVoiceVolume) {
			SessionManager.getInstance().speakSingleVoice("[v" + value + "]这是一段语音的测试", 2, null);
		} else if (specialForVoicePitch) {
			SessionManager.getInstance().speakSingleVoice("[t" + value + "]这是一段语音的测试", 2, null);
		} else if (specialForVoiceSize) {
			Uri ringtoneUri = null;
			// Picks a sample sound for the stream. Voice call, system and DTMF get no sample and
			// only have their volume set.
			switch(specialForStreamType){
			case AudioManager.STREAM_VOICE_CALL:
				break;
			case AudioManager.STREAM_SYSTEM:
				break;
			case AudioManager.STREAM_RING:
				ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
				break;
			case AudioManager.STREAM_MUSIC:
				ringtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
				if (currentValue[0] < LEAST_VOLUME) {
					currentValue[0] = LEAST_VOLUME;
				}
				break;
			case AudioManager.STREAM_ALARM:
				ringtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
				break;
			case AudioManager.STREAM_NOTIFICATION:
				ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
				break;
			case AudioManager.STREAM_DTMF:
				break;
			}
			Util.Log("Util_", "valuechange:: " + mStreamType);
			mAudioManager.setStreamVolume(mStreamType,
					currentValue[0], 0);
			// A new ringtone starts only if none is playing, so rapid changes do not restart the
			// sample. The playing one picks up the new volume.
			if(ringtoneUri!=null && (mRingtone == null || !mRingtone.isPlaying())){
				mRingtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
				
				if (mRingtone != null) {
					mRingtone.setStreamType(mStreamType);
					mRingtone.play();
				}
			}
		}else if(specialForVoiceVolumeInCall){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentValue[0], 0);
			SessionManager.getInstance().speakSingleVoice("[v10]这是一段语音的测试", 2, null);
		}
		if (mValueChangedListener != null) {
			mValueChangedListener.onValueChanged(value);
		}
	}

	/**
	 * Advances to the next selector, or on the last one stores the working value and finishes with
	 * RESULT_OK. The result extras are SelectResult1 up to SelectResultN, taken from slots 1..N.
	 */
	private void handleGoGesture() {
		if (currentSelector < selectors) {
			currentValue[currentSelector] = currentValue[0];
			currentSelector++;
			// In date mode the third selector's range ends at the length of the month picked by
			// selectors 1 and 2. The month value is one-based while Calendar is zero-based, hence
			// the -1. For example, month 4 gives 30 days, and a stored day of 31 is lowered to 30.
			if (specialForDate && currentSelector == 3) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(currentValue[1], currentValue[2] - 1, 1);
				
				endValue[0] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				currentValue[0] = Math.min(currentValue[currentSelector],
						endValue[0]);
				startValue[0] = Math.min(startValue[currentSelector],
						endValue[0]);
			} else {
				currentValue[0] = currentValue[currentSelector];
				startValue[0] = startValue[currentSelector];
				endValue[0] = endValue[currentSelector];
			}

			displayedTextView.setText(currentValue[0]
					+ (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector]
							: ""));

			String prompt = "[n2]" + currentValue[0];
			if (counterPrompt[currentSelector] != null) {
				prompt = counterPrompt[currentSelector] + prompt;
			}
			if (promptSuffix[currentSelector] != null) {
				prompt += promptSuffix[currentSelector];
			}
			SessionManager.getInstance().speakNow(prompt);
		} else {
			Intent intent = new Intent();
			Util.Log("UtilBug", "currentSelector:" + currentSelector + ", 0:" + currentValue[0] + ", 1:" + currentValue[1]);
			
			// The last selector's value lives only in slot 0 until this copy, so the results must
			// be read afterwards.
			currentValue[currentSelector] = currentValue[0];
			
			intent.putExtra("SelectResult1",
					currentValue[1]);
			if (selectors > 1) {
				intent.putExtra("SelectResult2",
						currentValue[2]);
			}
			if (selectors > 2) {
				intent.putExtra("SelectResult3",
						currentValue[3]);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Center or enter acts like the go gesture. Up and down move the value by one step, with wrap
	 * or saturate set by the same flag as drags. Unlike drags, each key step previews at once. The
	 * key is always passed on to the superclass as well.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			handleGoGesture();
		} else if (keyCode == getUpKeyCode()) {
			int nextValue;
			if (nextValueWithLimit) {
				nextValue = getNextValueWithLimit(-1);
			}else{
				nextValue = getNextValue(-1);
			}
			if (nextValue >= 0 && nextValue != currentValue[0]) {
				currentValue[0] = nextValue;

				displayedTextView.setText(nextValue + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
				SessionManager.getInstance().speakNow("[n2]" + nextValue + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
				Util.notifyVibrate(mContext);
				Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				valueChanged();
			}
		} else if (keyCode == getDownKeyCode()) {
			int nextValue;
			if (nextValueWithLimit) {
				nextValue = getNextValueWithLimit(1);
			}else{
				nextValue = getNextValue(1);
			}
			if (nextValue >= 0 && nextValue != currentValue[0]) {
				currentValue[0] = nextValue;

				displayedTextView.setText(nextValue + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
				SessionManager.getInstance().speakNow("[n2]" + nextValue + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
				Util.notifyVibrate(mContext);
				Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				valueChanged();
			}
		}
		return super.onKeyUp(keyCode, msg);
	}

	/**
	 * Stops the sample when the activity leaves the screen, so it does not keep sounding in the
	 * background.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(mRingtone!=null){
			mRingtone.stop();
			mRingtone = null;
		}
	}

	/**
	 * Same step-back or cancel logic as the back gesture, but cancelling here says nothing.
	 */
	@Override
	public void onBackPressed() {
		if (currentSelector > 1) {
			currentValue[currentSelector] = currentValue[0];
			currentSelector--;
			currentValue[0] = currentValue[currentSelector];
			startValue[0] = startValue[currentSelector];
			endValue[0] = endValue[currentSelector];

			displayedTextView.setText(currentValue[0]
					+ (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector]
							: ""));

			String prompt = "[n2]" + currentValue[0];
			if (counterPrompt[currentSelector] != null) {
				prompt = counterPrompt[currentSelector] + prompt;
			}
			if (promptSuffix[currentSelector] != null) {
				prompt += promptSuffix[currentSelector];
			}
			SessionManager.getInstance().speakNow(prompt);
		} else {
			if (specialForVoiceSize) {
				mAudioManager.setStreamVolume(mStreamType,
						currentValue[1], 0);
				stopSample();
			}
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Clearing the static listener means it has to be set again before the next launch. The local
	 * TTS engine is shut down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mValueChangedListener = null;
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * Receives the working value each time valueChanged runs.
	 */
	public interface onValueChangedListener {
		void onValueChanged(int value);
	}
}
