/*
 * Drives the preview screen, which plays the shared project through the HAEAudioManager singleton.
 * When it is launched with a non-zero selectPos, it also lets the user pick a time point, posts it
 * on the RxBus and closes. initData reads an optional playback range and selectPos from the
 * intent, and play-state events refresh the status text and progress. Leaving the screen pauses
 * the player and restores the manager's preview state. No asset is ever reported, and the lane
 * reported is the first one holding assets.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elvator.common.SessionManager;
import com.elvator.common2.KeyEventObserver;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.List;

/**
 * 音频试听
 */
public class HAEPlayUiActivity extends BasePlayUiActivity implements KeyEventObserver.OnKeyEventPressedListener {

    private HAETimeLine timeLine;
    private int selectPos = 0;

    /**
     * Launches with no extras, so the range stays -1/-1 and selectPos stays 0, which turns off
     * time selection.
     */
    public static void intentActivity(Activity activity) {
        if (HAEAudioManager.getInstance().checkEmpty()) {
            Fusion.syncForceTTS("音频编辑器为空");
            return;
        }
        Intent intent = new Intent(activity, HAEPlayUiActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Like the overload above, it speaks a notice and returns without opening when the project is
     * empty.
     */
    public static void intentActivity(Activity activity, long startTime, long endTime, int selectPos) {
        if (HAEAudioManager.getInstance().checkEmpty()) {
            Fusion.syncForceTTS("音频编辑器为空");
            return;
        }
        Intent intent = new Intent(activity, HAEPlayUiActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("selectPos", selectPos);
        activity.startActivity(intent);
    }

    @Override
    protected void initData() {
        TextView songNameTv = findViewById(R.id.songName);
        songNameTv.setText(HAEAudioManager.getInstance().getProjectName());
        timeLine = HAEAudioManager.getInstance().getTimeLine();
        mEnterString = "音频试听界面，" + getString(R.string.play_help_str_lane_asset_no_volume).replace("\n", ",");
        helpView.setText(getString(R.string.play_help_str_lane_asset_no_volume));

        Intent intent = getIntent();
        duration_start_time = intent.getLongExtra("startTime", -1L);
        duration_end_time = intent.getLongExtra("endTime", -1L);
        // 0 is both the default and the value that makes onRightClick do nothing.
        selectPos = intent.getIntExtra("selectPos", 0);
    }

    @Override
    protected void initUIConfig() {
        super.initUIConfig();
        addObservable(ProjectPlayStateEvent.class);
    }

    @Override
    public void rxBusEvent(Object t) {
        super.rxBusEvent(t);
        if (t instanceof ProjectPlayStateEvent) {
            ProjectPlayStateEvent event = (ProjectPlayStateEvent) t;
            PlayState state = event.getState();
            if (state != null) {
                playParamsTv.setText(state.getDescription());
            }
            long changeTime = event.getTime();
            // Only a non-negative event time redraws progress, using the timeline's duration and
            // current time.
            if (changeTime >= 0) {
                notifyInfoChange((int) timeLine.getDuration(), (int) timeLine.getCurrentTime());
            }
        }
    }

    protected void pushMenu() {
        PlayMoreOperationActivity.intentActivity(this, HAEAudioManager.getInstance().getPlayStateDesc(), HAEAudioManager.getInstance().getProjectName(),
                (int) (timeLine.getDuration() / 1000), 0, duration_start_time, duration_end_time);
    }

    @Override
    protected void handleTapGesture(boolean init) {
        SessionManager.getInstance().clearRemainSpeakItems();
        Fusion.syncForceTTS("[p100]");
        // A player that is not playing and has a tag set restarts from the tag, running to the
        // range end or to the seekbar maximum. Otherwise the play state toggles within the range.
        if (HAEAudioManager.getInstance().getPlayState() != null && HAEAudioManager.getInstance().getPlayState() != PlayState.PLAYING) {
            if (currentTagTime >= 0) {
                if (duration_start_time >= 0 && duration_end_time >= 0) {
                    HAEAudioManager.getInstance().playWithStartAndEnd(currentTagTime, duration_end_time);
                } else {
                    HAEAudioManager.getInstance().playWithStartAndEnd(currentTagTime, seekbar.getMax());
                }
                recoveryTime();
                return;
            }
        }
        HAEAudioManager.getInstance().switchPlayWithDuration(duration_start_time, duration_end_time, init);
    }

    @Override
    protected HAEAudioLane getCurrentAudioLane() {
        // Skips null lanes and lanes with a null or empty asset list, and returns the first one
        // left. Returns null when no lane holds assets.
        List<HAEAudioLane> allAudioLane = timeLine.getAllAudioLane();
        if (allAudioLane != null && !allAudioLane.isEmpty()) {
            for (HAEAudioLane tempLane : allAudioLane) {
                if (tempLane == null || tempLane.getAssets() == null || tempLane.getAssets().isEmpty()) {
                    continue;
                }
                return tempLane;
            }
        }
        return null;
    }

    @Override
    protected void onDoubleFlingRight() {
        // Passes 2 as the second argument, where the trimming screen passes 3.
        changePlayModel(1, 2);
    }

    @Override
    protected void onDoubleFlingLeft() {
        changePlayModel(-1, 2);
    }

    @Override
    protected void refreshPlayResource() {
        pauseNoSpeaker();
        if (timeLine != null) {
            notifyInfoChange((int) timeLine.getDuration(), (int) timeLine.getCurrentTime());
        }
    }

    @Override
    protected void onRightClick() {
        // selectPos为0时不允许选择时间点
        if (selectPos != 0) {
            long destPlayTime;
            // 优先取当前的点击点，如果点击点无效，就取进度条位置
            if (currentTagTime >= 0) {
                destPlayTime = currentTagTime;
            } else {
                destPlayTime = seekbar.getProgress();
            }
            // Position 0 is refused only when selectPos is 1. Example: with no tag set and the
            // seekbar at 0, selectPos 1 speaks a notice while selectPos 2 still sends 0.
            if (destPlayTime == 0 && selectPos == 1) {
                Fusion.syncForceTTS("不可从当前位置修剪");
                return;
            }
            saveEditOps(destPlayTime);
        }
    }

    /**
     * 发送选中的时间点并关闭界面
     *
     * @param destPlayTime 当前选择的时间点
     */
    private void saveEditOps(long destPlayTime) {
        // The event carries a fixed 1, the chosen time and the timeline start time. finish
        // follows, so one selection closes the screen.
        RxBus.getInstance().post(PosSelectEvent.class, new PosSelectEvent(1, destPlayTime, timeLine.getStartTime()));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses without a spoken notice before the preview state is restored below.
        pauseNoSpeaker();
        // 恢复预览状态
        HAEAudioManager.getInstance().recoveryPreviewState();
    }

    @Override
    protected int[] getButtonTextIds() {
        // Nine labels, with play at index 4 to match getPlayButtonPosition.
        return new int[]{R.string.btn_fine_tune_left, R.string.btn_to_start, R.string.btn_fine_tune_right, R.string.btn_material_left, R.string.play, R.string.btn_material_right,
                R.string.btn_rewind, R.string.btn_to_end, R.string.btn_fast_forward};
    }

    @Override
    protected int getPlayButtonPosition() {
        return 4;
    }

    /****************************抽象方法父类实现******************************/
    @Override
    protected void seekTo(int startTime, boolean needPlay) {
        // These primitives forward to the HAEAudioManager singleton, the same player the trimming
        // screen drives.
        HAEAudioManager.getInstance().seekTo(startTime, needPlay);
    }

    @Override
    protected void pause() {
        HAEAudioManager.getInstance().pause();
    }

    @Override
    protected void resumePlay() {
        HAEAudioManager.getInstance().resumePlay();
    }

    @Override
    protected void pauseNoSpeaker() {
        HAEAudioManager.getInstance().pauseNoSpeaker();
    }

    @Override
    protected void lockPlayPos(long pos) {
        HAEAudioManager.getInstance().lockPlayPos(pos);
    }

    @Override
    protected boolean isPlaying() {
        // A null play state counts as not playing.
        return HAEAudioManager.getInstance().getPlayState() == PlayState.PLAYING;
    }

    @Override
    protected void handleMusicVolumeUp() {

    }

    @Override
    protected void handleMusicVolumeDown() {

    }

    @Override
    protected HAEAudioAsset getCurrentAudioAsset() {
        // Always null, because the preview works on the whole timeline and not on one asset.
        return null;
    }
}
