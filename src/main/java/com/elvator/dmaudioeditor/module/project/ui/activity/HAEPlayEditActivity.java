/*
 * Drives the trimming screen for one lane, and optionally one asset, of the shared audio project,
 * finding both by index into the HAEAudioManager timeline. The launch helper puts the lane and
 * asset indices and a playback range into the intent. initData reads them back and resolves the
 * lane and asset, and refreshPlayResource does that again after edits. Bus events update the
 * status text, the progress and the start and end tags that the vertical double flings jump to.
 * Every playback primitive goes to the HAEAudioManager singleton, so this screen shares player
 * state with any other screen that uses it.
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
import com.elvator.dmaudioeditor.rx.events.PlayEditMoreEvent;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

/**
 * 音轨编辑
 */
public class HAEPlayEditActivity extends BasePlayUiActivity implements KeyEventObserver.OnKeyEventPressedListener {

    private HAETimeLine timeLine;
    private HAEAudioLane currentAudioLane;
    private HAEAudioAsset currentAudioAsset;
    private int lanePos = -1;
    private int assertPos = -1;
    private long editStartTagTime = -1L;
    private long editEndTagTime = -1L;

    /**
     * Speaks a notice and returns without opening when the project is empty. Pass -1 for an index
     * or time to mean unset, because initData reads every extra with -1 as its default.
     */
    public static void intentActivity(Activity activity, int lanePos, int assertPos, long startTime, long endTime) {
        if (HAEAudioManager.getInstance().checkEmpty()) {
            Fusion.syncForceTTS("音频编辑器为空");
            return;
        }
        Intent intent = new Intent(activity, HAEPlayEditActivity.class);
        intent.putExtra("lanePos", lanePos);
        intent.putExtra("assertPos", assertPos);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        activity.startActivity(intent);
    }

    @Override
    protected void initData() {
        TextView songNameTv = findViewById(R.id.songName);
        songNameTv.setText(HAEAudioManager.getInstance().getProjectName());
        timeLine = HAEAudioManager.getInstance().getTimeLine();
        mEnterString = "音频修剪界面，" + getString(R.string.play_help_str_lane_asset_edit).replace("\n", ",");
        helpView.setText(getString(R.string.play_help_str_lane_asset_edit));

        Intent intent = getIntent();
        // Both range bounds stay -1 unless the caller supplied them, and tap playback only uses
        // the range end when both bounds are non-negative.
        duration_start_time = intent.getLongExtra("startTime", -1L);
        duration_end_time = intent.getLongExtra("endTime", -1L);

        lanePos = intent.getIntExtra("lanePos", -1);
        assertPos = intent.getIntExtra("assertPos", -1);
        // Must run after timeLine is assigned above, or both references are cleared.
        updateCurrentLaneAndAsset();
    }

