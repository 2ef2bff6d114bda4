/*
 * Opens a trimming "more operations" screen by choosing one of two fragments from its launch
 * extras. With the model flag it shows the mode-switch fragment. Otherwise it looks up an audio
 * lane by index on the shared HAEAudioManager timeline, and an asset in that lane when an asset
 * index is given. It then passes both to PlayUiMoreFragment together with the edit start and end
 * tag times.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.PlayEditModelChangeFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.PlayUiMoreFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

public class PlayUiMoreActivity extends BaseActivity {

  /**
   * assertPos is the asset index within the lane; the tag times are passed through to the fragment
   * unchanged.
   */
  public static void intentActivity(Activity activity, int lanePos, int assertPos,
                                    long editStartTagTime, long editEndTagTime) {
    activity.startActivity(new Intent(activity, PlayUiMoreActivity.class)
        .putExtra("lanePos", lanePos)
        .putExtra("assertPos", assertPos)
        .putExtra("editStartTagTime", editStartTagTime)
        .putExtra("editEndTagTime", editEndTagTime));
  }

  /**
   * 模式切换界面进入
   */
  public static void intentActivity(Activity activity, boolean model) {
    // Only the model flag is set, so onCreate takes the mode-switch branch and reads no lane
    // extras.
    activity.startActivity(new Intent(activity, PlayUiMoreActivity.class).putExtra("model", model));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mEnterString = "修剪更多操作界面";
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    boolean model = intent.getBooleanExtra("model", false);
    // The return stops the lane lookup below, which this mode does not need.
    if(model) {
      enter(new PlayEditModelChangeFragment(this));
      return;
    }
    int lanePos = intent.getIntExtra("lanePos", 0);
    // A missing asset index gives -1, which means no asset; a missing lane index falls back to
    // lane 0.
    int assertPos = intent.getIntExtra("assertPos", -1);
    long editStartTagTime = intent.getLongExtra("editStartTagTime", -1L);
    long editEndTagTime = intent.getLongExtra("editEndTagTime", -1L);
    HAEAudioLane lane = HAEAudioManager.getInstance().timeLine.getAudioLane(lanePos);
    // The lane's asset is cast to HAEAudioAsset; with index -1 the fragment gets a null asset.
    HAEAudioAsset asset = (assertPos == -1)? null:(HAEAudioAsset) lane.getAssetByIndex(assertPos);
    enter(new PlayUiMoreFragment(this, lane, asset, editStartTagTime, editEndTagTime));
  }
}
