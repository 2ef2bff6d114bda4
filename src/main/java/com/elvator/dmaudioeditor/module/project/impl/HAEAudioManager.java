/*
 * Keeps one HuaweiAudioEditor, its timeline, and an app-side list of lane groupings for the whole
 * process, and drives playback, lane bookkeeping, asset layout, recording previews and project
 * save/restore through them. initialize must run first, because most methods read audioEditor or
 * timeLine and many return early while these are null. playState is written only by the SDK play
 * callbacks and by release. The play and toggle methods read it to decide whether to restart,
 * resume or pause. aeAudioLanes maps each normal or mix entry to a set of timeline lane indexes,
 * so deleteLane, updateLaneIndex, formatAeLanes and readProject must keep those indexes in step
 * whenever timeline lanes are removed or renumbered.
 */
package com.elvator.dmaudioeditor.module.project.impl;

import android.content.Context;
import android.util.Log;

import com.elvator.common.Util;
import com.elvator.dmaudioeditor.bean.AEAudioLane;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.bean.MixAudioLaneItem;
import com.elvator.dmaudioeditor.bean.mix.MixAssetItem;
import com.elvator.dmaudioeditor.bean.mix.MixLaneItem;
import com.elvator.dmaudioeditor.bean.project.DMProjectData;
import com.elvator.dmaudioeditor.enums.LaneBaseType;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.module.project.model.AudioProjectModel;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;
import com.huawei.hms.audioeditor.sdk.lane.HAELane;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates a getter and a setter for every field, including timeLine, which
 * moveAssetPosition reads back through getInstance().getTimeLine(). It also builds equals,
 * hashCode and toString over all fields.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class HAEAudioManager implements HuaweiAudioEditor.PlayCallback{

    /**
     * Null until initialize is given a non-empty project name; getProjectName,
     * newRecorderAudioFile, saveProject and readProject all check it first.
     */
    public AudioProjectModel model;
    /**
     * Set by initialize and cleared by release; every playback method except resumePlay returns at
     * once while it is null.
     */
    public HuaweiAudioEditor audioEditor;
    public HAETimeLine timeLine;
    /**
     * Null means nothing has played since initialize or release, and play, switchPlayWithDuration
     * and getPlayStateDesc each handle null as its own case.
     */
    private PlayState playState = null;

    // 缓存剪贴板
    private List<HAEAudioAsset> copyHaeAudioAssets = new ArrayList<>();

    // 轨道录音功能
    private int currentRecordLaneIndex = -1; // 当前正在录音的轨道索引
    /**
     * Reset to 0 rather than -1 by recordFinishWithRecoveryLane; only the lane index is used as
     * the "no recording" check.
     */
    private long currentRecordStartTime = -1; // 录音开始时的总时间线位置（时间线毫秒，仅作为快照记录）
    // 轨道记忆播放位置
    private long lockPlayTime = -1;

    // 准播放录音功能
    private HAEAudioAsset tempPreviewRecordAsset = null; // 预览录音素材
    /**
     * Stays at -1 when no preview is active, and recoveryPreviewState returns at once in that
     * case.
     */
    private int tempPreviewRecordLaneIndex = -1; // 预览录音所在轨道索引
    private int tempPreviewOriginalRecordLaneIndex = -1; // 预览录音开始时的原始轨道索引
    private boolean tempPreviewCreatedNewLane = false; // 是否为预览录音新建了轨道

    /**
     * Display order of this list becomes the position numbers in transformAllLanes. Each entry's
     * index set must point at live timeline lanes, which is why deletions shift it and saving
     * renumbers a copy of it.
     */
    private List<AEAudioLane> aeAudioLanes = new ArrayList<>();

    /**
     * Filled from saved project data by readProject and reset to 0 by release.
     */
    private int lastIndex;

    /**
     * Holder idiom: the JVM builds the instance when this nested class is first touched, inside
     * getInstance, and class initialisation already runs only once.
     */
    private static class HAEAudioManagerInstance{
        private static final HAEAudioManager instance = new HAEAudioManager();
    }

    public static synchronized HAEAudioManager getInstance(){
        return HAEAudioManagerInstance.instance;
    }

    /**
     * Replaces the clipboard rather than adding to it. The asset object is stored by reference, so
     * a later paste that moves it changes this same object.
     */
    public void addCopyHaeAudioAsset(HAEAudioAsset audioAssets){
        copyHaeAudioAssets.clear();
        copyHaeAudioAssets.add(audioAssets);
    }

    /**
     * Same replace-not-append rule as the single-asset overload; the list's elements are held by
     * reference.
     */
    public void addCopyHaeAudioAsset(List<HAEAudioAsset> audioAssets){
        copyHaeAudioAssets.clear();
        copyHaeAudioAssets.addAll(audioAssets);
    }

    public void clearCopyHaeAudioAssets(){
        copyHaeAudioAssets.clear();
    }

    /**
     * The model is rebuilt only for a non-empty name, so an empty name keeps whatever model was
     * there before, possibly null. The play callback is registered before the timeline is fetched,
     * so from here on onPlay* updates playState. With isEdit, readProject restores the saved
     * project, but it does nothing unless a model exists.
     */
    public void initialize(String projectName, Context context, boolean isEdit){
        if(!Fusion.isEmpty(projectName)){
            model = new AudioProjectModel(projectName, isEdit);
        }
        audioEditor = HuaweiAudioEditor.create(context);
        audioEditor.initEnvironment();
        audioEditor.setPlayCallback(this);
        timeLine = audioEditor.getTimeLine();

        if(isEdit){
            // 自动读取上次编辑内容
            readProject();
        }
    }

    /**
     * Null state maps to a fixed "not played" text; other states use their enum description.
     */
    public String getPlayStateDesc(){
        return playState == null ? "未播放" : playState.getDescription();
    }

    /**
     * True when the editor is not initialised or no timeline lane holds any asset.
     */
    public boolean checkEmpty(){
        return audioEditor == null || timeLine == null || !hasExistAsset();
    }

    public String getProjectName(){
        return model == null ? "" : model.projectName;
    }

    /**
     * FINISH restarts from the timeline start; null, ERROR and STOP resume from the current
     * cursor; PLAYING falls through and issues no call. For example, after finishing, play() plays
     * from getStartTime() rather than from the cursor left at the end.
     */
    public void play(){
        if(audioEditor == null){
            return;
        }

        //从头播放
        if(playState == PlayState.FINISH){
            audioEditor.playTimeLine(timeLine.getStartTime(), timeLine.getEndTime());
            return;
        }

        if(playState == null || playState == PlayState.ERROR || playState == PlayState.STOP){
            audioEditor.playTimeLine(timeLine.getCurrentTime(), timeLine.getEndTime());
        }
    }

    /**
     * 从指定起始时间开始播放到时间线末尾
     */
    public void playWithStart(long startTime){
        if(audioEditor == null){
            return;
        }
        // Plays to the timeline end whatever the current playState is.
        audioEditor.playTimeLine(startTime, timeLine.getEndTime());
    }

    /**
     * 从指定起始时间开始播放到指定结束时间
     */
    public void playWithStartAndEnd(long startTime, long endTime){
        if(audioEditor == null){
            return;
        }

        // Reversed bounds are swapped, so (5000, 2000) plays 2000 to 5000 ms.
        if (startTime <= endTime) {
            audioEditor.playTimeLine(startTime, endTime);
        } else {
            audioEditor.playTimeLine(endTime, startTime);
        }
    }

    /**
     * 移动播放光标到指定位置，并根据参数选择是否开始播放
     *
     * @param time  指定的时间位置
     * @param play  是否马上开始播放，true 表示开始播放，false 表示只移动光标
     */
    public void seekTo(long time, boolean play) {
        if(audioEditor == null){
            return;
        }
        // Both branches leave playState to be updated by the SDK callbacks rather than setting it
        // here.
        if (play) {
            // 移动游标并开始播放
            audioEditor.playTimeLine(time, timeLine.getEndTime());
        } else {
            // 仅移动游标
            audioEditor.seekTimeLine(time);
        }
    }


    /**
     * 恢复播放
     */
    public void resumePlay() {
        // Does not consult playState; it always plays from the current cursor to the timeline end.
        audioEditor.playTimeLine(timeLine.getCurrentTime(), timeLine.getEndTime());
    }

    /**
     * 移动光标到指定位置并播放
     */
    public void seekToAndPlay(long time) {
        if(audioEditor == null){
            return;
        }
        audioEditor.playTimeLine(time, timeLine.getEndTime());
    }

    /**
     * 暂停播放
     */
    public void pause(){
        if(audioEditor == null){
            return;
        }

        // Only acts while playing. It then speaks the paused position through Fusion.syncForceTTS,
        // with the current time cast to int for formatting.
        if(playState == PlayState.PLAYING){
            audioEditor.pauseTimeLine();
            Fusion.syncForceTTS("已暂停," + Util.getReportDurationTimeString((int) timeLine.getCurrentTime()));
        }
    }

    /**
     * 暂停播放，但不播报
     */
    public void pauseNoSpeaker(){
        if(audioEditor == null){
            return;
        }
        // Same guard as pause, minus the spoken announcement.
        if(playState == PlayState.PLAYING){
            audioEditor.pauseTimeLine();
        }
    }

    public void switchPlay(){
        if(audioEditor == null){
            return;
        }

        // Toggles on playState alone: PLAYING pauses with announcement, and any other state goes
        // through play's restart or resume rules.
        if(playState == PlayState.PLAYING){
            pause();
        }else{
            play();
        }
    }

    /**
     * Decision order: playing pauses. Otherwise, in a fresh, failed or finished state (or when
     * isLockPlayPos is set), a range given as two non-minus-one bounds plays exactly that range;
     * without a range it plays from lockPlayTime or from the start. A paused (STOP) state without
     * lock skips both and resumes from the cursor. For example, with STOP, range 1000-4000, no
     * lock and the cursor at 2500, it plays 2500-4000 and startTime is ignored.
     */
    public void switchPlayWithDuration(long startTime, long endTime, boolean isLockPlayPos){
        if(audioEditor == null){
            return;
        }

        if(playState == PlayState.PLAYING){
            pause();
        }else{
            //传输了有效的播放区间，并且需要按照区间播放
            if(startTime != -1 && endTime != -1){
                // -1 in either bound means no range was given, and control takes the lock-position
                // branch instead.
                if(isLockPlayPos || playState == null || playState == PlayState.ERROR || playState == PlayState.FINISH){
                    audioEditor.playTimeLine(startTime, endTime);
                    return;
                }
            }else{
                //兼容旧模式，例如轨道记忆位置播放
                if(isLockPlayPos || playState == null || playState == PlayState.ERROR || playState == PlayState.FINISH){
                    //轨道记忆位置存在且小于最大结束位置
                    if(lockPlayTime != -1 && lockPlayTime <= timeLine.getEndTime()){
                        // lockPlayTime is used only when it was set (not -1) and does not lie past
                        // the timeline end; otherwise playback starts from getStartTime().
                        audioEditor.playTimeLine(lockPlayTime, timeLine.getEndTime());
                    }else{
                        audioEditor.playTimeLine(timeLine.getStartTime(), timeLine.getEndTime());
                    }
                    return;
                }
            }

            //暂停的情况恢复播放
            if(playState == PlayState.STOP){
                // Reached only from STOP without lock. A given endTime still caps the resume even
                // when startTime was -1.
                if(endTime != -1){
                    audioEditor.playTimeLine(timeLine.getCurrentTime(), endTime);
                }else{
                    audioEditor.playTimeLine(timeLine.getCurrentTime(), timeLine.getEndTime());
                }
            }
        }
    }

    /**
     * 设置轨道记忆位置（锁定播放位置）
     */
    public void lockPlayPos(long lockPlayTime){
        // -1 clears the remembered position. readProject restores it from saved data and release
        // resets it.
        this.lockPlayTime = lockPlayTime;
    }

    public void appendMixLane(String mixName){
        // Adds a mix entry with no timeline lane bound yet; lanes are attached later through
        // appendMixAssets.
        aeAudioLanes.add(new AEAudioLane(LaneBaseType.mix, mixName));
    }

    public void removeMixLane(long id){
        // Only the app-side entry is dropped; timeline lanes whose indexes it held stay on the
        // timeline.
        aeAudioLanes.removeIf(item -> item.getId() == id);
    }

    /**
     * Always appends a timeline lane, and binds its index to the entry with this id if one exists.
     * With no match, the new lane is returned unbound.
     */
    public HAEAudioLane appendMixAssets(long id){
        HAEAudioLane audioLane = appendBaseLane();
        aeAudioLanes.stream().filter(item -> item.getId() == id)
                .findFirst().ifPresent(item -> item.addIndex(audioLane.getIndex()));
        return audioLane;
    }

    public List<BaseListItem> findMixAssetById(long id, int assetIndex){
        AEAudioLane orElse = aeAudioLanes.stream().filter(item -> item.getId() == id)
                .findFirst().orElse(null);
        // Unknown id or an entry with no bound lanes gives null rather than an empty list.
        if(orElse == null || Fusion.isEmpty(orElse.getIndexes())){
            return null;
        }

        List<BaseListItem> result = new ArrayList<>();
        // -1 lists every bound lane. A lane with exactly one asset appears as that asset, a lane
        // with several appears as the lane itself, and missing or empty lanes are skipped.
        if(assetIndex == -1){
            orElse.getIndexes().forEach(index -> {
                HAEAudioLane haeAudioLane = timeLine.getAudioLane(index);
                if(haeAudioLane == null){
                    return;
                }
                List<HAEAsset> assets = haeAudioLane.getAssets();
                if(Fusion.isEmpty(assets)){
                    return;
                }

                if(assets.size() == 1){
                    // 一个轨道一个素材，直接显示素材
                    result.add(new MixAssetItem((HAEAudioAsset) assets.get(0)));
                }else {
                    // 一个轨道多个素材，显示轨道
                    result.add(new MixLaneItem(haeAudioLane));
                }
            });
        }else {
            // Otherwise assetIndex is matched against the entry's lane indexes, and every asset of
            // that one lane is listed. An index not bound to this entry yields an empty list.
            orElse.getIndexes().stream().filter(index -> index == assetIndex).findFirst()
                    .ifPresent(index -> {
                        HAEAudioLane haeAudioLane = timeLine.getAudioLane(index);
                        List<HAEAsset> assets = haeAudioLane.getAssets();
                        if(Fusion.isEmpty(assets)){
                            return;
                        }
                        assets.forEach(asset -> result.add(new MixAssetItem((HAEAudioAsset) asset)));
                    });
        }
        return result;
    }

    public void updateLaneName(long id, String laneName){
        // Renames the first entry with this id; an unknown id changes nothing.
        aeAudioLanes.stream().filter(item -> item.getId() == id).findFirst().ifPresent(item -> item.setName(laneName));
    }

    /**
     * 追加空白轨道
     */
    public HAEAudioLane appendEmptyLane(String laneName, boolean isPlay){
        // Returns null before initialize. The new entry is kept only when isPlay is true, so
        // transformAllLanes passes false and binds the returned lane to its own existing entry
        // instead.
        if(audioEditor == null){
            return null;
        }

        HAEAudioLane audioLane = appendBaseLane();

        // 添加到ae轨道
        AEAudioLane aeAudioLane = new AEAudioLane(LaneBaseType.normal, audioLane.getIndex(), laneName);
        if(isPlay){
            aeAudioLanes.add(aeAudioLane);
        }

        return audioLane;
    }

    private HAEAudioLane appendBaseLane(){
        // The lane list is read before the new lane exists, so the new lane itself never counts
        // toward the check.
        List<HAEAudioLane> allLanes = HAEAudioManager.getInstance().getAllLanes();
        boolean exitSolo = false;
        if(!Fusion.isEmpty(allLanes)){
            exitSolo = allLanes.stream().anyMatch(item -> item.getMute() == 3);
        }
        // Mute values follow the existing rule here: any lane at value 3 makes the new lane start
        // at 2, otherwise 0.
        HAEAudioLane audioLane = timeLine.appendAudioLane();
        // 存在独奏轨道时，新轨道默认静音
        audioLane.setMute(exitSolo ? 2 : 0);
        return audioLane;
    }

    /**
     * 是否存在素材
     */
    public boolean hasExistAsset(){
        // Throws if called before initialize, since timeLine is dereferenced without a check.
        List<HAEAudioLane> allAudioLane = timeLine.getAllAudioLane();
        if(Fusion.isEmpty(allAudioLane)){
            return false;
        }

        return allAudioLane.stream().anyMatch(item -> !Fusion.isEmpty(item.getAssets()));
    }

    /**
     * 检索轨道类型
     */
    public AEAudioLane findLaneByIndex(int laneIndex){
        // Returns the first entry holding this index. Without one, it returns a new normal entry
        // that is not added to aeAudioLanes, so changes made to it are not kept.
        AEAudioLane orElse = aeAudioLanes.stream().filter(item -> item.containIndex(laneIndex)).findFirst().orElse(null);
        if(orElse == null){
            orElse = new AEAudioLane(LaneBaseType.normal, laneIndex);
        }
        return orElse;
    }

    /**
     * 删除轨道
     */
    public void deleteLane(int index, boolean removeLane){
        //解绑
        AEAudioLane orElse = aeAudioLanes.stream().filter(item -> item.containIndex(index))
                .findFirst().orElse(null);
        // The index is unbound from its owner first. The owner is dropped only when removeLane is
        // set and no indexes remain.
        if(orElse != null){
            orElse.removeIndex(index);
            if(removeLane){
                if(Fusion.isEmpty(orElse.getIndexes()) || orElse.getIndexes().isEmpty()){
                    aeAudioLanes.remove(orElse);
                }
            }
        }

        //轨道索引更新
        updateLaneIndex(index);

        // Entry indexes are shifted before the timeline lane is removed. For example, entries {1}
        // and {3} with index 1 deleted become no entry and {2}, matching the timeline lanes after
        // removal.
        if(removeLane){
            //删除轨道
            timeLine.removeAudioLane(index);
        }
    }

    public void updateLaneIndex(int index){

        aeAudioLanes.forEach(item -> {
            // Each set is rebuilt rather than edited in place, so changing values while iterating
            // never happens.
            HashSet<Integer> newIndexSet = new HashSet<>();
            for (Integer itemIndex: item.getIndexes()) {
                // Only indexes strictly above the removed one move down by one; an equal index
                // stays as it is. For example, {0, 5} with index 2 becomes {0, 4}.
                if(itemIndex > index){
                    newIndexSet.add(itemIndex - 1);
                }else{
                    newIndexSet.add(itemIndex);
                }
            }
            item.setIndexes(newIndexSet);
        });
    }

    /**
     * 删除音频素材
     */
    public void deleteAsset(HAEAudioLane haeAudioLane, int index){
        // Removes by position in the lane's asset list and passes the flag true unchanged to the
        // SDK.
        haeAudioLane.removeAsset(index, true);
    }

    public void releaseSomeEditor(HuaweiAudioEditor editor){
        if (null == editor) {
            return;
        }

        List<String> strList = new ArrayList<>();
        String id = editor.getProjectId();
        strList.add(id);
        // Deletes the stored project for this editor's id; the result code is not used.
        HuaweiAudioEditor.deleteProject(strList, code -> {
            // TODO ignore code
        });
    }

    public void release(){
        if (null != audioEditor) {
            audioEditor.stopEditor();
        }

        releaseSomeEditor(audioEditor);
        // The editor is stopped and its project deleted before the reference is dropped; the
        // model, clipboard and record or preview fields are not touched here.
        audioEditor = null;

        timeLine = null;
        playState = null;
        lockPlayTime = -1;
        lastIndex = 0;

        aeAudioLanes.clear();
    }

    public String newRecorderAudioFile(){
        // Null when no model exists; otherwise the model's resource manager supplies the new
        // recording file path.
        return model != null ? model.resourceFileManager.newAudioResource() : null;
    }

    @Override
    public void onPlayProgress(long timeStamp) {
        // Each progress tick sets PLAYING and posts the time stamp, so subscribers see state and
        // position from the same event.
        playState = PlayState.PLAYING;
        RxBus.getInstance().post(ProjectPlayStateEvent.class, new ProjectPlayStateEvent(timeStamp, PlayState.PLAYING));
    }

    @Override
    public void onPlayStopped() {
        // A stop that arrives after finish is ignored, so playState stays FINISH and play() keeps
        // restarting from the start instead of resuming at the end.
        if(playState == PlayState.FINISH){
            return;
        }
        playState = PlayState.STOP;
        RxBus.getInstance().post(ProjectPlayStateEvent.class, new ProjectPlayStateEvent(PlayState.STOP));
    }

    @Override
    public void onPlayFinished() {
        playState = PlayState.FINISH;
        RxBus.getInstance().post(ProjectPlayStateEvent.class, new ProjectPlayStateEvent(PlayState.FINISH));
    }

    @Override
    public void onPlayFailed() {
        playState = PlayState.ERROR;
        RxBus.getInstance().post(ProjectPlayStateEvent.class, new ProjectPlayStateEvent(PlayState.ERROR));
    }

    /**
     * Builds the display list in aeAudioLanes order with 1-based positions; it can also add
     * timeline lanes. Before initialize it returns an empty list.
     */
    public List<? extends BaseListItem> transformAllLanes(){
        if(timeLine == null){
            return new ArrayList<>();
        }

        List<HAEAudioLane> allAudioLane = timeLine.getAllAudioLane();
        if(Fusion.isEmpty(allAudioLane)){
            allAudioLane = new ArrayList<>();
        }

        List<BaseListItem> result = new ArrayList<>();

        //计数器
        int position = 0;
        // Loops over a snapshot of the list, so changes to aeAudioLanes during the loop do not
        // disturb iteration.
        for (AEAudioLane aeAudioLane : new ArrayList<>(aeAudioLanes)) {
            position++;
            HAEAudioLane targetHaeLane = null;
            switch (aeAudioLane.getType()){
                //普通轨道
                case normal:
                    HashSet<Integer> indexes = aeAudioLane.getIndexes();
                    if(!Fusion.isEmpty(indexes)){
                        targetHaeLane = allAudioLane.stream()
                                .filter(item -> indexes.contains(item.getIndex()))
                                .findFirst().orElse(null);
                    }

                    // A normal entry whose indexes match no timeline lane gets a new empty lane
                    // appended and bound here, so every normal entry shows up with a real lane.
                    if(targetHaeLane == null){
                        //追加空白轨道并相互绑定
                        targetHaeLane = HAEAudioManager.getInstance().appendEmptyLane(aeAudioLane.getName(), false);
                        aeAudioLane.addIndex(targetHaeLane.getIndex());
                    }

                    //记录位置与名称
                    result.add(new HAEAudioItem(targetHaeLane, aeAudioLane.getName(), LaneBaseType.normal, position));
                    break;

                //混合轨道
                case mix:
                    // 插入混合轨道
                    HashSet<Integer> indexes1 = aeAudioLane.getIndexes();
                    // An unbound mix entry still shows as an empty mix item at its position.
                    if(Fusion.isEmpty(indexes1)){
                        result.add(new MixAudioLaneItem(aeAudioLane.getId(), aeAudioLane.getName(), position));
                        continue;
                    }

                    if(indexes1.isEmpty()){
                        result.add(new MixAudioLaneItem(aeAudioLane.getId(), aeAudioLane.getName(), position));
                        continue;
                    }

                    // Every lane item under one mix shares the mix's position number, and their
                    // order follows HashSet iteration, not index order.
                    MixAudioLaneItem mixAudioLaneItem = new MixAudioLaneItem(aeAudioLane.getId(), aeAudioLane.getName(), position);

                    //混合轨道下存在素材
                    List<HAEAudioItem> haeAudioItemList = new ArrayList<>();
                    for (Integer index: indexes1) {

                        // The loop variable is an Integer and getIndex returns int, so == unboxes
                        // and compares values.
                        HAEAudioLane haeAudioLane = allAudioLane.stream()
                                .filter(item -> index == item.getIndex())
                                .findFirst().orElse(null);

                        List<HAEAsset> assets = haeAudioLane == null ? null : haeAudioLane.getAssets();

                        //必须存在素材
                        if(Fusion.isEmpty(assets)){
                            continue;
                        }

                        // Each lane shown under a mix takes the audio name of its first asset;
                        // lanes with no assets are left out.
                        HAEAsset haeAsset = assets.get(0);

                        String name = ((HAEAudioAsset) haeAsset).getAudioName();

                        HAEAudioItem audioItem = new HAEAudioItem(haeAudioLane, name, LaneBaseType.mix, position);

                        haeAudioItemList.add(audioItem);
                    }

                    //保持位置一致
                    mixAudioLaneItem.setLanes(haeAudioItemList);

                    result.add(mixAudioLaneItem);

                    break;
            }
        }

        return result;
    }

    public List<HAEAudioLane> getAllLanes(){
        // Null, not an empty list, before initialize.
        return timeLine == null ? null : timeLine.getAllAudioLane();
    }

    /**
     * Needs both model and editor. The lane list saved with the project is the renumbered copy
     * from formatAeLanes and may be null; the live aeAudioLanes list is left as it is. The SDK
     * save result is not checked.
     */
    public void saveProject() {
        if (model == null || audioEditor == null) {
            return;
        }

        //格式化索引并绑定
        List<AEAudioLane> list = formatAeLanes();

        // 保存工程内容、资源文件索引，供读取时恢复
        // TODO: 添加保存工程成功、失败回调
        audioEditor.saveProject((i, s) -> {});

        // 保存项目自有属性
        model.saveProjectData(audioEditor.getProjectData(audioEditor.getProjectId()), list);
    }

    /**
     * Does nothing without both model and editor, or when no saved data converts to SDK data; in
     * that case lanes, lock time and lastIndex keep their current values.
     */
    public void readProject(){
        if(model == null || audioEditor == null){
            return;
        }

        // 恢复项目内容
        DMProjectData projectData = model.readProjectData();
        // TODO: 上次编辑内容丢失时如何恢复？
        // 自有属性恢复
        HAEDataProject haeProjectData = projectData == null ? null : projectData.toHAEData();
        if(haeProjectData != null){
            audioEditor.restoreProject(haeProjectData);
            // The saved lock position is restored before the lane list, so switchPlayWithDuration
            // can use it straight away.
            setLockPlayTime(projectData.getLockPlayTime());

            List<AEAudioLane> aeAudioLanes1 = projectData.getAeAudioLanes();
            // The saved lane entries replace the current ones rather than being merged with them.
            aeAudioLanes.clear();
            if(!Fusion.isEmpty(aeAudioLanes1)){
                aeAudioLanes.addAll(aeAudioLanes1);
            }

            lastIndex = projectData.getLastIndex();

            // 清理在HAE中已不存在的轨道索引，避免脏数据
            HashSet<Integer> activeIndexes = new HashSet<>();
            // Collects every lane index that any entry still references.
            if (!Fusion.isEmpty(aeAudioLanes)) {
                for (AEAudioLane lane : aeAudioLanes) {
                    if (lane == null || Fusion.isEmpty(lane.getIndexes())) {
                        continue;
                    }
                    activeIndexes.addAll(lane.getIndexes());
                }
            }

            List<HAEAudioLane> haeLanes = timeLine != null ? timeLine.getAllAudioLane() : null;
            // Cleanup runs only when some entry has indexes, so a project with no bindings keeps
            // all its timeline lanes.
            if (!Fusion.isEmpty(haeLanes) && !activeIndexes.isEmpty()) {
                // 计算在HAE中存在但未被aeAudioLanes引用的轨道
                List<Integer> invalidIndexes = new ArrayList<>();
                for (HAEAudioLane haeLane : haeLanes) {
                    if (haeLane == null) {
                        continue;
                    }
                    int laneIndex = haeLane.getIndex();
                    if (!activeIndexes.contains(laneIndex)) {
                        // 已在工程中删除但轨道仍残留在HAE中，标记为需要删除
                        invalidIndexes.add(laneIndex);
                    }
                }
                // 从后往前删除，避免索引错位
                invalidIndexes.sort(Collections.reverseOrder());
                // Deletes from the highest index down. For example, timeline lanes 0-3 with active
                // {0, 2} delete 3 and then 1, so 1 still points at the right lane after 3 is gone;
                // each deleteLane also shifts the entries' indexes.
                for (Integer invalidIndex : invalidIndexes) {
                    if (invalidIndex == null) {
                        continue;
                    }
                    // A failed deletion is logged and the loop continues with the next index.
                    try {
                        // 同时在HAE层面真正删除该轨道，保证列表和工程一致
                        deleteLane(invalidIndex, true);
                    } catch (Exception e) {
                        Log.w("HAEAudioManager", "readProject 同步删除轨道失败，index=" + invalidIndex, e);
                    }
                }
            }
        }
    }


    public void setSolo() {
        // Sets every lane, including any intended to stay audible, to mute value 2. The lane list
        // is fetched again on each pass.
        for (int i = 0; i < timeLine.getAllAudioLane().size(); i++) {
            timeLine.getAllAudioLane().get(i).setMute(2);
        }
    }

    public void resetSolo() {
        // Puts every lane back to mute value 0.
        for (int i = 0; i < timeLine.getAllAudioLane().size(); i++) {
            timeLine.getAllAudioLane().get(i).setMute(0);
        }
    }

    /**
     * 初始化录音功能：将录音轨道设为静音，并记录当前时间线位置
     * 
     * @param laneIndex 要录音的轨道索引
     */
    public void initRecordWithPlayLane(int laneIndex){
        // Out-of-range indexes are ignored, and no recording state is stored for them.
        if (laneIndex < 0 || laneIndex >= timeLine.getAllAudioLane().size()) return;
        
        // 保存当前录音轨道索引
        currentRecordLaneIndex = laneIndex;
        
        // 将录音轨道设为静音
        HAEAudioLane laneToRecord = timeLine.getAllAudioLane().get(laneIndex);
        // Only the target lane is changed; other lanes keep their mute values.
        laneToRecord.setMute(2);

        // 记录录音开始时的总时间线位置（用于恢复，仅作为快照，不用于播放）
        currentRecordStartTime = timeLine.getCurrentTime();
    }

    /**
     * 录音完成后恢复轨道状态
     * 将录音轨道恢复为正常状态，并将时间线还原到录音前的位置
     */
    public void recordFinishWithRecoveryLane(){
        // Uses the index stored by initRecordWithPlayLane and does nothing if no recording was
        // started or the lane count has dropped below it.
        if (currentRecordLaneIndex < 0 || currentRecordLaneIndex >= timeLine.getAllAudioLane().size()) return;

        // 恢复录音轨道为正常状态
        HAEAudioLane recordedLane = timeLine.getAllAudioLane().get(currentRecordLaneIndex); 
        recordedLane.setMute(0);
        
        // Moves the cursor back to where it was when recording began.
        timeLine.setCurrentTime(currentRecordStartTime);//还原至录音前的状态
        
        // 清除录音状态
        currentRecordLaneIndex = -1;
        currentRecordStartTime = 0;
    }

    /**
     * 准播放模式：将录音文件作为预览素材放入录音轨道（原轨道已有素材时放入新建轨道），
     * 其他轨道保持不变，用于和其他轨道一起播放
     * 
     * @param laneIndex 要录音的轨道索引
     * @param recordFilePath 录音文件路径（用于预览）
     * @return 是否成功进入准播放模式
     */
    public boolean initPreviewWithRecordAndOtherLanes(int laneIndex, String recordFilePath){
        // 校验参数
        if (timeLine == null || laneIndex < 0 || laneIndex >= timeLine.getAllAudioLane().size()) {
            // Returns false before touching any preview field when the lane index is out of range
            // or the timeline is missing.
            return false;
        }
        
        // 校验录音文件
        File recordFile = new File(recordFilePath);
        // The file must already exist on disk; its path is also used as the asset source.
        if (!recordFile.exists()) {
            return false;
        }
        
        HAEAudioLane targetLane = timeLine.getAudioLane(laneIndex);
        
        // 校验轨道是否存在
        if (targetLane == null) {
            return false;
        }
        
        // 初始化预览录音信息（默认使用原轨道）
        tempPreviewOriginalRecordLaneIndex = laneIndex;
        tempPreviewCreatedNewLane = false;
        
        // 判断目标轨道是否存在素材
        List<HAEAsset> originalAssets = targetLane.getAssets();
        // This choice decides whether the preview shares the target lane or gets a lane of its
        // own.
        boolean originalHasAsset = !Fusion.isEmpty(originalAssets);
        
        // 准播放模式：不静音其他轨道，保持所有轨道正常播放
        
        if (originalHasAsset) {
            // 如果存在素材，放到新轨道上（避免影响原轨道）
            try {
                // The new lane gets the same mute value as any appended lane under the solo rule,
                // and it is not added to aeAudioLanes.
                HAEAudioLane preview_mix_lane = appendBaseLane();//轨道是普通轨道
                tempPreviewRecordLaneIndex = preview_mix_lane.getIndex();
                // Set before the asset is appended, so if appending throws, recoveryPreviewState
                // still finds the new empty lane and removes it.
                tempPreviewCreatedNewLane = true;
                
                // 在新轨道追加录音素材，起始位置为 0
                HAEAudioAsset previewAsset = preview_mix_lane.appendAudioAsset(recordFilePath, 0);
                tempPreviewRecordAsset = previewAsset;
                
                // A null asset still counts as success, with tempPreviewRecordAsset left null.
                if (previewAsset != null) {
                    previewAsset.setAudioName(recordFile.getName());//设置一个伪素材名称
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            // 如果不存在素材，直接在原轨道上准录
            tempPreviewRecordLaneIndex = laneIndex;
            
            try {
                // 在原轨道上追加录音素材，起始位置为 0
                HAEAudioAsset previewAsset = targetLane.appendAudioAsset(recordFilePath, 0);
                tempPreviewRecordAsset = previewAsset;
                
                if (previewAsset != null) {
                    previewAsset.setAudioName(recordFile.getName());
                }
            } catch (Exception e) {
                return false;
            }
        }
        
        // True means the preview asset (or the attempt at one) sits at time 0 on
        // tempPreviewRecordLaneIndex.
        return true;
    }
    /**
     * 移除预览素材并恢复预览状态
     */
    public void recoveryPreviewState(){
        // 不存在预览状态时不做处理
        if (tempPreviewRecordLaneIndex < 0) {
            // Nothing to undo when no preview was set up.
            return;
        }

        // 移除预览录音素材
        if (tempPreviewRecordLaneIndex < timeLine.getAllAudioLane().size()) {
            // Only runs while the stored lane index still lies within the current lane count.
            HAEAudioLane previewLane = timeLine.getAudioLane(tempPreviewRecordLaneIndex);
            if (previewLane != null && tempPreviewRecordAsset != null) {
                try {
                    // 从预览轨道移除录音素材
                    int previewAssetIndex = tempPreviewRecordAsset.getIndex();
                    // Uses the asset's current index and removes it only when that index lies
                    // inside the lane's asset list; errors are swallowed.
                    if (previewAssetIndex >= 0 && previewAssetIndex < previewLane.getAssets().size()) {
                        previewLane.removeAsset(previewAssetIndex, true);
                    }
                } catch (Exception e) {
                    // 忽略移除失败
                }
            }
        }

        // Only a lane created for the preview is ever removed, and only once it has no assets
        // left.
        if(tempPreviewCreatedNewLane){
            if (tempPreviewRecordLaneIndex >= 0 && tempPreviewRecordLaneIndex < timeLine.getAllAudioLane().size()) {
                try {
                    // 检查轨道是否为空（可能已经没有素材了）
                    HAEAudioLane previewLane = timeLine.getAudioLane(tempPreviewRecordLaneIndex);
                    // An original lane that held the preview is never deleted here, even if it is
                    // now empty.
                    if (previewLane != null && Fusion.isEmpty(previewLane.getAssets())) {
                        // 删除空轨道
                        timeLine.removeAudioLane(tempPreviewRecordLaneIndex);
                    }
                } catch (Exception e) {
                    // 忽略删除失败
                }
            }
        }

        // 清除预览状态
        tempPreviewRecordLaneIndex = -1;
        // All four preview fields are reset together, so a later call returns early at the first
        // check.
        tempPreviewOriginalRecordLaneIndex = -1;
        tempPreviewCreatedNewLane = false;
        tempPreviewRecordAsset = null;
    }

    public void addAssetToLane(HAEAudioLane haeAudioLane, List<HAEAudioAsset> isCopyHaeAudioAsset){
        // Inserting at the current size places the assets after all existing ones.
        insertAssetToLane(haeAudioLane, haeAudioLane.getAssets().size(), isCopyHaeAudioAsset);
    }

    /**
     * 按指定位置插入素材
     * 
     * @param audioLane 目标轨道
     * @param insertIndex 插入位置（0为第一个素材前，size为最后）
     * @param assets 待插入的素材列表
     */
    public void insertAssetToLane(HAEAudioLane audioLane, int insertIndex, List<HAEAudioAsset> assets) {
        // insertIndex must be between 0 and the current asset count, or addAll throws
        // IndexOutOfBoundsException.
        List<HAEAsset> curSortList = new ArrayList<>(audioLane.getAssets());
        curSortList.addAll(insertIndex, assets);

        // 清空原有素材后重新塞入并更新位置
        audioLane.removeAllAssets();

        // Relays the whole lane back to back from 0, removing any gaps. For example, durations
        // 3000 and 2000 with a 1500 asset inserted at 1 give 0-3000, 3000-4500 and 4500-6500.
        int startTime = 0;
        for (int i = 0; i < curSortList.size(); i++) {
            HAEAsset curAsset = curSortList.get(i);
            long duration = curAsset.getDuration();
            curAsset.a(i);
            // Each asset's start is the previous asset's end, so assets can never overlap after
            // this step.
            curAsset.setStartTime(startTime);
            curAsset.setEndTime(startTime + duration);
            startTime += duration;
            audioLane.getAssets().add(curAsset);
        }
        
        // Called after the assets are re-added, as in pasteClipboardAssetsByMixModel.
        audioLane.b();
        audioLane.a();
    }

    /**
     * 移动音频素材位置
     *
     * @param haeLaneIndex       素材所在轨道
     * @param haeAudioAssetIndex 素材索引
     * @param step               移动步进（ms）
     */
    public int moveAssetPosition(int haeLaneIndex, int haeAudioAssetIndex, int step){
        // 素材原轨道位置索引
        HAEAudioLane targetLane = HAEAudioManager.getInstance().getTimeLine().getAudioLane(haeLaneIndex);
        // Assumes the asset list is in time order, since the neighbours are taken by asset index
        // minus one and plus one.
        HAEAudioAsset targetAsset = (HAEAudioAsset) targetLane.getAssetByIndex(haeAudioAssetIndex);

        if (targetAsset != null) {
            HAEAsset neighbor;
            // Left moves are capped at the previous asset's end. For example, an asset at
            // 5000-8000 with a neighbour ending at 4000 and step -1500 gets step -1000.
            if (step < 0) {
                neighbor = targetLane.getAssetByIndex(haeAudioAssetIndex - 1);
                if (neighbor != null && targetAsset.getStartTime() + step < neighbor.getEndTime()) {
                    step = (int) (neighbor.getEndTime() - targetAsset.getStartTime());
                }
            } else if (step > 0) {
                neighbor = targetLane.getAssetByIndex(haeAudioAssetIndex + 1);
                // Right moves are capped at the next asset's start. For example, an asset ending
                // at 8000 with a neighbour starting at 9000 and step 2000 gets step 1000.
                if (neighbor != null && targetAsset.getEndTime() + step > neighbor.getStartTime()) {
                    step = (int) (neighbor.getStartTime() - targetAsset.getEndTime());
                }
            }
            // 不允许移动到时间线起点之前
            if(targetAsset.getStartTime() + step < 0){
                // Applied last, so a first asset at 300 asked to move -1000 moves only -300.
                step = (int) -targetAsset.getStartTime();
            }

            // The return value is the step actually applied, which may be smaller than requested;
            // it is 0 when no asset exists at that index.
            targetAsset.movePosition(step);
            return step;
        }

        return 0;
    }
    /**
     * 移动音频轨道位置
     */
    public int moveLanePosition(int index, int step){
        // Zero steps and empty lanes return 0 without changing anything.
        if(step == 0){
            return 0;
        }

        HAEAudioLane targetLane = HAEAudioManager.getInstance().getTimeLine().getAudioLane(index);
        if(targetLane != null) {
            List<HAEAsset> assets = targetLane.getAssets();
            if(Fusion.isEmpty(assets)){
                return 0;
            }

            //不允许移动到时间线起点之前
            if(assets.get(0).getStartTime() + step < 0){
                // The clamp uses the first asset in the list, so the lane as a whole stops at time
                // 0. For example, a first start of 400 with step -1000 becomes -400.
                step = (int) -assets.get(0).getStartTime();
            }

            if (step > 0) {//右移
                // 按起始时间递减排序，从尾部向头部移动
                List<HAEAsset> sortedAssets = new ArrayList<>(assets);
                // Right moves go from the latest start to the earliest, so no asset is ever moved
                // onto a later one that has not moved yet.
                sortedAssets.sort((o1, o2) -> (int) (o2.getStartTime() - o1.getStartTime()));
                for (HAEAsset asset:sortedAssets) {
                    asset.movePosition(step);
                }
            }else {//左移
                // Left moves go in list order, the mirror of the right-move ordering.
                for (HAEAsset asset : assets) {
                    asset.movePosition(step);
                }
            }
            return step;
        }
        return 0;
    }

    /**
     * 移动所有轨道
     */
    public void moveAllLanePosition(int step){
        List<HAEAudioLane> allAudioLane = timeLine.getAllAudioLane();
        if(Fusion.isEmpty(allAudioLane)){
            return;
        }

        // Each lane is clamped on its own. For example, step -1000 moves a lane starting at 3000
        // by -1000 but a lane starting at 400 by only -400.
        for (HAEAudioLane audioLane: allAudioLane) {
            moveLanePosition(audioLane.getIndex(), step);
        }
    }


    public List<AEAudioLane> formatAeLanes(){
        //格式化后的轨道集合，形式就是轨道绑定索引集合指向重新计数的轨道index
        List<AEAudioLane> aeAudioLaneList = new ArrayList<>();
        // Works on new AEAudioLane objects and only calls setIndexes on them, so the live entries
        // keep their indexes.
        aeAudioLanes.forEach(item -> aeAudioLaneList.add(new AEAudioLane(item)));
        if(Fusion.isEmpty(aeAudioLaneList)){
            return null;
        }

        // Either null return means saveProject stores no lane list.
        List<HAEAudioLane> haeAudioLaneList = new ArrayList<>(HAEAudioManager.getInstance().getAllLanes());
        if(Fusion.isEmpty(haeAudioLaneList)){
            return null;
        }

        //除去空轨道
        Map<Integer, Integer> newIndexMap = new HashMap<>();
        // Sorting by timeline index makes the new numbers follow the old lane order.
        haeAudioLaneList.sort(Comparator.comparingInt(HAELane::getIndex));
        int newIndex = 0;
        // Only lanes with assets get a new number. For example, lanes 0 (assets), 1 (empty) and 2
        // (assets) map 0 to 0 and 2 to 1.
        for (HAEAudioLane haeAudioLane: haeAudioLaneList){
            if(Fusion.isEmpty(haeAudioLane.getAssets())){
                continue;
            }

            newIndexMap.put(haeAudioLane.getIndex(), newIndex);
            newIndex++;
        }

        // Indexes of empty or vanished lanes are dropped. With the map above, an entry {1, 2}
        // becomes {1}.
        aeAudioLaneList.forEach(aeLane -> {
            HashSet<Integer> newIndexSet = new HashSet<>();
            aeLane.getIndexes().forEach(index -> {
                // 所有存在的轨道index
                // 1、先检索老的索引是否不为空轨道
                // 2、如果存在，将新的索引存入set
                // 3、如果不存在则抛弃
                if(newIndexMap.containsKey(index)){
                    newIndexSet.add(newIndexMap.get(index));
                }
            });

            aeLane.setIndexes(newIndexSet);
        });

        return aeAudioLaneList;
    }

    /**
     * 按照「叠加缓存」模式粘贴
     */
    public boolean pasteClipboardAssetsByMixModel(HAEAudioLane targetLane, List<HAEAudioAsset> haeAudioAssets, long pastePoint){
        // Returns false for a null lane or an empty clipboard and leaves the lane untouched.
        if(targetLane == null || Fusion.isEmpty(haeAudioAssets)){
            return false;
        }

        // Moves the whole group so its first asset starts at pastePoint while keeping the gaps
        // between assets. For example, clipboard starts of 2000 and 5000 pasted at 10000 land at
        // 10000 and 13000.
        long offset = pastePoint - haeAudioAssets.get(0).getStartTime();
        for (int i = 0; i < haeAudioAssets.size(); i++) {
            HAEAudioAsset haeAudioAsset = haeAudioAssets.get(i);
            // The passed asset objects themselves are renumbered and moved, not copies of them.
            haeAudioAsset.a(i);
            haeAudioAsset.movePosition(offset);
            // Lane index is set to 0 whatever the target lane's index is.
            haeAudioAsset.setLaneIndex(0);
            // Assets are added without re-laying out the lane, so they may overlap existing
            // assets.
            targetLane.getAssets().add(haeAudioAsset);
        }

        // 重新计算轨道起始位置，这里必须要写
        targetLane.b();
        targetLane.a();
        return true;
    }

    /**
     * 按照「追加」模式粘贴
     */
    public boolean pasteClipboardAssetsByAppendModel(HAEAudioLane targetLane, List<HAEAudioAsset> haeAudioAssets){
        // Appends after the last asset, then re-lays out the whole lane back to back from 0.
        if(targetLane == null || Fusion.isEmpty(haeAudioAssets)){
            return false;
        }

        addAssetToLane(targetLane, haeAudioAssets);
        return true;
    }

    /**
     * 按照「插入」模式粘贴
     */
    public boolean pasteClipboardAssetsByInsertModel(HAEAudioLane targetLane, List<HAEAudioAsset> haeAudioAssets, long pastePoint){
        // Like the other paste modes, returns false for a null lane or an empty clipboard.
        if(targetLane == null || Fusion.isEmpty(haeAudioAssets)){
            return false;
        }

        // The snapshot is taken before any split; insertAssetToLane reads the lane again
        // afterwards, so a split-off part is still included in the layout.
        List<HAEAsset> curSortList = new ArrayList<>(targetLane.getAssets());
        // 如果轨道为空数据，直接拼接即可
        if (Fusion.isEmpty(curSortList)) {
            // An empty lane has no point to match, so the assets simply start at 0.
            addAssetToLane(targetLane, haeAudioAssets);
            return true;
        }

        // 计算插入位
        // 找出插入点所在的素材，并确定新素材要插入的位置；未找到时插入到开头
        int insertIndex = 0;

        // Checks each asset in turn and stops at the first match; if no asset matches, insertIndex
        // stays 0 and the paste goes first.
        for (int i = 0; i < curSortList.size(); i++) {
            HAEAudioAsset asset = (HAEAudioAsset) curSortList.get(i);
            // A point within 1000 ms of a start inserts before that asset. With assets at 0-3000
            // and 3000-6000, pastePoint 3400 matches the first asset's end first and inserts at 1.
            if (Math.abs(asset.getStartTime() - pastePoint) < 1000) {
                insertIndex = i;
                // 拼接到该素材的前面
                break;
            }

            // A point within 1000 ms of an end inserts after that asset, but only if the start
            // test above did not match first.
            if (Math.abs(asset.getEndTime() - pastePoint) < 1000) {
                insertIndex = i + 1;
                // 拼接到该素材的后面
                break;
            }

            // 插入点在此素材的中间，需要拆分
            if (asset.getStartTime() < pastePoint && asset.getEndTime() > pastePoint) {
                // 先拆分该素材
                targetLane.splitAsset(i, pastePoint - asset.getStartTime());
                // 拼接到第二部分的前面（拆分后产生的新素材，索引为 i+1）
                insertIndex = i + 1;
                break;
            }
        }

        // Puts the assets at the chosen index and re-lays out the lane back to back. For example,
        // pastePoint 4500 on 0-3000 and 3000-6000 splits the second asset 1500 ms in and inserts
        // at index 2.
        insertAssetToLane(targetLane, insertIndex, haeAudioAssets);

        return true;
    }

}