    // 根据index同步轨道和素材引用
    private void updateCurrentLaneAndAsset() {
        // Each failed step clears what depends on it. A missing timeline or a negative lane index
        // clears both references. A missing lane or a negative asset index clears the asset, and
        // an asset that is not an HAEAudioAsset also leaves it null.
        if (timeLine == null || lanePos < 0) {
            currentAudioLane = null;
            currentAudioAsset = null;
            return;
        }
        currentAudioLane = timeLine.getAudioLane(lanePos);
        if (currentAudioLane == null) {
            currentAudioAsset = null;
            return;
        }
        if (assertPos < 0) {
            currentAudioAsset = null;
            return;
        }
        HAEAsset newAsset = currentAudioLane.getAssetByIndex(assertPos);
        if (newAsset instanceof HAEAudioAsset) {
            currentAudioAsset = (HAEAudioAsset) newAsset;
        } else {
            currentAudioAsset = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initUIConfig() {
        super.initUIConfig();
        addObservable(ProjectPlayStateEvent.class);
        addObservable(PlayEditMoreEvent.class);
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
            // A negative time means no position change, so progress is redrawn only for times of
            // zero or more. The redraw uses the timeline's own duration and current time, not the
            // event time.
            long changeTime = event.getTime();
            if (changeTime >= 0) {
                notifyInfoChange((int) timeLine.getDuration(), (int) timeLine.getCurrentTime());
            }
        } else if (t instanceof PlayEditMoreEvent) {
            PlayEditMoreEvent event = (PlayEditMoreEvent) t;
            // These tags feed the double-fling jumps and are passed on by onRightClick, and -1
            // means the tag is unset.
            editStartTagTime = event.getEditStartTagTime();
            editEndTagTime = event.getEditEndTagTime();
        }
    }

    protected void pushMenu() {
        // The timeline duration is divided by 1000 before it is passed on, while the range bounds
        // are passed unchanged.
        PlayMoreOperationActivity.intentActivity(this, HAEAudioManager.getInstance().getPlayStateDesc(), HAEAudioManager.getInstance().getProjectName(),
                (int) (timeLine.getDuration() / 1000), 0, duration_start_time, duration_end_time);
    }

    @Override
    protected void handleTapGesture(boolean init) {
        SessionManager.getInstance().clearRemainSpeakItems();
        Fusion.syncForceTTS("[p100]");
        // When the player is not playing and a tag time is set, playback restarts from the tag. It
        // runs to the range end, or to the seekbar maximum when the range is incomplete. Example:
        // tag 4000 with range -1/-1 plays from 4000 to the seekbar maximum. A null play state, an
        // unset tag or a playing player falls through to the toggle below.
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
    protected void onDoubleFlingUp() {
        // Both tags must be set even though only the start tag is used here. The seek passes false
        // so the player stays paused at the tag, and the seekbar is moved by hand to match.
        if (editStartTagTime >= 0 && editEndTagTime >= 0) {
            // 先停掉当前的再说
            pauseNoSpeaker();
            seekTo((int) editStartTagTime, false);
            seekbar.setProgress((int) editStartTagTime);
            Fusion.syncForceTTS("已跳转到起始点，" + TimeUtil.formatDurationWithMs(editStartTagTime));
        } else {
            Fusion.syncForceTTS("请先设置起始点和结束点");
        }
    }

    @Override
    protected void onDoubleFlingDown() {
        // Same as the upward fling, but it jumps to the end tag instead.
        if (editStartTagTime >= 0 && editEndTagTime >= 0) {
            // 先停掉当前的再说
            pauseNoSpeaker();
            seekTo((int) editEndTagTime, false);
            seekbar.setProgress((int) editEndTagTime);
            Fusion.syncForceTTS("已跳转到结束点，" + TimeUtil.formatDurationWithMs(editEndTagTime));
        } else {
            Fusion.syncForceTTS("请先设置起始点和结束点");
        }
    }

    @Override
    protected void onDoubleFlingLeft() {
        // Steps the play model by -1, and the second argument is 3 here where the preview screen
        // passes 2.
        changePlayModel(-1, 3);
    }

    @Override
    protected void onDoubleFlingRight() {
        changePlayModel(1, 3);
    }

    @Override
    protected void handleMusicVolumeUp() {
    }

    @Override
    protected void handleMusicVolumeDown() {
    }

    @Override
    protected int[] getButtonTextIds() {
        // With a lane resolved there are 10 labels and no trim buttons. Without one there are 12,
        // which adds trim-to-start and trim-to-end. In both layouts index 4 is the play label,
        // matching getPlayButtonPosition.
        if (getCurrentAudioLane() != null) {
            return new int[]{R.string.btn_fine_tune_left, R.string.btn_to_start, R.string.btn_fine_tune_right, R.string.btn_material_left, R.string.play, R.string.btn_material_right,
                    R.string.btn_rewind, R.string.btn_to_end, R.string.btn_fast_forward, R.string.split};
        }
        return new int[]{R.string.btn_fine_tune_left, R.string.btn_to_start, R.string.btn_fine_tune_right, R.string.btn_material_left, R.string.play, R.string.btn_material_right,
                R.string.btn_rewind, R.string.btn_to_end, R.string.btn_fast_forward, R.string.btn_trim_to_start, R.string.split, R.string.btn_trim_to_end};
    }

    @Override
    protected int getPlayButtonPosition() {
        return 4;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses without a spoken notice, so leaving the screen stops the shared player.
        pauseNoSpeaker();
    }

    @Override
    protected HAEAudioLane getCurrentAudioLane() {
        // Looks the lane up again on every call instead of returning the stored field, so the
        // result reflects the timeline at the time of the call.
        if (timeLine == null || lanePos < 0) {
            return null;
        }
        return timeLine.getAudioLane(lanePos);
    }

    @Override
    protected HAEAudioAsset getCurrentAudioAsset() {
        return currentAudioAsset;
    }

    @Override
    protected void refreshPlayResource() {
        // Pauses first, so the player is idle while the lane and asset are resolved again from the
        // stored indices.
        pauseNoSpeaker();
        // 更新当前的轨道和素材
        updateCurrentLaneAndAsset();
        if (timeLine != null) {
            notifyInfoChange((int) timeLine.getDuration(), (int) timeLine.getCurrentTime());
        }
    }

    @Override
    protected void updateCurrentAudioAssetAfterEdit(HAEAsset newAsset) {
        // Taking the edited asset's own index keeps assertPos pointing at it when
        // updateCurrentLaneAndAsset next runs. Nothing changes when no asset was selected
        // (assertPos below 0).
        if (newAsset instanceof HAEAudioAsset && assertPos >= 0) {
            currentAudioAsset = (HAEAudioAsset) newAsset;
            assertPos = currentAudioAsset.getIndex();
        }
    }

    @Override
    protected void onRightClick() {
        if (lanePos >= 0) {
            pauseNoSpeaker();
            // Reads the position from the manager's timeline field directly.
            long currentPlayTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
            // 当前时间早于起始点时清除结束点
            if (currentPlayTime < editStartTagTime) {
                editEndTagTime = -1L;
            }
            // Example: with start tag 5000 and position 3000, the end tag is cleared to -1, so the
            // next screen receives 5000 and -1.
            PlayUiMoreActivity.intentActivity(this, lanePos, assertPos, editStartTagTime, editEndTagTime);
        }
    }

    @Override
    protected void onScrollEndAction() {
        // 非移动模式交给父类处理
        if (playEditModel != 2) {
            super.onScrollEndAction();
            return;
        }
        int currentProgress = seekbar.getProgress();
        // 如果已经到头部位置
        if (currentProgress <= 0) {
            Fusion.syncTTS("已经到头了");
            onScrollResumePlay();
            return;
        }
        // The offset is the progress gained during the scroll. For example, 8000 now minus 5000
        // before gives 3000, a forward move, and a backward scroll gives a negative offset.
        int duration = (int) (currentProgress - scrollBeforePlayPos);
        // Resumes playback with onScrollResumePlay, like the other exits.
        if (duration == 0) {
            Fusion.syncTTS("素材未移动");
            onScrollResumePlay();
            return;
        }
        // 依次判断移动素材、移动当前音轨或移动全部音轨
        if (lanePos >= 0 && assertPos >= 0) {
            // The manager returns the movement it applied. Its sign picks the forward or backward
            // wording and its absolute value is spoken.
            int moveSize = HAEAudioManager.getInstance().moveAssetPosition(lanePos, assertPos, duration);
            if (moveSize > 0) {
                Fusion.syncTTS("素材向后移动" + moveSize + "毫秒");
            } else if (moveSize < 0) {
                Fusion.syncTTS("素材向前移动" + Math.abs(moveSize) + "毫秒");
            } else {
                Fusion.syncTTS("素材未移动");
            }
        } else if (lanePos >= 0) {
            int moveSize = HAEAudioManager.getInstance().moveLanePosition(lanePos, duration);
            if (moveSize > 0) {
                Fusion.syncTTS("当前音轨向后移动" + moveSize + "毫秒");
            } else if (moveSize < 0) {
                Fusion.syncTTS("当前音轨向前移动" + Math.abs(moveSize) + "毫秒");
            } else {
                Fusion.syncTTS("当前音轨未移动");
            }
        } else {
            // The whole-project move speaks the requested offset, since this call returns no
            // applied amount.
            HAEAudioManager.getInstance().moveAllLanePosition(duration);
            Fusion.syncTTS("音轨整体移动" + duration + "毫秒");
        }
        // Each exit from move mode, including the two early returns above, resumes playback
        // through onScrollResumePlay.
        onScrollResumePlay();
    }

    /****************************抽象方法父类实现******************************/
    @Override
    protected void seekTo(int startTime, boolean needPlay) {
        // This and the other primitives below forward to the HAEAudioManager singleton, so this
        // screen keeps no player state of its own.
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
}
