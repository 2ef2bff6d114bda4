/*
 * A spoken, list-based settings screen for one speech voice profile: role, speed, volume, pitch,
 * number reading, word reading, style and effect. The constructor picks one of three preference
 * key sets by mode, loads each stored value with a default and builds a list item for each
 * setting. Numeric settings open the selector activity and come back through onActivityResult.
 * Enum settings push an InVoiceEnumSelectFragment whose handler writes the choice. Every
 * successful change saves the preference, calls InVoiceHelper.reloadPrefix and refreshes the list
 * text.
 */
package com.elvator.support.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SelectorWidget;
import com.elvator.common.SessionManager;
import com.elvator.common.view.CommonListAdapter;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceSettingFragment extends CommonListFragment {
	
	
	/**
	 * The backing store for every setting; it is read for defaults and written on each confirmed
	 * change.
	 */
	private final InVoicePreference inVoicePreference;
	/**
	 * Eight keys, always in this order: role, speed, volume, pitch, number, word, style, effect.
	 * Every read and write indexes into this array.
	 */
	private String[] preKeys;
	/**
	 * 1 selects the Chinese keys, 2 the English keys and any other value the general keys. The
	 * role picker also checks for 2.
	 */
	private final int mode;
	
	
	
	public InVoiceSettingFragment(CommonListActivity activity,
			InVoicePreference inVoicePreference) {
		this(activity, inVoicePreference, 0);
	}
	
	public InVoiceSettingFragment(CommonListActivity activity, 
			InVoicePreference inVoicePreference, int mode) {
		super(activity);
		this.inVoicePreference = inVoicePreference;
		this.mode = mode;
		// The key set is chosen once here, so one fragment instance always edits one profile.
		if(mode == 1)
			preKeys = new String[]{inVoicePreference.PRE_CN_ROLE, inVoicePreference.PRE_CN_SEED, inVoicePreference.PRE_CN_VOLUME, inVoicePreference.PRE_CN_PITCH,
				inVoicePreference.PRE_CN_NUMBER, inVoicePreference.PRE_CN_WORD, inVoicePreference.PRE_CN_STYLE, inVoicePreference.PRE_CN_EFFECT};
		else if(mode == 2)
			preKeys = new String[]{inVoicePreference.PRE_EN_ROLE, inVoicePreference.PRE_EN_SEED, inVoicePreference.PRE_EN_VOLUME, inVoicePreference.PRE_EN_PITCH,
			inVoicePreference.PRE_EN_NUMBER, inVoicePreference.PRE_EN_WORD, inVoicePreference.PRE_EN_STYLE, inVoicePreference.PRE_EN_EFFECT};
		else
			preKeys = new String[]{inVoicePreference.PRE_ROLE, inVoicePreference.PRE_SEED, inVoicePreference.PRE_VOLUME, inVoicePreference.PRE_PITCH,
			inVoicePreference.PRE_NUMBER, inVoicePreference.PRE_WORD, inVoicePreference.PRE_STYLE, inVoicePreference.PRE_EFFECT};
	
		// Defaults used when nothing is stored: speed 4, volume 8, pitch 5. The same defaults are
		// repeated in onActivityResult and in the click handlers.
		this.speed = inVoicePreference.getInt(preKeys[1], 4);
		this.volume = inVoicePreference.getInt(preKeys[2], 8);
		this.pitch = inVoicePreference.getInt(preKeys[3], 5);
		
		// A stored id that matches no enum constant makes getById return null, so each enum
		// setting falls back to a fixed constant below.
		role = InVoiceRoler.getById(inVoicePreference.getInt(preKeys[0],
				3));
		if(role == null) {
			role = InVoiceRoler.XIAOYAN;
		}
		
		number = InVoiceNumber.getById(inVoicePreference.getInt(
				preKeys[4], 0));
		if(number == null) {
			number = InVoiceNumber.AUTO;
		}
		
		word = InVoiceWord.getById(inVoicePreference.getInt(
				preKeys[5], 0));
		if(word == null) {
			word = InVoiceWord.AUTO;
		}
		
		style = InVoiceStyle.getById(inVoicePreference.getInt(
				preKeys[6], 1));
		if(style == null) {
			style = InVoiceStyle.AUTO;
		}
		
		effect = InVoiceEffect.getById(inVoicePreference.getInt(
				preKeys[7], 0));
		if(effect == null) {
			effect = InVoiceEffect.AUTO;
		}
		
		// The event listeners passed here are instance field initializers. Java runs them after
		// super(activity) and before this body, so they are already non-null.
		this.roleItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_role), role.getName(),
				roleEvent);
		
		this.numbericItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_numberic),
				number.getName(), numbericEvent);
		
		this.wordItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_word), word.getName(), wordEvent);
		
		this.styleItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_style), style.getName(), styleEvent);
		
		this.effectItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_effect), effect.getName(), effectEvent);
		
		this.speedItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_speed), String.valueOf(speed),
				speedEvent);
		this.volumeItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_volume), String.valueOf(volume),
				volumeEvent);
		this.pitchItem = new CommandListItem(
				mActivity.getString(R.string.list_item_voice_pitch), String.valueOf(pitch),
				pitchEvent);
	}

	private int speed ;
	private int volume;
	private int pitch;

	private InVoiceRoler role;
	private InVoiceNumber number;
	private InVoiceWord word;
	private InVoiceStyle style;
	private InVoiceEffect effect;
	
	private final CmdListItem roleItem;
	private final CmdListItem numbericItem;
	private final CmdListItem wordItem;
	private final CmdListItem styleItem;
	private final CmdListItem effectItem;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int GET_VOICE_VOLUME_VALUE_RESULT = 4;
	public static final int GET_VOICE_SPEED_VALUE_RESULT = 5;
	public static final int GET_VOICE_PITCH_VALUE_RESULT = 6;
	private final CmdListItem speedItem;
	private final CmdListItem volumeItem;
	private final CmdListItem pitchItem;
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch saves the chosen value and reloads the prefix on RESULT_OK. Any other result
		// code only speaks "cancel setting" and leaves the stored value and list text unchanged.
		switch (requestCode) {
		case GET_VOICE_SPEED_VALUE_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// If the selector did not send "SelectResult1", the current stored value is
				// written back unchanged.
				int value = data.getIntExtra("SelectResult1", inVoicePreference.getInt(preKeys[1], 4));
				inVoicePreference.putInt(preKeys[1], value);
				// 重新生成提示音前缀。
				InVoiceHelper.reloadPrefix(inVoicePreference);
				SessionManager.getInstance().speakNow("语速设置成功");
			    // The displayed text is read back from the preference, not from the local value.
			    speedItem.cmdDes = String.valueOf(inVoicePreference.getInt(preKeys[1], 4)); 
			    refreshModel();
			}
			else
				SessionManager.getInstance().speakNowToEnd("取消设置");
			break;
		case GET_VOICE_VOLUME_VALUE_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				int value = data.getIntExtra("SelectResult1", inVoicePreference.getInt(preKeys[2], 8));
				inVoicePreference.putInt(preKeys[2], value);
				// 重新生成提示音前缀。
				InVoiceHelper.reloadPrefix(inVoicePreference);
				SessionManager.getInstance().speakNow("音量设置成功");
				volumeItem.cmdDes = String.valueOf(inVoicePreference.getInt(preKeys[2], 8));
				refreshModel();
			}
			else
				SessionManager.getInstance().speakNowToEnd("取消设置");
			break;
		case GET_VOICE_PITCH_VALUE_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				int value = data.getIntExtra("SelectResult1", inVoicePreference.getInt(preKeys[3], 5));
				inVoicePreference.putInt(preKeys[3], value);
				// 重新生成提示音前缀。
				InVoiceHelper.reloadPrefix(inVoicePreference);
				SessionManager.getInstance().speakNow("音调设置成功");
				pitchItem.cmdDes = String.valueOf(inVoicePreference.getInt(preKeys[3], 5));
				refreshModel();
			}
			else
				SessionManager.getInstance().speakNowToEnd("取消设置");
			break;
		}
	}
	
	
	/**
	 * The speed selector offers 0 to 10, starting from the stored speed. Volume and pitch start at
	 * 1, so 0 is only reachable for speed.
	 */
	CommandListItem.OnClickedEvent speedEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(CommandListItem item) {
			Intent intent = new Intent(mActivity,
					SelectorWidget.class);
			intent.putExtra("Selectors", 1);
			intent.putExtra("StartValue1", 0);
			intent.putExtra("SpecialForVoiceSpeed", true);
			intent.putExtra("EndValue1", 10);
			intent.putExtra("CurrentValue1", inVoicePreference.getInt(preKeys[1], 4));
			intent.putExtra("CounterPrompt1", ",请设置发音速度 ");
			intent.putExtra("NextValueWithLimit", true);
			mActivity.startActivityForResult(intent, GET_VOICE_SPEED_VALUE_RESULT);
		}
	};
	
	CommandListItem.OnClickedEvent volumeEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(CommandListItem item) {
			Intent intent = new Intent(mActivity, SelectorWidget.class);
			intent.putExtra("Selectors", 1);
			intent.putExtra("StartValue1", 1);
			intent.putExtra("EndValue1",
					10);
			intent.putExtra("CurrentValue1", inVoicePreference.getInt(preKeys[2], 8));
			intent.putExtra("CounterPrompt1", ",请设置发音音量 ");
			intent.putExtra("SpecialForVoiceVolume", true);
			intent.putExtra("NextValueWithLimit", true);
			mActivity.startActivityForResult(intent, GET_VOICE_VOLUME_VALUE_RESULT);
		}
	};

	
	CommandListItem.OnClickedEvent pitchEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(CommandListItem item) {
			Intent intent = new Intent(mActivity,
					SelectorWidget.class);
			intent.putExtra("Selectors", 1);
			intent.putExtra("StartValue1", 1);
			intent.putExtra("EndValue1", 10);
			intent.putExtra("CurrentValue1", inVoicePreference.getInt(preKeys[3], 5));
			intent.putExtra("CounterPrompt1", ",请设置发音音调 ");
			intent.putExtra("SpecialForVoicePitch", true);
			intent.putExtra("NextValueWithLimit", true);
			mActivity.startActivityForResult(intent, GET_VOICE_PITCH_VALUE_RESULT);
		}
	};
	
	CommandListItem.OnClickedEvent roleEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(final CommandListItem item) {
			// Roles are split by position in InVoiceRoler.values(). English mode fills its 8 slots
			// from position 18 onward (position 18 goes to slot 0). Other modes take the first 18
			// roles.
			boolean isEn = mode == 2;
			InVoiceRoler[] rolers = InVoiceRoler.values();
			InVoiceRoler[] vs = new InVoiceRoler[isEn ? 8 : 18];
			// The HD support flag is checked once per click and written into every role constant.
			// Later checks then read it from role.isSupport().
			boolean isSupport = InVoiceRoler.isRoleHDSupport(mActivity);
			for(int i = 0; i < rolers.length; ++ i) {
				InVoiceRoler roler = rolers[i];
				roler.setSupport(isSupport);
				if(isEn == false) {
					if(i < vs.length) {
						vs[i] = roler;
					}
				} else {
					if(i >= 18) {
						vs[i - 18] = roler;
					}
				}
			}
			// The selection fragment gets the filtered roles and a handler that runs when a role
			// item is clicked.
			mActivity.enter(new InVoiceEnumSelectFragment(mActivity, vs, 
					mActivity.getString(R.string.list_item_voice_role_prompt),new RefreshRequestHandler() {
						
						@Override
						public void onRefreshRequest(Object result) {
							if(result instanceof IVoiceSetting) {
								int roleId = ((IVoiceSetting) result).getId();
								role = InVoiceRoler.getById(roleId);
								if (role != null) {
									// An HD role picked on a device without support only triggers
									// a spoken install prompt, and nothing is saved.
									if(InVoiceRoler.isRoleHD(role.getId()) && role.isSupport() == false) {
										Fusion.syncTTS("请安装最新版示例安卓后再试!");
									} else {
										inVoicePreference.putInt(preKeys[0], role.getId());
										InVoiceHelper.reloadPrefix(inVoicePreference);
										item.cmdDes = role.getName();
										refreshModel();
									}
									
								}
							}
							
						}
					}) {
				// Overrides the default item list so each role can speak with its own voice, keyed
				// by the role id.
				@Override
				public void fillListView(List<ListItem> items) {
					// Inside the loop, vs names the single role, shadowing the outer array.
					for(final InVoiceRoler vs : vs) 
						items.add(new CommandListItem(vs.getName(), (item1) -> {
								// Clicking passes the role to the handler and then leaves the
								// selection screen; with no handler the click does nothing.
								if(handler != null){
									handler.onRefreshRequest(vs);
									mActivity.back();
								}
							}) {
							@Override
							@JSONField(serialize = false)
							protected String getSpeakString() {
								// An unsupported HD role is announced by name plus the install
								// message, as plain text for the caller.
								if(InVoiceRoler
										.isRoleHD(vs.getId())  && isSupport == false) {
									return vs.getName() + ",请安装最新版示例安卓后再试!";
								}
										// A supported role speaks itself here, with the optional
										// serial announcement added, and returns null instead of
										// text.
										Fusion.syncTTS(" ");
										boolean serialPromptEnabled = SessionManager.getInstance().getConfigSerialPromptEnabled();
										boolean promptAtFirst = SessionManager.getInstance().getConfigPromptAtFirst();
										int totalNumber = ((CommonListAdapter) mActivity.mListView.getAdapter()).getCount();
										Resources resources = mActivity.getResources();
										// The serial text uses a 1-based position. For example,
										// selected position 2 in an 18-item list reports 3 and 18.
										String serialText = String.format(resources.getString(com.elvator.common.R.string.clv_serial_num_report), mActivity.mListView.getSelectedPosition()+1, totalNumber);
										boolean reportSerialNumber = notToReportSerialNum() ? false : serialPromptEnabled;
										String promptStringAuto = resources.getString(com.elvator.common.R.string.num_report_mode_auto);
										String content = vs.getName();
										// If serial reporting is on, the serial text goes before
										// or after the auto-mode text and name, depending on the
										// prompt-at-first setting.
										if(reportSerialNumber) {
											if(promptAtFirst) {
												content = serialText + promptStringAuto + content;
											}else
												content = promptStringAuto + content + serialText;
										}
										// The "[m" plus role id tag makes the sample play in that
										// role's voice.
										SessionManager.getInstance().speakSingleVoice("["+ "m" + vs.getId() + "]" + content, 2, null);
										return null;
									}
								});
					}
					
				});
		}
	};
	
	CommandListItem.OnClickedEvent numbericEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(final CommandListItem item) {
			mActivity.enter(new InVoiceEnumSelectFragment(mActivity,
					InVoiceNumber.values(), mActivity.getString(R.string.list_item_voice_numberic_prompt), 
					new RefreshRequestHandler() {
						
						@Override
						public void onRefreshRequest(Object result) {
							if (result instanceof IVoiceSetting) {
								int modeId = ((IVoiceSetting) result).getId();
								// An id with no matching constant leaves number null and changes
								// nothing. The same pattern applies to word, style and effect
								// below.
								number = InVoiceNumber.getById(modeId);
								if (number != null) {
									inVoicePreference.putInt(preKeys[4], number.getId());
									InVoiceHelper.reloadPrefix(inVoicePreference);
									item.cmdDes = number.getName();
									refreshModel();
								}
							}
						}
					}));
		}
	};
	
	CommandListItem.OnClickedEvent wordEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(final CommandListItem item) {
			mActivity.enter(new InVoiceEnumSelectFragment(mActivity,
					InVoiceWord.values(), mActivity.getString(R.string.list_item_voice_word_prompt), 
					new RefreshRequestHandler() {
						
						@Override
						public void onRefreshRequest(Object result) {
							if (result instanceof IVoiceSetting) {
								int modeId = ((IVoiceSetting) result).getId();
								word = InVoiceWord.getById(modeId);
								if (word != null) {
									inVoicePreference.putInt(preKeys[5], word.getId());
									InVoiceHelper.reloadPrefix(inVoicePreference);
									item.cmdDes = word.getName();
									refreshModel();
								}
							}
						}
					}));
		}
	};
	
	CommandListItem.OnClickedEvent styleEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(final CommandListItem item) {
			mActivity.enter(new InVoiceEnumSelectFragment(mActivity,
					InVoiceStyle.values(), mActivity.getString(R.string.list_item_voice_style_prompt),
					new RefreshRequestHandler() {
						
						@Override
						public void onRefreshRequest(Object result) {
							if (result instanceof IVoiceSetting) {
								int modeId = ((IVoiceSetting) result).getId();
								style = InVoiceStyle.getById(modeId);
								if (style != null) {
									inVoicePreference.putInt(preKeys[6], style.getId());
									InVoiceHelper.reloadPrefix(inVoicePreference);
									item.cmdDes = style.getName();
									refreshModel();
								}
							}
						}
					}));
		}
	};
	
	CommandListItem.OnClickedEvent effectEvent = new CommandListItem.OnClickedEvent() {
		
		@Override
		public void onClicked(final CommandListItem item) {
			mActivity.enter(new InVoiceEnumSelectFragment(mActivity,
					InVoiceEffect.values(), mActivity.getString(R.string.list_item_voice_effect_prompt),
					new RefreshRequestHandler() {
						
						@Override
						public void onRefreshRequest(Object result) {
							if (result instanceof IVoiceSetting) {
								int modeId = ((IVoiceSetting) result).getId();
								effect = InVoiceEffect.getById(modeId);
								if (effect != null) {
									inVoicePreference.putInt(preKeys[7], effect.getId());
									InVoiceHelper.reloadPrefix(inVoicePreference);
									item.cmdDes = effect.getName();
									refreshModel();
								}
							}
						}
					}));
		}
	};
	
	
	@Override
	public void fillListView(List<ListItem> items) {
		// The display order differs from the preKeys order: speed, volume and pitch come right
		// after role, before the enum settings.
		items.add(roleItem);
		items.add(speedItem);
		items.add(volumeItem);
		items.add(pitchItem);
		items.add(numbericItem);
		items.add(wordItem);
		items.add(styleItem);
		items.add(effectItem);
	}

	@Override
	public String getPromptText() {
		// The screen title spoken on entry, meaning "independent voice settings".
		return "独立语音设置";
	}

}
