/*
 * Keeps one audio editor instance whose timeline holds a single audio lane, built either from a
 * list of assets or from one file, and drives playback of that timeline. The class registers
 * itself as the editor's play callback, so progress, stop, finish and failure events set playState
 * and are re-posted on RxBus as LanePlayStateEvent. The play, pause and toggle methods read
 * playState to choose the range to play. Both initialize overloads call release() first, and
 * release() nulls the editor, so most playback methods return silently until initialize runs
 * again.
 */
package com.elvator.dmaudioeditor.module.project.impl;

import android.content.Context;

import com.elvator.common.Util;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.LanePlayStateEvent;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 华为音频Lane
 */
@Data
public class HAELaneManager implements HuaweiAudioEditor.PlayCallback {
    /**
     * The holder class is loaded on the first call, so the single instance is created lazily and
     * only once.
     */
    public static synchronized HAELaneManager getInstance() {
        return HAEAudioManagerInstance.instance;
    }

    private static class HAEAudioManagerInstance {
        private static final HAELaneManager instance = new HAELaneManager();
    }

    public HuaweiAudioEditor audioEditor;

    public HAETimeLine timeLine;

    /**
     * Null means nothing has played since the last initialize or release; only the play callbacks
     * set it, and release() clears it.
     */
    private PlayState playState = null;

    private String laneName;

    private long deviationTime;

    /**
     * Copies are taken before release() stops the current editor, and the copies, not the caller's
     * objects, are placed on the new lane starting at position 0.
     */
    public void initialize(Context context, List<HAEAudioAsset> assets, String laneName, long dt) {
        List<HAEAudioAsset> copyAssets = new ArrayList<>();
        assets.forEach(v -> copyAssets.add(v.copy()));
        release();
        this.laneName = laneName;
        audioEditor = HuaweiAudioEditor.create(context);
        audioEditor.initEnvironment();
        audioEditor.setPlayCallback(this);
        timeLine = audioEditor.getTimeLine();
        deviationTime = dt;
        HAEAudioLane audioLane = timeLine.appendAudioLane();
        audioLane.setMute(0);
        insertAssetToLane(audioLane, 0, copyAssets);
    }

    /**
     * Inserts at position, empties the lane, then re-adds every asset back to back from time 0.
     * For example, durations 3000 and 2000 plus a new 1000 at position 1 give starts 0, 3000 and
     * 4000 and ends 3000, 4000 and 6000. Position must be between 0 and the current asset count,
     * otherwise addAll throws IndexOutOfBoundsException.
     */
    public static void insertAssetToLane(HAEAudioLane haeAudioLane, int position, List<HAEAudioAsset> insertAssets) {
        List<HAEAsset> allAssets = new ArrayList<>(haeAudioLane.getAssets());
        allAssets.addAll(position, insertAssets);
        haeAudioLane.removeAllAssets();
        int index = 0;
        for (int i = 0; i < allAssets.size(); i++) {
            HAEAsset asset = allAssets.get(i);
            long duration = asset.getDuration();
            asset.a(i);
            asset.setStartTime(index);
            asset.setEndTime(index + duration);
            index += (int)duration;
            haeAudioLane.getAssets().add(asset);
        }
        haeAudioLane.b();
        haeAudioLane.a();
    }

    /**
     * Appends the file at time 0 on a fresh lane, names the asset after the lane and returns it;
     * deviationTime is left as it was.
     */
    public HAEAudioAsset initialize(Context context, String audioFile, String laneName) {
        release();
        this.laneName = laneName;
        audioEditor = HuaweiAudioEditor.create(context);
        audioEditor.initEnvironment();
        audioEditor.setPlayCallback(this);
        timeLine = audioEditor.getTimeLine();
        HAEAudioLane audioLane = timeLine.appendAudioLane();
        audioLane.setMute(0);
        HAEAudioAsset asset = audioLane.appendAudioAsset(audioFile, 0);
        asset.setAudioName(laneName);
        return asset;
    }

