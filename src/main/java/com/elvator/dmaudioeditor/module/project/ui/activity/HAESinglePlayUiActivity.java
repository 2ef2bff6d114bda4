/*
 * Plays the lane held by the shared lane manager and lets the user adjust it by gesture. The
 * launchers refuse to open the screen when the manager reports empty. initData reads the timeline,
 * the single audio asset and the intent extras. Play, pause, seek and tap hooks from the base
 * class are passed on to the manager, and play-state events from the RxBus refresh the status text
 * and progress. In select-position mode a right click posts the seekbar position and closes the
 * screen, and onDestroy releases the manager only when the launcher asked for it.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elvator.common.SessionManager;
import com.elvator.common2.KeyEventObserver;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.AssetsEditFragment;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.LanePlayStateEvent;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.List;

public class HAESinglePlayUiActivity extends BasePlayUiActivity implements KeyEventObserver.OnKeyEventPressedListener {
    /**
     * Read from the lane manager in initData. Its duration, current time and start time feed the
     * progress display, the menu launch and the posted position event.
     */
    private HAETimeLine timeLine;
    /**
     * 指定目标的音频资源
     */
    private HAEAudioAsset audioAsset;
    /**
     * 右键时是否选择当前位置并返回
     */
    private boolean selectPos = false;
    /**
     * 时间轴总时长偏移
     **/
    private long deviationTime = 0;

    /**
     * 仅播放指定的时间段选区
     **/
    private long playStartTime = -1, playEndTime = -1;

    /**
     * 上次调整音乐音量的时间戳。
     **/
    private long lastVolumeChangeTime = 0;


    /**
     * Shortest launcher with no extras. initData then falls back to -1 for the range and false for
     * selectPos, and onDestroy never releases the manager. When the editor is empty it speaks a
     * notice and opens nothing.
     */
    public static void intentActivity(Activity from) {
        if (HAELaneManager.getInstance().checkEmpty()) {
            Fusion.syncForceTTS("音频编辑器为空");
            return;
        }
        from.startActivity(new Intent(from, HAESinglePlayUiActivity.class));
    }

    /**
     * Runs the same empty check and passes the select-position flag and the release choice. The
     * play range is not set, so it is read back as -1.
     */
    public static void intentActivity(Activity from, boolean selectPos, boolean needRelease) {
        if (HAELaneManager.getInstance().checkEmpty()) {
            Fusion.syncForceTTS("音频编辑器为空");
            return;
        }
        Intent intent = new Intent(from, HAESinglePlayUiActivity.class);
        intent.putExtra("selectPos", selectPos);
        intent.putExtra("needRelease", needRelease);
        from.startActivity(intent);
    }

    /**
     * @param from       来源Activity
     * @param startTime  精确播放的开始时间点，
     * @param endTime    结束时间点
     * @param selectPos  是否需要选择位置
     * @param needRelease 是否需要在退出activity时候释放播放器。
     */
    public static void intentActivity(Activity from, long startTime, long endTime, boolean selectPos,
                                      boolean needRelease) {
        if (HAELaneManager.getInstance().checkEmpty()) {
            Fusion.syncForceTTS("音频编辑器为空");
            return;
        }
        Intent intent = new Intent(from, HAESinglePlayUiActivity.class);
        // Stored as long extras to match getLongExtra in initData.
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("selectPos", selectPos);
        intent.putExtra("needRelease", needRelease);
        from.startActivity(intent);
    }

    @Override
    protected void initData() {
        //显示标题
        ((TextView) findViewById(R.id.songName)).setText(HAELaneManager.getInstance().getLaneName());
        timeLine = HAELaneManager.getInstance().getTimeLine();
        audioAsset = HAELaneManager.getInstance().getSingleAudioAsset();
        // The help text depends on whether the manager has a single audio asset. deviationTime is
        // only fetched when it does, so it stays 0 otherwise.
        if (audioAsset == null) {
            //没有单个音频资源
            mEnterString = "音频试听界面，" + getString(R.string.play_help_str_lane_asset_no_volume).replace("\n", ",");
            helpView.setText(getString(R.string.play_help_str_lane_asset_no_volume));
        } else {
            mEnterString = "音频试听界面，" + getString(R.string.play_help_str_lane_asset).replace("\n", ",");
            deviationTime = HAELaneManager.getInstance().getDeviationTime();
            helpView.setText(getString(R.string.play_help_str_lane_asset));
        }
        Intent argIntent = getIntent();
        // Missing extras read back as -1 for start and end and false for selectPos. The -1 values
        // reach switchPlayWithDuration unchanged on each tap.
        playStartTime = argIntent.getLongExtra("startTime", -1);
        playEndTime = argIntent.getLongExtra("endTime", -1);
        selectPos = argIntent.getBooleanExtra("selectPos", false);
    }

    @Override
    protected void initUIConfig() {
        // After the base setup, subscribes to LanePlayStateEvent so that rxBusEvent below receives
        // it.
        super.initUIConfig();
        //注册播放状态监听
        addObservable(LanePlayStateEvent.class);
    }

    @Override
    public void rxBusEvent(Object o) {
        super.rxBusEvent(o);
        // Base handling runs first. For a play-state event the text shows the state description,
        // prefixed by the asset speed to one decimal when an asset exists; for example, speed 1.5
        // shows 1.5 before the state.
        if (o instanceof LanePlayStateEvent) {
            LanePlayStateEvent event = (LanePlayStateEvent) o;
            PlayState state = event.getState();
            if (state != null) {
                if (audioAsset == null) {
                    playParamsTv.setText(state.getDescription());
                } else {
                    playParamsTv.setText("播放倍速：" + String.format("%.1f", audioAsset.getSpeed()) + "，" + state.getDescription());
                }
            }
            // Events with a negative time skip the progress refresh. The shown total is the
            // timeline duration less deviationTime, so 60000 ms with a 2000 ms offset shows 58000,
            // and both values are narrowed to int.
            if(event.getTime() >= 0){
                notifyInfoChange((int)(timeLine.getDuration() - deviationTime), (int)timeLine.getCurrentTime());
            }
        }
    }

    @Override
    protected void pushMenu() {
        String stateDesc = HAELaneManager.getInstance().getPlayStateDesc();
        String laneName = HAELaneManager.getInstance().getLaneName();
        // Duration is passed in whole seconds by integer division, so 61500 ms becomes 61. Type 1
        // is passed along with the range fields from the base class.
        PlayMoreOperationActivity.intentActivity(this, stateDesc, laneName, (int)(timeLine.getDuration() / 1000L), 1,
                duration_start_time, duration_end_time);
    }

    @Override
    protected boolean isPlaying() {
        // Only the PLAYING state counts; every other state reports false.
        return HAELaneManager.getInstance().getPlayState() == PlayState.PLAYING;
    }

    @Override
    protected void resumePlay() {
        HAELaneManager.getInstance().resumePlay();
    }

    @Override
    protected void handleTapGesture(boolean isPlaying) {
        // Queued speech is dropped and a short prompt is spoken before playback is toggled over
        // the stored range, using the playing flag the base class passes in.
        SessionManager.getInstance().clearRemainSpeakItems();
        Fusion.syncForceTTS("[p100]");
        HAELaneManager.getInstance().switchPlayWithDuration(playStartTime, playEndTime, isPlaying);
    }

    @Override
    protected void handleMusicVolumeUp() {
        if(audioAsset == null){
            return;
        }
        // A press within one second of the last change is ignored, so repeated gestures move at
        // most one step per second. Up and down share the same timestamp, and with no asset
        // nothing is spoken.
        if (System.currentTimeMillis() - lastVolumeChangeTime < 1000)
            return;
        lastVolumeChangeTime = System.currentTimeMillis();
        SessionManager.getInstance().speakNow("音乐音量设置为百分之" + setVolumeUp());
    }

    @Override
    protected void handleMusicVolumeDown() {
        if(audioAsset == null){
            return;
        }
        if (System.currentTimeMillis() - lastVolumeChangeTime < 1000)
            return;
        lastVolumeChangeTime = System.currentTimeMillis();
        SessionManager.getInstance().speakNow("音乐音量设置为百分之" + setVolumeDown());
    }

    public int setVolumeUp() {
        if(audioAsset == null){
            return 0;
        }
        // Converts the asset volume to the integer scale, adds 10 and caps the result at 190. For
        // example 185 becomes 195, is capped to 190, and that value is both stored and returned
        // for speech.
        int curVolume = AssetsEditFragment.volumeToInt(audioAsset.getVolume()) + 10;
        if (curVolume >= 190) {
            curVolume = 190;
        }
        audioAsset.setVolume(AssetsEditFragment.volumeToFloat(curVolume));
        return curVolume;
    }

    //调整音量最小为0
    public int setVolumeDown() {
        if(audioAsset == null){
            return 0;
        }
        // Subtracts 10 and floors the result at 0, so 5 becomes 0. The returned value is what
        // handleMusicVolumeDown speaks.
        int curVolume = AssetsEditFragment.volumeToInt(audioAsset.getVolume()) - 10;
        if (curVolume <= 0) {
            curVolume = 0;
        }
        float newVolume = AssetsEditFragment.volumeToFloat(curVolume);
        audioAsset.setVolume(newVolume);
        return curVolume;
    }

    @Override
    protected void lockPlayPos(long pos){
    }

    @Override
    protected void onRightClick() {
        // Acts only in select-position mode; otherwise a right click does nothing here.
        if (selectPos) {
            long currentTime = seekbar.getProgress();
            saveEditOps(currentTime);
        }
    }

    private void saveEditOps(long start) {
        // Posts type 1 with the seekbar progress and the timeline start time, then closes the
        // screen.
        PosSelectEvent event = new PosSelectEvent(1, start, timeLine.getStartTime());
        RxBus.getInstance().post(PosSelectEvent.class, event);
        finish();
    }

    @Override
    protected int[] getButtonTextIds() {
        // Seven labels, where the last is the play button, matching index 6 from
        // getPlayButtonPosition.
        return new int[]{R.string.btn_fine_tune_left, R.string.btn_to_start, R.string.btn_fine_tune_right,
                R.string.btn_rewind, R.string.btn_fast_forward, R.string.btn_to_end, R.string.play};
    }

    @Override
    protected int getPlayButtonPosition() {
        return 6;
    }

    @Override
    protected void seekTo(int progress, boolean isSeek) {
        HAELaneManager.getInstance().seekTo(progress, isSeek);
    }

    @Override
    protected void onDoubleFlingRight() {
        changePlayModel(1, 2);
    }

    @Override
    protected void onDoubleFlingLeft() {
        changePlayModel(-1, 2);
    }

    @Override
    protected void pause() {
        HAELaneManager.getInstance().pause();
    }

    @Override
    protected void pauseNoSpeaker() {
        HAELaneManager.getInstance().pauseNoSpeaker();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is paused silently even when the manager is kept. Release happens only when a
        // launcher set needRelease.
        pauseNoSpeaker();
        boolean needRelease = getIntent().getBooleanExtra("needRelease", false);
        if(needRelease) {
            HAELaneManager.getInstance().release();
        }
    }

    @Override
    protected HAEAudioLane getCurrentAudioLane() {
        // Returns the first lane of the timeline, or null when there is no timeline or no lane.
        if (timeLine != null) {
            List<HAEAudioLane> audioLanes = timeLine.getAllAudioLane();
            if (audioLanes != null && !audioLanes.isEmpty()) {
                return audioLanes.get(0);
            }
        }
        return null;
    }

    @Override
    protected HAEAudioAsset getCurrentAudioAsset() {
        return audioAsset;
    }

    @Override
    protected void updateCurrentAudioAssetAfterEdit(HAEAsset newAsset) {
        // A non-audio asset is ignored, so audioAsset keeps its previous value.
        if (newAsset instanceof HAEAudioAsset) {
            audioAsset = (HAEAudioAsset) newAsset;
        }
    }

    @Override
    protected void refreshPlayResource() {
        // Pauses without speech, then re-reads the single asset, which may now be null. It
        // refreshes the duration and position with the same deviationTime offset that rxBusEvent
        // uses.
        pauseNoSpeaker();
        audioAsset = HAELaneManager.getInstance().getSingleAudioAsset();
        if(timeLine != null) {
            notifyInfoChange((int) (timeLine.getDuration() - deviationTime), (int) timeLine.getCurrentTime());
        }
    }

}
