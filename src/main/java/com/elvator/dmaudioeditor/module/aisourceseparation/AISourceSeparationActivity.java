/*
 * Hosts the AI source-separation screens: on creation it opens the main menu fragment and passes
 * itself as that fragment's list activity.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation;

import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.AISourceSeparationMainFragment;

/**
 * AI源分离宿主Activity
 */
public class AISourceSeparationActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    enter(new AISourceSeparationMainFragment(this));
  }

}
