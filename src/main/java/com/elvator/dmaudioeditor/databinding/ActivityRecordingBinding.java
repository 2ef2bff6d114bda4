/*
 * Inflates the activity_recording layout and looks up its duration text and recording view by id
 * once, so callers use them as fields instead of calling findViewById. The constructor is private,
 * so inflate is the only way to get an instance.
 */
package com.elvator.dmaudioeditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvator.dmaudioeditor.R;

/**
 * 布局 activity_recording 的视图绑定（与 ViewBinding 生成的类同形）
 */
public final class ActivityRecordingBinding {
    private final LinearLayout rootView;
    public final TextView textDuration;
    public final View viewRecording;

    private ActivityRecordingBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.textDuration = rootView.findViewById(R.id.text_duration);
        this.viewRecording = rootView.findViewById(R.id.view_recording);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityRecordingBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller sets getRoot() as its content or
        // adds it to a container itself.
        return new ActivityRecordingBinding((LinearLayout) inflater.inflate(R.layout.activity_recording, null, false));
    }
}
