/*
 * Activity hosting the "my works" screens: it sets its entry text before calling super.onCreate,
 * then enters the work-type list fragment.
 */
package com.elvator.dmaudioeditor.module.manager;

import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.manager.fragment.ProjectManagerTypeFragment;

/**
 * 我的作品首页
 *
 */

public class ProjectManagerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mEnterString = "我的作品";
		super.onCreate(savedInstanceState);
		enter(new ProjectManagerTypeFragment(this));
	}

}
