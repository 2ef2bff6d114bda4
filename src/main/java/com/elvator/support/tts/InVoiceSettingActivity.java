/*
 * Opens the list screen and, once the base class has finished onCreate, enters the engine settings
 * fragment at once.
 */
package com.elvator.support.tts;

import android.os.Bundle;

import com.elvator.support.ui.CommonListActivity;

/**
 * 独立语音设置界面：进入语音引擎列表。
 */
public class InVoiceSettingActivity extends CommonListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enter(new InVoiceEngineSettingsFragment(this));
	}
}
