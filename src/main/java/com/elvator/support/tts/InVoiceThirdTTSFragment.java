/*
 * Shows the settings screen for an external text-to-speech engine, with four rows for engine,
 * speed, volume and pitch, each read from InVoicePreference. Clicking a row opens either a nested
 * list of the installed engines passed in at construction or a NumberPickDialog with its own
 * range. While a value is being browsed, speakSample plays a test phrase that uses the saved
 * settings with only the browsed value swapped in. A confirmed pick is written back to the
 * preference and announced, and the screen is refreshed.
 */
package com.elvator.support.tts;

import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.NumberPickDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceThirdTTSFragment extends CommonListFragment {
	private final InVoicePreference inVoicePreference;
	/**
	 * Indexes into this list serve as row ids in the engine picker, so its order has to stay fixed
	 * while that screen is shown.
	 */
	private final List<TextToSpeech.EngineInfo> engineInfos;

	public InVoiceThirdTTSFragment(CommonListActivity mActivity, InVoicePreference inVoice,
								   List<TextToSpeech.EngineInfo> engines) {
		super(mActivity);
		this.inVoicePreference = inVoice;
		this.engineInfos = engines;
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		// Shows the engine's label in place of its stored name; when no installed engine has that
		// name, the stored name itself is shown.
		String thirdName = inVoicePreference.getThirdTtsName();
		for (int i = 0; i < engineInfos.size(); i++) {
			TextToSpeech.EngineInfo engineInfo = engineInfos.get(i);
			if (TextUtils.equals(engineInfo.name, thirdName)) {
				thirdName = engineInfo.label;
				break;
			}
		}
		// Row ids 0 to 3 are the cmdStrId values that onCmdItemClicked switches on, so these ids
		// and the case labels must change together.
		listItems.add(new CmdListItem(0, "发音角色", thirdName));
		listItems.add(new CmdListItem(1, "发音速度", inVoicePreference.getThirdTtsSpeed() + ""));
		listItems.add(new CmdListItem(2, "读屏音量", inVoicePreference.getThirdTtsVolume() + ""));
		listItems.add(new CmdListItem(3, "读屏音调", inVoicePreference.getThirdTtsPitch() + ""));
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdListItem) {
		switch (cmdListItem.cmdStrId) {
		case 0:
			mActivity.enter(new CommonListFragment(mActivity) {
				@Override
				public void fillListView(List<ListItem> listItems) {
					for (int i = 0; i < engineInfos.size(); i++) {
						TextToSpeech.EngineInfo engineInfo = engineInfos.get(i);
						// Each engine row gets its list index as id, which onCmdItemClicked below
						// uses to look the engine up again.
						listItems.add(new CmdListItem(i, engineInfo.label) {
							@Override
							public boolean isClickable() {
								return false;
							}

							// Reading the row plays a sample in that engine's voice, spoken as its
							// label with the saved speed, volume and pitch, and then returns an
							// empty string.
							@Override
							@JSONField(serialize = false)
							protected String getSpeakString() {
								speakSample(engineInfo.name, null, null, null, engineInfo.label);
								return "";
							}
						});
					}
				}

				@Override
				public void onCmdItemClicked(CmdListItem cmdListItem) {
					TextToSpeech.EngineInfo engineInfo = engineInfos.get(cmdListItem.cmdStrId);
					// Stores the engine by name together with the ThirdVoice engine type, then
					// returns to the settings screen.
					inVoicePreference.setInVoiceEngine(InVoiceEngine.ThirdVoice, engineInfo.name);
					Fusion.syncForceTTS("设置成功");
					mActivity.back();
				}

				@Override
				public String getPromptText() {
					return "语音库选择界面，请选择要使用的语音库";
				}
			});
			break;

		case 1:
			// Speed runs from 0 up to the preference's maximum; the start value is cmdDes parsed
			// as an integer, which throws NumberFormatException if it is not numeric.
			NumberPickDialog npdSpeed = new NumberPickDialog(mActivity, "请设置发音速度，当前发音速度为" + cmdListItem.cmdDes,
					0, inVoicePreference.getMaxThirdTtsSpeed(),
					Integer.valueOf(cmdListItem.cmdDes),
					new NumberPickDialog.onNumberPickListener() {
						@Override
						public void onResult(int result) {
							inVoicePreference.setThirdTtsSpeed(result);
							Fusion.syncForceTTS("设置成功");
							refreshFragment();
						}
					}) {
				@Override
				protected void promptValue(String value) {
					// Plays the sample at the browsed speed so the choice can be heard before it
					// is confirmed.
					speakSample(null, value, null, null, null);
				}
			};
			npdSpeed.show();
			break;

		case 2:
			// Volume is limited to 1..10, while pitch below allows 0..10.
			NumberPickDialog npdVolume = new NumberPickDialog(mActivity, "请设置读屏音量，当前读屏音量为" + cmdListItem.cmdDes,
					1, 10,
					Integer.valueOf(cmdListItem.cmdDes),
					new NumberPickDialog.onNumberPickListener() {
						@Override
						public void onResult(int result) {
							inVoicePreference.setThirdTtsVolume(result);
							Fusion.syncForceTTS("设置成功");
							refreshFragment();
						}
					}) {
				@Override
				protected void promptValue(String value) {
					speakSample(null, null, value, null, null);
				}
			};
			npdVolume.show();
			break;

		case 3:
			NumberPickDialog npdPitch = new NumberPickDialog(mActivity, "请设置读屏音调，当前读屏音调为" + cmdListItem.cmdDes,
					0, 10,
					Integer.valueOf(cmdListItem.cmdDes),
					new NumberPickDialog.onNumberPickListener() {
						@Override
						public void onResult(int result) {
							inVoicePreference.setThirdTtsPitch(result);
							Fusion.syncForceTTS("设置成功");
							refreshFragment();
						}
					}) {
				@Override
				protected void promptValue(String value) {
					speakSample(null, null, null, value, null);
				}
			};
			npdPitch.show();
			break;
		}
	}

	/**
	 * Builds a tagged sample string and hands it to the chosen engine: any argument left null or
	 * empty falls back to the saved preference, and the non-empty numeric argument is also spoken
	 * before the phrase. For example, speakSample(null, "5", null, null, null) with saved volume 8
	 * and pitch 3 speaks "[s5][v8][t3]5，这是一段语音测试！" on the saved engine.
	 */
	private void speakSample(String engineName, String strSpeed,
							 String strVolume,
							 String strPitch,
							 String speaker) {
		String value = null;
		final StringBuilder ret = new StringBuilder();
		if (TextUtils.isEmpty(engineName)) {
			engineName = inVoicePreference.getThirdTtsName();
		}
		if (TextUtils.isEmpty(strSpeed)) {
			strSpeed = inVoicePreference.getThirdTtsSpeed() + "";
		} else {
			// If several numeric arguments were given, the last of speed, volume and pitch would
			// win; every caller here passes only one.
			value = strSpeed;
		}
		if (TextUtils.isEmpty(strVolume)) {
			strVolume = inVoicePreference.getThirdTtsVolume() + "";
		} else {
			value = strVolume;
		}
		if (TextUtils.isEmpty(strPitch)) {
			strPitch = inVoicePreference.getThirdTtsPitch() + "";
		} else {
			value = strPitch;
		}
		if (TextUtils.isEmpty(speaker)) {
			// Without a speaker text a fixed test sentence is used; the engine picker passes the
			// engine label here instead.
			speaker = "这是一段语音测试！";
		}
		ret.append("[s")
				.append(strSpeed)
				.append("]")
				.append("[v")
				.append(strVolume)
				.append("]")
				.append("[t")
				.append(strPitch)
				.append("]");
		if (value != null) {
			ret.append(value).append("，");
		}
		ret.append(speaker);
		SessionManager.getInstance().speakWithThirdTts(engineName, ret.toString(), 2, null);
	}

	@Override
	public String getPromptText() {
		return "语音设置界面";
	}

}