    /**
     * Only lane 0 is inspected, so assets on any later lane do not count.
     */
    public boolean checkEmpty() {
        if(audioEditor == null || timeLine == null || Fusion.isEmpty(timeLine.getAllAudioLane()) || Fusion.isEmpty(timeLine.getAllAudioLane().get(0).getAssets())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the asset only when lane 0 holds exactly one: none or two or more give null.
     * timeLine is used without a null check, so this needs a prior initialize.
     */
    public HAEAudioAsset getSingleAudioAsset() {
        HAEAudioLane audioLane = timeLine.getAudioLane(0);
        if(audioLane != null) {
            List<HAEAsset> assets = audioLane.getAssets();
            if(assets != null && assets.size() > 1) return null;
            if(assets != null && assets.size() > 0) return (HAEAudioAsset)assets.get(0);
        }
        return null;
    }

    /**
     * FINISH restarts from the timeline start, while null, ERROR and STOP resume from the current
     * time; while PLAYING nothing happens.
     */
    public void play() {
        if (audioEditor == null) return;
        if(playState == PlayState.FINISH) {
            audioEditor.playTimeLine(timeLine.getStartTime(), timeLine.getEndTime());
        } else if(playState == null || playState == PlayState.ERROR || playState == PlayState.STOP) {
            audioEditor.playTimeLine(timeLine.getCurrentTime(), timeLine.getEndTime());
        }
    }

    public String getPlayStateDesc() {
        if(playState == null) return "未播放";
        return playState.getDescription();
    }

    public void playWithStartAndEnd(long start, long end) {
        if(audioEditor == null) return;
        // Reversed bounds are swapped, so (5000, 2000) plays 2000 to 5000.
        if(start <= end)
            audioEditor.playTimeLine(start, end);
        else
            audioEditor.playTimeLine(end, start);
    }

    public void seekTo(long start, boolean isContinue) {
        if(audioEditor == null) return;
        // With isContinue, playback runs from start to the timeline end; otherwise only the
        // position moves.
        if(isContinue) {
            audioEditor.playTimeLine(start, timeLine.getEndTime());
        } else {
            audioEditor.seekTimeLine(start);
        }
    }

    public void seekToAndPlay(long start) {
        if(audioEditor == null) return;
        audioEditor.playTimeLine(start, timeLine.getEndTime());
    }

    public void pause() {
        if(audioEditor == null) return;
        // Acts only while PLAYING, then announces the pause together with the current position.
        if (playState == PlayState.PLAYING) {
            audioEditor.pauseTimeLine();
            Fusion.syncForceTTS("已暂停," + Util.getReportDurationTimeString((int) timeLine.getCurrentTime()));
        }
    }

    public void pauseNoSpeaker() {
        if(audioEditor == null) return;
        if (playState == PlayState.PLAYING) {
            audioEditor.pauseTimeLine();
        }
    }

    public void switchPlay() {
        if(audioEditor == null) return;
        if (playState == PlayState.PLAYING) {
            pause();
        } else {
            play();
        }
    }

    //-1和-1的话取时间线的起止点
    public void switchPlayWithDuration(long startTime, long endTime, boolean forcePlay) {
        // When PLAYING this pauses with an announcement. Otherwise forcePlay or a null, ERROR or
        // FINISH state plays the given range, or the whole timeline if either bound is -1. A STOP
        // state resumes from the current time instead. For example, (-1, 8000) in STOP plays from
        // the current time to 8000, but in FINISH it plays the whole timeline.
        if(audioEditor == null) return;
        if (playState == PlayState.PLAYING) { //暂停
            pause();
        } else { //播放和继续
            if(startTime != -1 && endTime != -1) { //如果精确设置
                if(forcePlay || playState == null || playState == PlayState.ERROR || playState == PlayState.FINISH) {
                    audioEditor.playTimeLine(startTime, endTime);
                    Fusion.syncForceTTS("继续播放");
                    return;
                }
            } else {
                if(forcePlay || playState == null || playState == PlayState.ERROR || playState == PlayState.FINISH) {
                    audioEditor.playTimeLine(timeLine.getStartTime(), timeLine.getEndTime());
                    Fusion.syncForceTTS("继续播放");
                    return;
                }
            }

            if (playState == PlayState.STOP) {
                if(endTime != -1) {
                    audioEditor.playTimeLine(timeLine.getCurrentTime(), endTime);
                    Fusion.syncForceTTS("继续播放");
                } else {
                    audioEditor.playTimeLine(timeLine.getCurrentTime(), timeLine.getEndTime());
                    Fusion.syncForceTTS("继续播放");
                }
            }
        }
    }

    /**
     * 恢复暂停时候的状态
     * */
    public void resumePlay() {
        // There is no null check here, so initialize must have run.
        audioEditor.playTimeLine(timeLine.getCurrentTime(), timeLine.getEndTime());
    }

    /**
     * 删除当前工程并重置状态
     */
    public void release() {
        // The project is deleted by id, with an empty callback, before the editor is stopped. The
        // fields are then cleared so the null checks in the playback methods return early.
        if(audioEditor == null) return;

        List projectIds = new ArrayList<String>();
        projectIds.add(audioEditor.getProjectId());
        HuaweiAudioEditor.deleteProject(projectIds, v -> {

        });
        audioEditor.stopEditor();
        audioEditor = null;
        timeLine = null;
        playState = null;
    }

    @Override
    public void onPlayProgress(long l) {
        // Each progress tick re-asserts PLAYING and posts the position l.
        playState = PlayState.PLAYING;
        RxBus.getInstance().post(LanePlayStateEvent.class, new LanePlayStateEvent(l, PlayState.PLAYING));
    }

    @Override
    public void onPlayStopped() {
        // A stop that arrives after FINISH is ignored, so FINISH is kept and play() restarts from
        // the timeline start.
        if(playState == PlayState.FINISH) return;
        playState = PlayState.STOP;
        RxBus.getInstance().post(LanePlayStateEvent.class, new LanePlayStateEvent(PlayState.STOP));
    }

    @Override
    public void onPlayFinished() {
        playState = PlayState.FINISH;
        RxBus.getInstance().post(LanePlayStateEvent.class, new LanePlayStateEvent(PlayState.FINISH));
    }

    @Override
    public void onPlayFailed() {
        // ERROR lets play() resume from the current time, while switchPlayWithDuration replays the
        // chosen range.
        playState = PlayState.ERROR;
        RxBus.getInstance().post(LanePlayStateEvent.class, new LanePlayStateEvent(PlayState.ERROR));
    }
}
