/*
 * Hosts the tool module by entering a ModuleToolMainFragment bound to this activity as soon as it
 * is created.
 */
package com.elvator.dmaudioeditor.module.tool;

import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.ModuleToolMainFragment;

public class ModuleToolActivity extends BaseActivity {

    public static final int REQUEST_CODE_SELECT_FILE = 0x1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enter(new ModuleToolMainFragment(this));
    }
}
