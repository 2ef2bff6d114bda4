/*
 * Hosts the screen of actions for a finished recording and passes its launch extras straight to
 * RecordMoreFragment. The caller supplies the recorded file, its duration, the echo flag, a
 * background file and whether the recording was made against a lane. When an extra is missing,
 * onCreate uses defaults instead: duration 0, echo on, lane index -1 and recordWithLane off.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordMoreFragment;

public class RecordMoreActivity extends BaseActivity {

  /**
   * Every argument travels as an extra under its own name and is read back unchanged in onCreate.
   */
  public static void intentActivity(Activity activity, String filePath, long duration, boolean echo,
                                    String bgFilePath, int recordWithLaneIndex, boolean recordWithLane) {
    activity.startActivity(new Intent(activity, RecordMoreActivity.class)
        .putExtra("filePath", filePath)
        .putExtra("duration", duration)
        .putExtra("echo", echo)
        .putExtra("bgFilePath", bgFilePath)
        .putExtra("recordWithLaneIndex", recordWithLaneIndex)
        .putExtra("recordWithLane", recordWithLane));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mEnterString = "录音文件操作界面";
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // The argument order must match the RecordMoreFragment constructor; the two paths are null
    // when missing.
    enter(new RecordMoreFragment(this,
        intent.getStringExtra("filePath"),
        intent.getLongExtra("duration", 0L),
        intent.getBooleanExtra("echo", true),
        intent.getStringExtra("bgFilePath"),
        intent.getIntExtra("recordWithLaneIndex", -1),
        intent.getBooleanExtra("recordWithLane", false)));
  }
}
