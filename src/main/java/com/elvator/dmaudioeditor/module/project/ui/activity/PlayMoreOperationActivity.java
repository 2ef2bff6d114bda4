/*
 * Opens the further-operations screen. The launcher packs state, name, duration, type and a start
 * and end range into extras, and onCreate unpacks them into a PlayUiEditFragment that it shows
 * through enter.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.PlayUiEditFragment;

public class PlayMoreOperationActivity extends BaseActivity {
    public static void intentActivity(Activity from, String state, String name, int duration, int type, long durationStartTime, long durationEndTime) {
        from.startActivity(new Intent(from, PlayMoreOperationActivity.class).putExtra("state", state).putExtra("name", name).putExtra("duration", duration).putExtra("type", type).putExtra("duration_start", durationStartTime).putExtra("duration_end", durationEndTime));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mEnterString = "更多操作界面";
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String state = intent.getStringExtra("state");
        // Duration and type default to 0 when absent. The caller chooses the unit of duration; the
        // single player sends whole seconds.
        int duration = intent.getIntExtra("duration", 0);
        int type = intent.getIntExtra("type", 0);
        // The range values are longs and default to -1 when the extras are missing.
        long durationStartTime = intent.getLongExtra("duration_start", -1);
        long durationEndTime = intent.getLongExtra("duration_end", -1);
        PlayUiEditFragment fragment = new PlayUiEditFragment(this, null, state, name,duration, type, durationStartTime, durationEndTime);
        enter(fragment);
    }
}
