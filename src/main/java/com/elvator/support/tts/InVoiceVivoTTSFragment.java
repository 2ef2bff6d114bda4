/*
 * Presents five settings for a speech engine with roles and emotion styles: role, speed, volume,
 * pitch and emotion, read from InVoicePreference and turned into display names through parallel
 * arrays. Role and emotion open nested lists whose rows play a sample when read and save the
 * choice when clicked, while the three numeric settings use NumberPickDialog with fixed ranges.
 * Every sample goes through speakSample, which first interrupts current speech, fills unset
 * parameters from the preference, and sends a tag string plus a phrase to speakIndependentVv.
 * stopSpeakSample runs when the list is filled and when a number dialog closes, so a sample does
 * not keep playing after the choice is left.
 */
package com.elvator.support.tts;

import android.content.res.Resources;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.R;
import com.elvator.common.SessionManager;
import com.elvator.common.view.CommonListAdapter;
import com.elvator.support.Fusion;
import com.elvator.support.app.NumberPickDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceVivoTTSFragment extends CommonListFragment {
	private final InVoicePreference inVoicePreference;
	/**
	 * Role ids stored in the preference; they are index-aligned with roleNames, so both arrays
	 * must be edited together and keep the same length.
	 */
	private String roles[] = new String[] {
			"wanqing",
			"x2_M02",
			"x2_F25",
			"x2_yunyeNews",
			"x2_F163",
			"x2_M10",
			"x2_F22",
			"x2_M05",
			"yige_child",
			"x2_yunye",
			"yiyi",
			"yunye",
			"xiaofu",
			"vivoHelper"
	};
	private String roleNames[] = new String[] {
			"婉清-温婉女声",
			"怀斌-浑厚男声",
			"倩倩-清甜女声",
			"云野-稳重男声",
			"晓云-新闻女声",
			"亚恒-磁性男声",
			"海蔚-大气女声",
			"兆坤-成熟男声",
			"小萌-可爱童声",
			"云野-温柔男声",
			"依依-亲切女声",
			"云野-舒心男声",
			"晓芙-开朗女声",
			"奕雯-清脆女声"
	};
	/**
	 * Emotion ids, index-aligned with emotionNames in the same way.
	 */
	private String emotions[] = new String[] {
			"neutral",
			"like",
			"happy",
			"angry",
			"fearful",
			"sad",
			"disgusting"
	};
	private String emotionNames[] = new String[] {
			"中性的",
			"喜欢的",
			"快乐的",
			"生气的",
			"可怕的",
			"悲伤的",
			"恶心的"
	};

	public InVoiceVivoTTSFragment(CommonListActivity mActivity, InVoicePreference inVoice) {
		super(mActivity);
		this.inVoicePreference = inVoice;
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		// Cuts off any sample still playing from a sub-screen or dialog before the rows are
		// filled.
		stopSpeakSample();

		String curRsole = inVoicePreference.getVivoRole();
		// Shown when the stored role matches no entry in roles.
		String curRoleName = "通用女声";
		for (int i = 0; i < roles.length; i++) {
			if (TextUtils.equals(curRsole, roles[i])) {
				curRoleName = roleNames[i];
				break;
			}
		}
		listItems.add(new CmdListItem(0, "发音角色", curRoleName));
		listItems.add(new CmdListItem(1, "语速", inVoicePreference.getVivoSpeed() + ""));
		listItems.add(new CmdListItem(2, "音量", inVoicePreference.getVivoVolume() + ""));
		listItems.add(new CmdListItem(3, "语调", inVoicePreference.getVivoPitch() + ""));

		String curEmotion = inVoicePreference.getVivoEmotion();
		String curEmotionName = "中性的";
		for (int i = 0; i < emotions.length; i++) {
			if (TextUtils.equals(curEmotion, emotions[i])) {
				curEmotionName = emotionNames[i];
				break;
			}
		}
		listItems.add(new CmdListItem(4, "情感风格", curEmotionName));
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdListItem) {
		switch (cmdListItem.cmdStrId) {
		case 0:
			enterSpeechRole();
			break;
		case 1:
			// Speed is picked in 1..25, and volume and pitch in 1..10; the start value is cmdDes
			// parsed as an integer, which throws NumberFormatException if it is not numeric.
			NumberPickDialog npdSpeed = new NumberPickDialog(mActivity, "请设置发音速度，当前发音速度为" + cmdListItem.cmdDes,
					1, 25, Integer.valueOf(cmdListItem.cmdDes),
					new NumberPickDialog.onNumberPickListener() {
						@Override
						public void onResult(int result) {
							inVoicePreference.setVivoSpeed(result);
							Fusion.syncForceTTS("设置成功");
							refreshFragment();
						}
					}) {
				@Override
				protected void promptValue(String value) {
					speakSample(null, value, null, null, null, null);
				}
			};
			// Stops the sample whenever the dialog is dismissed, whether or not a value was
			// confirmed.
			npdSpeed.setOnDismissListener(dialog -> stopSpeakSample());
			npdSpeed.show();
			break;

		case 2:
			NumberPickDialog npdVolume = new NumberPickDialog(mActivity, "请设置读屏音量，当前读屏音量为" + cmdListItem.cmdDes,
					1, 10,
					Integer.valueOf(cmdListItem.cmdDes),
					new NumberPickDialog.onNumberPickListener() {
						@Override
						public void onResult(int result) {
							inVoicePreference.setVivoVolume(result);
							Fusion.syncForceTTS("设置成功");
							refreshFragment();
						}
					}) {
				@Override
				protected void promptValue(String value) {
					speakSample(null, null, value, null, null, null);
				}
			};
			npdVolume.setOnDismissListener(dialog -> stopSpeakSample());
			npdVolume.show();
			break;

		case 3:
			NumberPickDialog npdPitch = new NumberPickDialog(mActivity, "请设置读屏音调，当前读屏音调为" + cmdListItem.cmdDes,
					1, 10,
					Integer.valueOf(cmdListItem.cmdDes),
					new NumberPickDialog.onNumberPickListener() {
						@Override
						public void onResult(int result) {
							inVoicePreference.setVivoPitch(result);
							Fusion.syncForceTTS("设置成功");
							refreshFragment();
						}
					}) {
				@Override
				protected void promptValue(String value) {
					speakSample(null, null, null, value, null, null);
				}
			};
			npdPitch.setOnDismissListener(dialog -> stopSpeakSample());
			npdPitch.show();
			break;

		case 4:
			enterSpeechEmotion();
			break;
		}
	}

	private void enterSpeechRole() {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<ListItem> listItems) {
				for (int i = 0; i < roles.length; i++) {
					String role = roles[i];
					String roleName = roleNames[i];
					// The row id is the index into roles, which onCmdItemClicked uses to find the
					// role to save.
					listItems.add(new CmdListItem(i, roleName) {
						@Override
						public boolean isClickable() {
							return false;
						}

						@Override
						@JSONField(serialize = false)
						protected String getSpeakString() {
							// Speaks a blank first, then builds the label: the name alone, or the
							// name with the position text from clv_serial_num_report (filled with
							// the 1-based position and the row count) and num_report_mode_auto,
							// placed before or after the name as the serial-prompt config says.
							Fusion.syncTTS(" ");
							final String baseName = roleName;
							boolean readSerial = SessionManager.getInstance().getConfigSerialPromptEnabled();
							boolean readSerialBefore = SessionManager.getInstance().getConfigPromptAtFirst();
							CommonListAdapter commonListAdapter = (CommonListAdapter) mActivity.mListView
									.getAdapter();
							int total = commonListAdapter.getCount();
							Resources resource = mActivity.getResources();
							String serial = String.format(
									resource.getString(R.string.clv_serial_num_report),
									mActivity.mListView.getSelectedPosition() + 1, total);
							// notToReportSerialNum overrides the global setting and drops the
							// position text.
							if (notToReportSerialNum()) {
								readSerial = false;
							}
							String modeStr = resource.getString(R.string.num_report_mode_auto);
							String name = baseName;
							if (readSerial) {
								name = readSerialBefore ? serial + modeStr + baseName
										: modeStr + baseName + serial;
							}
							// Plays the label in the browsed role's voice, with every other
							// parameter taken from the preference, then returns null.
							speakSample(role, null, null, null, null, name);
							return null;
						}
					});
				}
			}

			@Override
			public void onCmdItemClicked(CmdListItem cmdListItem) {
				// Saves the role found by the row's index and goes back to the settings screen.
				String role = roles[cmdListItem.cmdStrId];
				inVoicePreference.setVivoRole(role);
				Fusion.syncForceTTS("设置成功");
				mActivity.back();
			}

			@Override
			public String getPromptText() {
				return "发音角色选择界面";
			}
		});
	}

	private void enterSpeechEmotion() {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<ListItem> listItems) {
				for (int i = 0; i < emotions.length; i++) {
					String emotion = emotions[i];
					String emotionName = emotionNames[i];
					listItems.add(new CmdListItem(i, emotionName) {
						@Override
						public boolean isClickable() {
							return false;
						}

						@Override
						@JSONField(serialize = false)
						protected String getSpeakString() {
							// Same spoken-label logic as the role list, but this sample keeps the
							// saved role and swaps in this row's emotion.
							Fusion.syncTTS(" ");
							final String baseName = emotionName;
							boolean readSerial = SessionManager.getInstance().getConfigSerialPromptEnabled();
							boolean readSerialBefore = SessionManager.getInstance().getConfigPromptAtFirst();
							CommonListAdapter commonListAdapter = (CommonListAdapter) mActivity.mListView
									.getAdapter();
							int total = commonListAdapter.getCount();
							Resources resource = mActivity.getResources();
							String serial = String.format(
									resource.getString(R.string.clv_serial_num_report),
									mActivity.mListView.getSelectedPosition() + 1, total);
							if (notToReportSerialNum()) {
								readSerial = false;
							}
							String modeStr = resource.getString(R.string.num_report_mode_auto);
							String name = baseName;
							if (readSerial) {
								name = readSerialBefore ? serial + modeStr + baseName
										: modeStr + baseName + serial;
							}
							speakSample(null, null, null, null, emotion, name);
							return null;
						}
					});
				}
			}

			@Override
			public void onCmdItemClicked(CmdListItem cmdListItem) {
				String emotion = emotions[cmdListItem.cmdStrId];
				inVoicePreference.setVivoEmotion(emotion);
				Fusion.syncForceTTS("设置成功");
				mActivity.back();
			}

			@Override
			public String getPromptText() {
				return "情感风格选择界面";
			}
		});
	}

	/**
	 * Speaks a single space through speakIndependentBd in place of the sample.
	 */
	private void stopSpeakSample() {
		SessionManager.getInstance().speakIndependentBd("", " ", 2, null);
	}

	/**
	 * Sends one sample: empty or null role, speed, volume and pitch fall back to the preference,
	 * while emotion falls back only when null, so an empty emotion is sent unchanged. Example:
	 * speakSample(null, "12", null, null, null, null) with saved role yiyi, volume 5, pitch 5 and
	 * emotion happy sends the tags "[ryiyi][s12][v5][t5][fhappy]" and the text "12，这是一段语音测试！".
	 */
	private void speakSample(String strRole,
							 String strSpeed,
							 String strVolume,
							 String strPitch,
							 String strEmotion,
							 String speaker) {
		// Interrupts current speech with a blank before the sample starts.
		SessionManager.getInstance().speakNow(" ");
		// Starts as empty rather than null, so with no numeric argument the default phrase begins
		// with the bare comma.
		String value = "";
		final StringBuilder ret = new StringBuilder();
		if (TextUtils.isEmpty(strRole)) {
			strRole = inVoicePreference.getVivoRole();
		}
		if (TextUtils.isEmpty(strSpeed)) {
			strSpeed = inVoicePreference.getVivoSpeed() + "";
		} else {
			value = strSpeed;
		}
		if (TextUtils.isEmpty(strVolume)) {
			strVolume = inVoicePreference.getVivoVolume() + "";
		} else {
			value = strVolume;
		}
		if (TextUtils.isEmpty(strPitch)) {
			strPitch = inVoicePreference.getVivoPitch() + "";
		} else {
			value = strPitch;
		}
		if (strEmotion == null) {
			strEmotion = inVoicePreference.getVivoEmotion();
		}
		// The role and emotion lists pass their spoken label here, so the number prefix is used
		// only by the dialogs.
		if (TextUtils.isEmpty(speaker)) {
			speaker = value + "，这是一段语音测试！";
		}
		ret.append("[r")
				.append(strRole)
				.append("]")
				.append("[s")
				.append(strSpeed)
				.append("]")
				.append("[v")
				.append(strVolume)
				.append("]")
				.append("[t")
				.append(strPitch)
				.append("]")
				.append("[f")
				.append(strEmotion)
				.append("]");
		// Tags and phrase go as separate arguments, while the third-party screen puts its tags in
		// front of the text.
		SessionManager.getInstance().speakIndependentVv(ret.toString(), speaker, 2, null);
	}

	@Override
	public String getPromptText() {
		return "自然语音设置界面";
	}

}
