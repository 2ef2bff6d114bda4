/*
 * Activity whose creation opens the AI music main fragment.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.AIMusicMainFragment;

/**
 * AI音乐模块Activity
 */
public class AIMusicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation with saved state.
        enter(new AIMusicMainFragment(this));
    }
}
