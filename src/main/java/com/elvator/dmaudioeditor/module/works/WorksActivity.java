/*
 * Sets mEnterString before calling super.onCreate, then shows WorksMainFragment as the activity's
 * first screen.
 */
package com.elvator.dmaudioeditor.module.works;

import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.works.fragment.WorksMainFragment;

public class WorksActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mEnterString = "历史编辑界面";
        super.onCreate(savedInstanceState);
        enter(new WorksMainFragment(this));
    }
}
