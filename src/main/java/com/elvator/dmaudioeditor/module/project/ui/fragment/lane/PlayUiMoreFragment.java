/*
 * Builds the voice-driven "more" menu for the audio editor's playback screen and carries out each
 * command on one lane, or on one asset within that lane. The menu is rebuilt from three pieces of
 * state: an optional start/end selection in timeline milliseconds, a nullable lane, and a nullable
 * asset. When an asset is set, commands act on that asset only. Otherwise they search the lane's
 * assets for the one under the cursor or selection. Edits go through HAEAudioManager's timeline
 * and the lane's split and remove calls. Selection changes are broadcast as PlayEditMoreEvent on
 * RxBus, and copy or cut results are placed in the manager's clipboard list before the clipboard
 * fragment is opened.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.AEAudioLane;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorAddVoiceFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.export.ProjectExportFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.PlayEditMoreEvent;
import com.elvator.dmaudioeditor.rx.events.PlayTagOpenEvent;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu fragment listing commands such as play, selection, mute, trim, split, copy, cut, paste,
 * export and jump. Its state is kept between clicks and re-rendered through refreshListView or
 * refreshModel.
 */
public class PlayUiMoreFragment extends AEFragment {
    /**
     * 控制操作精度的 SP key
     */
    public static final String TRIM_ADJUST_TIME_KEY = "trim_adjust_time";
    /**
     * 播放时间点锁定
     */
    public static final String PLAY_TIME_POS_LOCK = "play_time_pos_lock";
    /**
     * Lane the commands act on. It may be null, in which case fillListView hides the lane-only
     * commands and the edit methods stop with a spoken message.
     */
    private final HAEAudioLane haeAudioLane;
    /**
     * Single asset being edited, or null for whole-lane mode. Split, trim and cut reassign it to
     * the piece that remains after the lane changes, and cut sets it to null once the asset is
     * removed.
     */
    private HAEAudioAsset audioAsset;
    /**
     * Cursor-lock flag, read from preferences at construction and written back by switchTag.
     */
    private boolean openTag;
    /**
     * Last playback position seen, in milliseconds. It is used only to build the play item's
     * "current position" text and to skip updates that repeat the same time.
     */
    private long currentTime;
    //选择操作的开始时间
    private long editStartTagTime = -1;
    //选择操作的结束时间
    private long editEndTagTime = -1;
    //设置音量时记录音量
    private float assertVolume = 0;
    //单击键移动的时间
    private final int trimAdjustTime;


    /**
     * Captures the playback position and the cursor-lock and step-size preferences at
     * construction. The step size defaults to 20 when the preference is missing. A start or end
     * time of zero or less is stored as -1, meaning "not set", so a selection passed in at exactly
     * 0 ms arrives unset.
     */
    public PlayUiMoreFragment(CommonListActivity aenHost, HAEAudioLane haeAudioLane, HAEAudioAsset assetWrap, long editStartTagTime, long editEndTagTime) {
        super(aenHost);
        this.haeAudioLane = haeAudioLane;
        this.audioAsset = assetWrap;
        // The default false applies when the preference has never been written.
        this.openTag = (boolean) AppConfig.getInstance().getValue(PreferencesKeys.booleanKey(PLAY_TIME_POS_LOCK),false);
        this.currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        this.editStartTagTime = editStartTagTime <= 0 ? -1 : editStartTagTime;
        this.editEndTagTime = editEndTagTime <= 0 ? -1 : editEndTagTime;
        // Step size in milliseconds for each move-left or move-right command. For example, with
        // the default 20, a start point at 1000 moves to 980 or to 1020.
        this.trimAdjustTime = (int) AppConfig.getInstance().getValue(PreferencesKeys.intKey(TRIM_ADJUST_TIME_KEY), 20);
        // The volume is remembered so that turning mute off can restore it. A volume of 0 is
        // recorded as 1, so an asset that starts out silent is unmuted at 1.
        if(assetWrap != null)
            assertVolume = assetWrap.getVolume() == 0 ? 1f : assetWrap.getVolume();
    }

    /**
     * Subscribes to playback-state events so the play items follow the player while this menu is
     * shown.
     */
    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Matching events are delivered to rxBusEvent below.
        addObservable(ProjectPlayStateEvent.class);
    }

    /**
     * Keeps the play items in step with the player. It rewrites the position text only when the
     * event has a real time (not -1) that differs from the last one. It rewrites the play and
     * play-from-start labels whenever the event has a state.
     */
    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof ProjectPlayStateEvent) {
            ProjectPlayStateEvent event = (ProjectPlayStateEvent) object;
            long time = event.getTime();
            if (time != -1 && currentTime != time) {
                this.currentTime = time;
                // The time is cast to int before formatting, which assumes the position fits in an
                // int number of milliseconds.
                updateItemDesc2(R.string.play, "当前位于" + Util.getDurationTimeString((int) time));
            }
            PlayState playState = event.getState();
            if (playState != null) {
                // The play-from-start item is updated as well even if it is not in the list.
                // updateItem looks it up by string id.
                updateItem(R.string.play, playState == PlayState.PLAYING ? "点击暂停" : "点击播放");
                updateItem(R.string.play_from_start_point, playState == PlayState.PLAYING ? "点击暂停" : "点击播放");
            }
        }
    }

    /**
     * Builds the menu from the current state. With no start point, it shows set-start, trim and
     * plain split/copy/cut/paste. With a start point, it shows play-from-start, start-point moves,
     * set-end and the range commands. End-point moves appear only after an end point is set. Mute
     * and all lane edits appear only when a lane exists.
     */
    @Override
    public void fillListView(List<ListItem> listItems) {
        // Read once so that both play items show the same label.
        PlayState playState = HAEAudioManager.getInstance().getPlayState();
        listItems.add(new CmdListItem(R.string.play, mActivity.getString(R.string.play),
                (playState == PlayState.PLAYING ? "点击暂停" : "点击播放"), "当前位于" + Util.getDurationTimeString((int) this.currentTime)));
        //设置了起始点
        if (this.editStartTagTime >= 0) {
            listItems.add(new CmdListItem(R.string.play_from_start_point, mActivity.getString(R.string.play_from_start_point),
                    (playState == PlayState.PLAYING ? "点击暂停" : "点击播放"), getStartPosDesc()));
            listItems.add(new CmdListItem(R.string.move_start_point_left, mActivity.getString(R.string.move_start_point_left)));
            listItems.add(new CmdListItem(R.string.move_start_point_right, mActivity.getString(R.string.move_start_point_right)));
            listItems.add(new CmdListItem(R.string.set_end_point, mActivity.getString(R.string.set_end_point), getEndPosDesc()));
            if (this.editEndTagTime >= 0) {
                listItems.add(new CmdListItem(R.string.move_end_point_left, mActivity.getString(R.string.move_end_point_left)));
                listItems.add(new CmdListItem(R.string.move_end_point_right, mActivity.getString(R.string.move_end_point_right)));
            }
        } else {
            listItems.add(new CmdListItem(R.string.set_start_point, mActivity.getString(R.string.set_start_point)));
        }
        //有轨道时添加静音开关
        if (this.haeAudioLane != null) {
            //音频静音判断
            if (this.audioAsset != null) {
                boolean isOn = this.audioAsset.getVolume() == 0;
                listItems.add(new CmdListItem(R.string.audio_mute, mActivity.getString(R.string.audio_mute), (isOn ? "已开启" : "已关闭")));
            } else {
                boolean isOn = this.haeAudioLane.getMute() == 2;
                listItems.add(new CmdListItem(R.string.audio_mute, mActivity.getString(R.string.audio_mute), (isOn ? "已开启" : "已关闭")));
            }
        }
        //是否设置了起始点未设置时要添加裁切功能
        if (this.editStartTagTime == -1) {
            listItems.add(new CmdListItem(R.string.trim_to_end, mActivity.getString(R.string.trim_to_end), "自动从当前位置，到所在资源的结尾处全部修剪"));
            listItems.add(new CmdListItem(R.string.trim_to_start, mActivity.getString(R.string.trim_to_start), "将该片段最开始的位置到当前光标所停留的位置全部修剪掉"));
        }
        //有轨道
        if (this.haeAudioLane != null) {
            //是否已设置了开始点
            if (this.editStartTagTime >= 0) {
                listItems.add(new CmdListItem(R.string.split_to_end, mActivity.getString(R.string.split_to_end)));
                listItems.add(new CmdListItem(R.string.audio_copy_from_start, mActivity.getString(R.string.audio_copy_from_start)));
                listItems.add(new CmdListItem(R.string.audio_cut_to_end, mActivity.getString(R.string.audio_cut_to_end)));
                listItems.add(new CmdListItem(R.string.audio_export_from_start, mActivity.getString(R.string.audio_export_from_start)));
                listItems.add(new CmdListItem(R.string.audio_unselect, mActivity.getString(R.string.audio_unselect)));
            } else {
                listItems.add(new CmdListItem(R.string.split, mActivity.getString(R.string.split), "从此处对音频进行分割"));
                listItems.add(new CmdListItem(R.string.audio_copy, mActivity.getString(R.string.audio_copy), "复制整个音频数据到剪贴板"));
                listItems.add(new CmdListItem(R.string.audio_cut, mActivity.getString(R.string.audio_cut), "剪切整个音频或轨道数据到剪贴板"));
                listItems.add(new CmdListItem(R.string.audio_paste, mActivity.getString(R.string.audio_paste), "粘贴剪贴板上的音频数据到当前光标所在位置"));
            }
        }
        //时间跳转功能
        listItems.add(new CmdListItem(R.string.play_ui_time_intent, mActivity.getString(R.string.play_ui_time_intent)));
        //位置标注跳转
        listItems.add(new CmdListItem(R.string.play_ui_position_intent, mActivity.getString(R.string.play_ui_position_intent)));
        //光标锁定按钮
        listItems.add(new CmdListItem(R.string.play_ui_open_tag, mActivity.getString(R.string.play_ui_open_tag), (!this.openTag ? "已关闭" : "已开启"), "锁定后，编辑光标将不跟随播放位置，仅手动更改播放位置，如快进快退、时间跳转后，编辑光标才会跟随。"));
    }

    /**
     * The start point is formatted as an int millisecond duration, followed by a note that
     * playback runs from the start point to the end point.
     */
    private String getStartPosDesc() {
        return Util.getDurationTimeString((int) this.editStartTagTime) + "，音频将从起始点播放至结束点";
    }

    /**
     * Any negative end time is shown as a hint to set one. Otherwise the formatted end time is
     * shown.
     */
    private String getEndPosDesc() {
        return this.editEndTagTime < 0 ? "未设置，点击将当前播放位置设置为结束点" : Util.getDurationTimeString((int) this.editEndTagTime);
    }

    /**
     * Dispatches a clicked menu item by its string-resource id. Before any command it clears
     * queued speech and sends a fixed marker to forced speech. Each branch that changes the
     * selection posts a new PlayEditMoreEvent, so listeners receive the updated start and end (-1
     * when unset).
     */
    @Override
    public void onCmdItemClicked(CmdListItem listItem) {
        SessionManager.getInstance().clearRemainSpeakItems();
        Fusion.syncForceTTS("[p100]");
        if (listItem.cmdStrId == R.string.play_ui_open_tag) {
            switchTag(listItem);
        } else if (listItem.cmdStrId == R.string.set_start_point) {
            // The start point is taken from the timeline's live position, not from the cached
            // currentTime field.
            this.editStartTagTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
            Fusion.syncForceTTS("起始点设置成功");
            this.refreshListView();
            RxBus.getInstance().post(PlayEditMoreEvent.class, new PlayEditMoreEvent(this.editStartTagTime, this.editEndTagTime));
        } else if (listItem.cmdStrId == R.string.set_end_point) {
            // An end point needs a start point and must be strictly later than it. For example,
            // with a start of 5000, a cursor at 5000 is rejected and a cursor at 5001 is accepted.
            if (this.editStartTagTime == -1) {
                Fusion.syncForceTTS("请先设置起始点");
                return;
            }
            long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
            if (currentTime <= this.editStartTagTime) {
                Fusion.syncForceTTS("结束点必须大于起始点");
                return;
            }
            this.editEndTagTime = currentTime;
            listItem.cmdDes = Util.getDurationTimeString((int) currentTime);
            // Playback is paused once the end point is set, so the cursor stays at the point just
            // chosen.
            HAEAudioManager.getInstance().pause();
            // refreshListView rebuilds the list, which adds the end-point move items that
            // fillListView shows only once an end time exists.
            this.refreshListView();
            Fusion.syncForceTTS("结束点设置成功");
            RxBus.getInstance().post(PlayEditMoreEvent.class, new PlayEditMoreEvent(editStartTagTime, editEndTagTime));
        } else if (listItem.cmdStrId == R.string.play) {
            // Play toggles. In asset mode the player is limited to the asset's own start and end
            // times. Otherwise it resumes normally.
            if (HAEAudioManager.getInstance().getPlayState() == PlayState.PLAYING) {
                HAEAudioManager.getInstance().pause();
            } else {
                if (this.audioAsset == null) {
                    HAEAudioManager.getInstance().switchPlay();
                } else {
                    HAEAudioManager.getInstance().switchPlayWithDuration(this.audioAsset.getStartTime(), this.audioAsset.getEndTime(), true);
                }
            }
        } else if (listItem.cmdStrId == R.string.play_from_start_point) {
            // When no end point is set, the range ends at the asset's end. Without an asset it
            // ends at the lane's end, and without a lane at the timeline duration.
            if (HAEAudioManager.getInstance().getPlayState() == PlayState.PLAYING) {
                HAEAudioManager.getInstance().pause();
                listItem.cmdDes = "点击播放";
            } else {
                // Without an asset, the lane end (or the timeline duration without a lane) is the
                // fallback when no end point is set.
                playWithEditStartAndEnd(audioAsset != null ? audioAsset.getEndTime() : this.haeAudioLane != null ? this.haeAudioLane.getEndTime() : HAEAudioManager.getInstance().timeLine.getDuration());
                listItem.cmdDes = "点击暂停";
            }
            // refreshModel is used here and not refreshListView because only the item's label
            // changed, not which items are listed.
            this.refreshModel();
        } else if (listItem.cmdStrId == R.string.move_start_point_left) {
            if (this.editStartTagTime < 0) {
                Fusion.syncForceTTS("请先设置起始点");
                return;
            }
            // The start point cannot go below zero. For example, with a step of 20, a start of 15
            // is rejected because 15 - 20 < 0.
            if (editStartTagTime - trimAdjustTime < 0) {
                Fusion.syncForceTTS("起始点不能小于0");
                return;
            }
            this.editStartTagTime = this.editStartTagTime - trimAdjustTime;
            Fusion.syncForceTTS(TimeUtil.formatDurationWithMs(editStartTagTime));
            Fusion.changeListItemDesc2(getListModel(), R.string.play_from_start_point, getStartPosDesc());
            this.refreshModel();
            RxBus.getInstance().post(PlayEditMoreEvent.class, new PlayEditMoreEvent(editStartTagTime, editEndTagTime));
        } else if (listItem.cmdStrId == R.string.move_start_point_right) {
            if (this.editStartTagTime < 0) {
                Fusion.syncForceTTS("请先设置起始点");
                return;
            }
            // With an end point set, the start must stay strictly below it. For example, start
            // 980, end 1000 and step 20 give a target of 1000, which is rejected. Without an end
            // point there is no upper bound here.
            long target = editStartTagTime + trimAdjustTime;
            if (this.editEndTagTime >= 0 && target >= this.editEndTagTime) {
                Fusion.syncForceTTS("起始点不能大于等于结束点");
                return;
            }
            this.editStartTagTime = target;
            Fusion.syncForceTTS(TimeUtil.formatDurationWithMs(editStartTagTime));
            Fusion.changeListItemDesc2(getListModel(), R.string.play_from_start_point, getStartPosDesc());
            this.refreshModel();
            RxBus.getInstance().post(PlayEditMoreEvent.class, new PlayEditMoreEvent(editStartTagTime, editEndTagTime));
        } else if (listItem.cmdStrId == R.string.move_end_point_left) {
            if (this.editEndTagTime < 0) {
                Fusion.syncForceTTS("请先设置结束点");
                return;
            }
            // After the move the end must stay strictly above the start. For example, start 500,
            // end 520 and step 20 give 500, which is rejected.
            if (this.editEndTagTime - trimAdjustTime <= this.editStartTagTime) {
                Fusion.syncForceTTS("结束点必须大于起始点");
                return;
            }
            this.editEndTagTime = this.editEndTagTime - trimAdjustTime;
            Fusion.syncForceTTS(TimeUtil.formatDurationWithMs(editEndTagTime));
            Fusion.changeListItemDesc(getListModel(), R.string.set_end_point, getEndPosDesc());
            this.refreshModel();
            RxBus.getInstance().post(PlayEditMoreEvent.class, new PlayEditMoreEvent(editStartTagTime, editEndTagTime));
        } else if (listItem.cmdStrId == R.string.move_end_point_right) {
            if (this.editEndTagTime < 0) {
                Fusion.syncForceTTS("请先设置结束点");
                return;
            }
            // The end point cannot pass the end of the asset, or the lane, or the whole timeline,
            // in that order of preference. A target exactly equal to that end is allowed.
            long target = this.editEndTagTime + trimAdjustTime;
            //单条音频
            long endTime;
            if (this.audioAsset != null) {
                endTime = audioAsset.getEndTime();
            } else {
                endTime = this.haeAudioLane != null ? this.haeAudioLane.getEndTime() : HAEAudioManager.getInstance().timeLine.getDuration();
            }
            if (target > endTime) {
                Fusion.syncForceTTS("结束点不能超出音频范围");
                return;
            }
            this.editEndTagTime = target;
            Fusion.syncForceTTS(TimeUtil.formatDurationWithMs(editEndTagTime));
            Fusion.changeListItemDesc(getListModel(), R.string.set_end_point, getEndPosDesc());
            this.refreshModel();
            RxBus.getInstance().post(PlayEditMoreEvent.class, new PlayEditMoreEvent(editStartTagTime, editEndTagTime));
        } else if (listItem.cmdStrId == R.string.audio_mute) {
            //单条音频
            if (this.audioAsset != null) {
                // Asset mute swaps the volume between 0 and the remembered volume, so turning mute
                // off restores the level captured in the constructor.
                boolean tag = this.audioAsset.getVolume() == 0;
                this.audioAsset.setVolume(tag ? assertVolume : 0f);
                Fusion.syncForceTTS(tag ? "静音已关闭" : "静音已开启");
                listItem.cmdDes = tag ? "已关闭" : "已开启";
                this.refreshModel();
            } else if (this.haeAudioLane != null) {
                // Lane mute toggles between the values 2 and 0. The spoken text and the label are
                // both taken from the state before the toggle.
                boolean isOn = this.haeAudioLane.getMute() == 2;
                this.haeAudioLane.setMute(isOn ? 0 : 2);
                Fusion.syncForceTTS(!isOn ? "静音已开启" : "静音已关闭");
                listItem.cmdDes = !isOn ? "已开启" : "已关闭";
                this.refreshModel();
            }
        } else if (listItem.cmdStrId == R.string.trim_to_end) {
            trimToEnd();
        } else if (listItem.cmdStrId == R.string.trim_to_start) {
            trimToStart();
        } else if (listItem.cmdStrId == R.string.split) {
            split();
        } else if (listItem.cmdStrId == R.string.split_to_end) {
            splitToEnd();
        } else if (listItem.cmdStrId == R.string.audio_copy) {
            copy();
        } else if (listItem.cmdStrId == R.string.audio_copy_from_start) {
            copyFromStart(true);
        } else if (listItem.cmdStrId == R.string.audio_cut) {
            cut();
        } else if (listItem.cmdStrId == R.string.audio_cut_to_end) {
            cutFromStart();
        } else if (listItem.cmdStrId == R.string.audio_paste) {
            paste();
        } else if (listItem.cmdStrId == R.string.audio_export_from_start) {
            exportFromStart();
        } else if (listItem.cmdStrId == R.string.play_ui_time_intent) {
            setUiTimeIntent();
        } else if (listItem.cmdStrId == R.string.play_ui_position_intent) {
            setUiPositionIntent();
        } else if (listItem.cmdStrId == R.string.audio_unselect) {
            clearEditStartAndEndTime();
        }
    }

    /**
     * Flips the cursor lock, speaks the new state and updates the label. It then saves the value
     * so the next fragment starts with it, and broadcasts a PlayTagOpenEvent.
     */
    private void switchTag(CmdListItem listItem) {
        this.openTag = !this.openTag;
        listItem.cmdDes = this.openTag ? "已开启" : "已关闭";
        ToolUtil.syncPrompt(this.openTag ? "已开启" : "已关闭");
        this.refreshModel();
        AppConfig.getInstance().setValue(PreferencesKeys.booleanKey(PLAY_TIME_POS_LOCK),this.openTag);
        RxBus.getInstance().post(PlayTagOpenEvent.class, new PlayTagOpenEvent(this.openTag));
    }

    /**
     * Drops the selection and rebuilds the list so it returns to the no-selection layout. It
     * broadcasts -1 for both ends so listeners clear their markers too.
     */
    public void clearEditStartAndEndTime() {
        this.editStartTagTime = -1;
        this.editEndTagTime = -1;
        Fusion.syncForceTTS("已取消选择");
        this.refreshListView();
        RxBus.getInstance().post(PlayEditMoreEvent.class, new PlayEditMoreEvent(-1L, -1L));
    }

    /**
     * Plays from the start point to the end point, or to the given fallback end when no end is
     * set. It does nothing when no start point is set.
     */
    public void playWithEditStartAndEnd(long endTime) {
        if (this.editStartTagTime < 0)
            return;
        long end = this.editEndTagTime != -1 ? this.editEndTagTime : endTime;
        HAEAudioManager.getInstance().playWithStartAndEnd(this.editStartTagTime, end);
    }


    /**
     * 从当前位置修剪到音频结尾
     */
    private void trimToEnd() {
        // In asset mode the cursor must lie strictly inside the asset. The asset is split at the
        // cursor's offset from its start, the left piece is kept and becomes the current asset,
        // and the right piece at index + 1 is removed. For example, an asset spanning 10000–30000
        // with the cursor at 18000 is split at offset 8000, and only 10000–18000 remains.
        long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        } else if (this.audioAsset != null) {
            if (currentTime <= this.audioAsset.getStartTime()) {
                Fusion.syncForceTTS("当前位置必须大于音频的开始时间");
                return;
            }
            if (currentTime >= this.audioAsset.getEndTime()) {
                Fusion.syncForceTTS("当前位置必须小于音频的结束时间");
                return;
            }
            int assetIndex = this.audioAsset.getIndex();
            this.haeAudioLane.splitAsset(assetIndex, currentTime - this.audioAsset.getStartTime());
            this.audioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex);
            this.haeAudioLane.removeAsset(assetIndex + 1, true);
        } else {
            // Lane mode: the cursor must be after the lane start. The first asset whose span
            // includes the cursor (ends inclusive) is the one split.
            if (currentTime <= this.haeAudioLane.getStartTime()) {
                Fusion.syncForceTTS("当前位置必须大于轨道的开始时间");
                return;
            }
            List<HAEAsset> assets = this.haeAudioLane.getAssets();
            HAEAudioAsset audioAssetAssetWrap = null;
            if (assets != null && assets.size() > 0) {
                for (HAEAsset asset : assets) {
                    if (asset.getStartTime() <= currentTime && asset.getEndTime() >= currentTime) {
                        audioAssetAssetWrap = (HAEAudioAsset) asset;
                        break;
                    }
                }
            }
            if (audioAssetAssetWrap == null) {
                Fusion.syncForceTTS("当前位置没有音频");
                return;
            }
            int assetIndex = audioAssetAssetWrap.getIndex();
            this.haeAudioLane.splitAsset(assetIndex, currentTime - audioAssetAssetWrap.getStartTime());
            // After the split, every asset at an index above the kept left piece is removed. The
            // loop runs from high to low indexes so that each removal does not shift the indexes
            // still to be visited.
            for (int i = assets.size() - 1; i >= 0; i--) {
                if (i > assetIndex) {
                    this.haeAudioLane.removeAsset(i, true);
                }
            }
        }
        Fusion.syncForceTTS("修剪成功");
        this.refreshListView();
    }

    /**
     * 从片段开始处修剪到当前位置
     */
    private void trimToStart() {
        // In asset mode the checks are the same as in trimToEnd, but here the right piece at index
        // + 1 becomes the current asset before the left piece at the original index is removed.
        // The reference is taken first because the removal shifts the right piece down to the
        // original index.
        long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        } else if (this.audioAsset != null) {
            if (currentTime <= this.audioAsset.getStartTime()) {
                Fusion.syncForceTTS("当前位置必须大于音频的开始时间");
                return;
            }
            if (currentTime >= this.audioAsset.getEndTime()) {
                Fusion.syncForceTTS("当前位置必须小于音频的结束时间");
                return;
            }
            int assetIndex = this.audioAsset.getIndex();
            this.haeAudioLane.splitAsset(assetIndex, currentTime - this.audioAsset.getStartTime());
            this.audioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex + 1);
            this.haeAudioLane.removeAsset(assetIndex, true);
        } else {
            // Unlike trimToEnd, this lane branch does not compare the cursor with the lane start.
            // A cursor that matches no asset ends with the "no audio here" message.
            List<HAEAsset> assets = this.haeAudioLane.getAssets();
            HAEAudioAsset audioAssetAssetWrap = null;
            if (assets != null && !assets.isEmpty()) {
                for (HAEAsset asset : assets) {
                    if (asset.getStartTime() <= currentTime && asset.getEndTime() >= currentTime) {
                        audioAssetAssetWrap = (HAEAudioAsset) asset;
                        break;
                    }
                }
            }
            if (audioAssetAssetWrap == null) {
                Fusion.syncForceTTS("当前位置没有音频");
                return;
            }
            int assetIndex = audioAssetAssetWrap.getIndex();
            this.haeAudioLane.splitAsset(assetIndex, currentTime - audioAssetAssetWrap.getStartTime());
            // Removes the left piece of the split and every asset before it, going downward so
            // that the lower indexes stay valid during removal.
            for (int i = assetIndex; i >= 0; i--) {
                //移除左侧的部分
                this.haeAudioLane.removeAsset(i, true);
            }
        }
        Fusion.syncForceTTS("修剪成功");
        this.refreshListView();
    }


    /**
     * 从起始点到当前位置进行分割
     */
    private void splitToEnd() {
        // Cuts the lane at both the start point and the cursor so that the selected range becomes
        // its own asset. The start point must be set and strictly before the cursor.
        long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        if (this.editStartTagTime == -1) {
            Fusion.syncForceTTS("请先设置起始点");
            return;
        } else if (this.editStartTagTime >= currentTime) {
            Fusion.syncForceTTS("起始点必须小于当前位置");
            return;
        }
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        } else if (this.audioAsset != null) {
            // Asset mode example: an asset spanning 10000–30000, start 12000, cursor 20000. The
            // first split at offset 2000 gives 10000–12000 and 12000–30000. The second split, on
            // index + 1 at offset 8000, gives 12000–20000 and 20000–30000. The middle piece
            // becomes the current asset.
            int assetIndex = this.audioAsset.getIndex();
            //开始分割
            this.haeAudioLane.splitAsset(assetIndex, this.editStartTagTime - this.audioAsset.getStartTime());
            //说明编辑结束点不在片段结束点
            if (currentTime < this.audioAsset.getEndTime()) {
                this.haeAudioLane.splitAsset(assetIndex + 1, currentTime - this.editStartTagTime);
            }
            this.audioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex + 1);
        } else {
            // Lane mode: the start point and the cursor may fall in different assets, so each is
            // looked up separately, taking the first asset whose inclusive span contains it.
            List<HAEAsset> assets = this.haeAudioLane.getAssets();
            boolean isEmpty = Fusion.isEmpty(assets);
            HAEAudioAsset startAudioAssetWrap = null, endAudioAssetWrap = null;
            if (!isEmpty) {
                for (HAEAsset asset : assets) {
                    if (asset.getStartTime() <= this.editStartTagTime && asset.getEndTime() >= this.editStartTagTime) {
                        startAudioAssetWrap = (HAEAudioAsset) asset;
                        break;
                    }
                }
                for (HAEAsset asset : assets) {
                    //判断当前位置在哪个片段
                    if (asset.getStartTime() <= currentTime && asset.getEndTime() >= currentTime) {
                        endAudioAssetWrap = (HAEAudioAsset) asset;
                        break;
                    }
                }
            }
            if (startAudioAssetWrap == null || endAudioAssetWrap == null) {
                Fusion.syncForceTTS("当前位置没有音频");
                return;
            }
            // The start index is taken before the lane is split; the end asset is looked up again
            // after it.
            int startAssetIndex = startAudioAssetWrap.getIndex();
            //开始分割
            this.haeAudioLane.splitAsset(startAssetIndex, this.editStartTagTime - startAudioAssetWrap.getStartTime());
            // The asset at the cursor is looked up again because the first split replaces the
            // asset that held the start point.
            endAudioAssetWrap = findAssetAt(currentTime);
            int endAssetIndex = endAudioAssetWrap.getIndex();
            //说明编辑结束点不在片段结束点
            if (currentTime < this.haeAudioLane.getEndTime()) {
                this.haeAudioLane.splitAsset(endAssetIndex, currentTime - endAudioAssetWrap.getStartTime());
            }
        }
        Fusion.syncForceTTS("分割成功");
        this.refreshListView();
    }

    /**
     * 从起始点复制片段至当前位置
     *
     * @param toastMsg 是否播报复制结果
     */
    private boolean copyFromStart(boolean toastMsg) {
        // Places copies of the range from the start point to the cursor in the manager's clipboard
        // without changing the lane. It returns true on success and false when a check fails. When
        // toastMsg is false, only the success message is left unspoken.
        long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        if (this.editStartTagTime == -1) {
            Fusion.syncForceTTS("请先设置起始点");
            return false;
        } else if (this.editStartTagTime >= currentTime) {
            Fusion.syncForceTTS("起始点必须小于当前位置");
            return false;
        }
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return false;
        } else if (this.audioAsset != null) {
            // Asset mode copies the asset itself. The copy's start is adjusted from the start
            // point and its trim-in, and its end is set to the cursor. The original asset is left
            // as it is.
            HAEAudioAsset copyHaeAudioAsset = audioAsset.copy();
            //调整片段的裁剪入点
            copyHaeAudioAsset.a(this.editStartTagTime - copyHaeAudioAsset.getTrimIn());
            copyHaeAudioAsset.setEndTime(currentTime);
            HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAsset);
        } else {
            List<HAEAsset> assets = this.haeAudioLane.getAssets();
            boolean isEmpty = Fusion.isEmpty(assets);
            HAEAudioAsset startAudioAssetWrap = null, endAudioAssetWrap = null;
            if (!isEmpty) {
                for (HAEAsset assetWrap : assets) {
                    if (assetWrap.getStartTime() <= this.editStartTagTime && assetWrap.getEndTime() >= this.editStartTagTime) {
                        startAudioAssetWrap = (HAEAudioAsset) assetWrap;
                        break;
                    }
                }
                for (HAEAsset assetWrap : assets) {
                    //判断当前位置在哪个片段
                    if (assetWrap.getStartTime() <= currentTime && assetWrap.getEndTime() >= currentTime) {
                        endAudioAssetWrap = (HAEAudioAsset) assetWrap;
                        break;
                    }
                }
            }
            if (startAudioAssetWrap == null || endAudioAssetWrap == null) {
                Fusion.syncForceTTS("当前位置没有音频");
                return false;
            }
            // Every asset from the one holding the start point through the one holding the cursor
            // is copied. Only the first copy is adjusted from the start point, and only the last
            // copy's end is set to the cursor. When both points fall in the same asset, that one
            // copy gets both adjustments.
            int startAssetIndex = startAudioAssetWrap.getIndex();
            int endAssetIndex = endAudioAssetWrap.getIndex();
            List<HAEAudioAsset> copyHaeAudioAssetList = new ArrayList<>();
            for (int i = startAssetIndex; i <= endAssetIndex; i++) {
                HAEAudioAsset haeAudioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(i);
                HAEAudioAsset copyHaeAudioAsset = haeAudioAsset.copy();
                if (i == startAssetIndex) {
                    copyHaeAudioAsset.a(this.editStartTagTime - copyHaeAudioAsset.getTrimIn());
                }
                if (i == endAssetIndex) {
                    copyHaeAudioAsset.setEndTime(currentTime);
                }
                copyHaeAudioAssetList.add(copyHaeAudioAsset);
            }
            HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAssetList);
        }
        if (toastMsg)
            Fusion.syncForceTTS("复制成功");
        // The clipboard menu opens only when the manager's clipboard has something in it after the
        // copy.
        if (!Fusion.isEmpty(HAEAudioManager.getInstance().getCopyHaeAudioAssets()))
            mActivity.enter(new PlayUiMoreFuncFragment(mActivity, this.haeAudioLane));
        return true;
    }

    /**
     * 从设置起始点到当前位置导出
     */
    private void exportFromStart() {
        // Opens the export screen for the range from the start point to the cursor. The start
        // point must be set and strictly before the cursor. The end point is not used here.
        long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        if (this.editStartTagTime == -1) {
            Fusion.syncForceTTS("请先设置起始点");
            return;
        } else if (this.editStartTagTime >= currentTime) {
            Fusion.syncForceTTS("起始点必须小于当前位置");
            return;
        }
        mActivity.enter(new ProjectExportFragment(mActivity, editStartTagTime, currentTime));
    }

    /**
     * 从起始点剪切至当前位置
     */
    private void cutFromStart() {
        // Removes the range from the start point to the cursor and places it in the clipboard,
        // then clears the selection. The checks are the same as in copyFromStart.
        long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        if (this.editStartTagTime == -1) {
            Fusion.syncForceTTS("请先设置起始点");
            return;
        } else if (this.editStartTagTime >= currentTime) {
            Fusion.syncForceTTS("起始点必须小于当前位置");
            return;
        }
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        } else if (this.audioAsset != null) {
            // Asset mode: after the split at the start point, the piece at index + 1 begins at the
            // start point. If the cursor is before the asset's end, a second split cuts that piece
            // at the cursor. The middle piece is copied and removed, and the tail that slides down
            // to index + 1 becomes the current asset.
            int assetIndex = this.audioAsset.getIndex();
            //开始分割
            this.haeAudioLane.splitAsset(assetIndex, this.editStartTagTime - this.audioAsset.getStartTime());
            HAEAudioAsset copyHaeAudioAsset;
            //说明编辑结束点不在片段结束点
            if (currentTime < this.audioAsset.getEndTime()) {
                this.haeAudioLane.splitAsset(assetIndex + 1, currentTime - this.editStartTagTime);
                //复制这段音频数据以备使用
                copyHaeAudioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex + 1).copy();
                //移除这个已复制的音频
                this.haeAudioLane.removeAsset(assetIndex + 1, true);
                //更新当前音频的最新数据
                this.audioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex + 1);
            } else {
                // The cursor is at or past the asset's end, so everything from the start point
                // onward is cut, and the head piece left at the original index becomes the current
                // asset.
                copyHaeAudioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex + 1).copy();
                this.haeAudioLane.removeAsset(assetIndex + 1, true);
                this.audioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex);
            }
            HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAsset);
        } else {
            // Lane mode uses the same start and cursor lookup as copyFromStart, but splits the
            // lane before copying so the clipboard holds exact pieces.
            List<HAEAsset> assets = this.haeAudioLane.getAssets();
            boolean isEmpty = Fusion.isEmpty(assets);
            HAEAudioAsset startAudioAssetWrap = null, endAudioAssetWrap = null;
            if (!isEmpty) {
                for (HAEAsset assetWrap : assets) {
                    if (assetWrap.getStartTime() <= this.editStartTagTime && assetWrap.getEndTime() >= this.editStartTagTime) {
                        startAudioAssetWrap = (HAEAudioAsset) assetWrap;
                        break;
                    }
                }
                for (HAEAsset assetWrap : assets) {
                    //判断当前位置在哪个片段
                    if (assetWrap.getStartTime() <= currentTime && assetWrap.getEndTime() >= currentTime) {
                        endAudioAssetWrap = (HAEAudioAsset) assetWrap;
                        break;
                    }
                }
            }
            if (startAudioAssetWrap == null || endAudioAssetWrap == null) {
                Fusion.syncForceTTS("当前位置没有音频");
                return;
            }
            int startAssetIndex = startAudioAssetWrap.getIndex();
            //开始分割
            this.haeAudioLane.splitAsset(startAssetIndex, this.editStartTagTime - startAudioAssetWrap.getStartTime());
            // The split may shift the end asset, so it is looked up again.
            endAudioAssetWrap = findAssetAt(currentTime);
            // After both splits, the selected range is held in the indexes startAssetIndex + 1
            // through endAssetIndex. The piece at startAssetIndex is the part before the start
            // point and is kept.
            int endAssetIndex = endAudioAssetWrap.getIndex();
            //说明编辑结束点不在片段结束点
            if (currentTime < endAudioAssetWrap.getEndTime()) {
                this.haeAudioLane.splitAsset(endAssetIndex, currentTime - endAudioAssetWrap.getStartTime());
            }
            List<HAEAudioAsset> copyHaeAudioAssetAssetList = new ArrayList<>();
            // Copies are taken before any removal, because removing first would shift the indexes
            // this loop reads.
            for (int i = startAssetIndex + 1; i <= endAssetIndex; i++) {
                //复制这段音频数据以备使用
                copyHaeAudioAssetAssetList.add(((HAEAudioAsset) this.haeAudioLane.getAssetByIndex(i)).copy());
            }
            //添加剪切板
            HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAssetAssetList);
            //移除这些资源
            for (int i = endAssetIndex; i > startAssetIndex; i--) {
                // Removal runs from high to low indexes so that each removal leaves the lower
                // indexes still to be removed in place.
                this.haeAudioLane.removeAsset(i, true);
            }
        }
        // The selection is cleared because its times no longer match the lane after the cut. The
        // list is rebuilt in the no-selection layout.
        this.editEndTagTime = -1;
        this.editStartTagTime = -1;
        Fusion.syncForceTTS("剪切成功");
        this.refreshListView();
        if (!Fusion.isEmpty(HAEAudioManager.getInstance().getCopyHaeAudioAssets()))
            mActivity.enter(new PlayUiMoreFuncFragment(mActivity, this.haeAudioLane));
    }


    /**
     * 分割
     */
    private void split() {
        // Splits the asset under the cursor into two at the cursor's offset from its start. It
        // uses the first asset whose inclusive span holds the cursor, even in asset mode.
        long currentTime = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        } else {
            //分割到当前位置的音频
            List<HAEAsset> assets = this.haeAudioLane.getAssets();
            HAEAudioAsset targetAudioAssetWrap = null;
            if (!Fusion.isEmpty(assets)) {
                for (HAEAsset assetWrap : assets) {
                    if (assetWrap.getStartTime() <= currentTime && assetWrap.getEndTime() >= currentTime) {
                        targetAudioAssetWrap = (HAEAudioAsset) assetWrap;
                        break;
                    }
                }
            }
            if (targetAudioAssetWrap == null) {
                Fusion.syncForceTTS("当前位置没有音频");
                return;
            }
            int assetIndex = targetAudioAssetWrap.getIndex();
            this.haeAudioLane.splitAsset(assetIndex, currentTime - targetAudioAssetWrap.getStartTime());
            // In asset mode the right-hand piece becomes the current asset, so later commands act
            // on the part after the cursor.
            if (this.audioAsset != null) {
                this.audioAsset = (HAEAudioAsset) this.haeAudioLane.getAssetByIndex(assetIndex + 1);
            }
            Fusion.syncForceTTS("分割成功");
            this.refreshListView();
        }
    }

    //复制

    private void copy() {
        // Copies the current asset, or every asset on the lane, into the clipboard without
        // changing the lane, then opens the clipboard menu when the clipboard is not empty.
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        } else {
            if (this.audioAsset != null) {
                HAEAudioAsset copyHaeAudioAsset = this.audioAsset.copy();
                HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAsset);
            } else {
                List<HAEAsset> assetList = this.haeAudioLane.getAssets();
                List<HAEAudioAsset> copyHaeAudioAssetList = new ArrayList<>();
                assetList.forEach(assetWrap -> copyHaeAudioAssetList.add(((HAEAudioAsset) assetWrap).copy()));
                HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAssetList);
            }
            Fusion.syncForceTTS("复制成功");
            this.refreshListView();
            if (!Fusion.isEmpty(HAEAudioManager.getInstance().getCopyHaeAudioAssets()))
                mActivity.enter(new PlayUiMoreFuncFragment(mActivity, this.haeAudioLane));
        }
    }

    //剪切
    private void cut() {
        // Same as copy, except that the copied asset, or all lane assets, is then removed. In
        // asset mode the current asset becomes null, so later commands act on the lane as a whole.
        if (this.haeAudioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        } else {

            if (this.audioAsset != null) {
                HAEAudioAsset copyHaeAudioAsset = this.audioAsset.copy();
                HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAsset);
                this.haeAudioLane.removeAsset(this.audioAsset.getIndex(), true);
                this.audioAsset = null;
            } else {
                List<HAEAsset> assetList = this.haeAudioLane.getAssets();
                List<HAEAudioAsset> copyHaeAudioAssetList = new ArrayList<>();
                assetList.forEach(assetWrap -> copyHaeAudioAssetList.add(((HAEAudioAsset) assetWrap).copy()));
                HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyHaeAudioAssetList);
                this.haeAudioLane.removeAllAssets();
            }
            Fusion.syncForceTTS("剪切成功");
            this.refreshListView();
            if (!Fusion.isEmpty(HAEAudioManager.getInstance().getCopyHaeAudioAssets()))
                mActivity.enter(new PlayUiMoreFuncFragment(mActivity, this.haeAudioLane));
        }
    }

    //粘贴
    private void paste() {
        // The app-side lane record is looked up by the lane's index to tell whether it is a mix
        // lane. That choice sets which id and numeric mode are passed to the add-voice screen.
        AEAudioLane aeAudioLane = HAEAudioManager.getInstance().findLaneByIndex(this.haeAudioLane.getIndex());
        // Nothing opens when the clipboard is empty. The add-voice screen does the actual pasting,
        // using the clipboard source string id.
        if (Fusion.isEmpty(HAEAudioManager.getInstance().getCopyHaeAudioAssets())) {
            Fusion.syncForceTTS("当前剪贴板上没有音频");
            return;
        } else {
            mActivity.enter(new ProjectEditorAddVoiceFragment(mActivity, null, this.haeAudioLane, R.string.editor_add_voice_clipboard, aeAudioLane.isMix() ? aeAudioLane.getId() : 0L, aeAudioLane.isMix() ? 0 : 1, true));
        }
    }

    /**
     * 时间跳转
     */
    private void setUiTimeIntent() {
        // Asks for a jump time as six digits in hours, minutes and seconds. Without an asset, the
        // time is limited to the lane duration, or to the timeline duration when there is no lane.
        // With an asset, it is limited to the asset's span. The timeline's current time is then
        // set and the new position is broadcast.
        HAETimeLine timeLine = HAEAudioManager.getInstance().timeLine;
        long tempStartTime = -1, tempEndTime = -1;
        long duration = this.haeAudioLane == null ? timeLine.getDuration() : this.haeAudioLane.getDuration();
        String inputStr = "";
        if (this.audioAsset == null) {
            inputStr = "请输入要跳转的时间，时两位，分两位，秒两位。总时长为" + TimeUtil.formatTimeTaskForMs(duration);
        } else {
            tempStartTime = this.audioAsset.getStartTime();
            tempEndTime = this.audioAsset.getEndTime();
            inputStr = "请输入要跳转的时间，时两位，分两位，秒两位。当前开始于" + TimeUtil.formatTimeTaskForMs(tempStartTime) + "到" + TimeUtil.formatTimeTaskForMs(tempEndTime) + "，总时长为" + TimeUtil.formatTimeTaskForMs(tempEndTime - tempStartTime);
        }
        // Copied into final locals because the lambda below can only capture effectively final
        // values.
        final long finalTempStartTime = tempStartTime;
        final long finalTempEndTime = tempEndTime;
        InputDialog.openInput(this, inputStr, null, 2, new Validator() {
            @Override
            public String isValid(String input) {
                if (Fusion.isEmpty(input)) {
                    return "输入内容不可为空!";
                }
                // The validator checks only that the input is non-empty and exactly six characters
                // long. The callback below reads it as three two-digit fields.
                if (input.length() != 6) {
                    return "跳转时间必须满足时两位，分两位，秒两位";
                }
                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不可为空";
            }

            @Override
            public int getMaxLength() {
                return 6;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        }, (inputStrTag) -> {
            // Example: "012030" gives 1 h, 20 min and 30 s, which is 4830 seconds, and the
            // timeline is set to 4830000 ms.
            int hour = Integer.parseInt(inputStrTag.substring(0, 2));
            int minute = Integer.parseInt(inputStrTag.substring(2, 4));
            int second = Integer.parseInt(inputStrTag.substring(4, 6));
            //目标时间，单位秒
            int targetTime = hour * 3600 + minute * 60 + second;
            if (finalTempStartTime == -1 || finalTempEndTime == -1) {
                // Bounds are compared in whole seconds against milliseconds divided by 1000 with
                // integer division. With a duration of 4830999 ms, the input 4830 s is accepted
                // and 4831 s is rejected.
                if (targetTime > duration / 1000) {
                    ToolUtil.syncForcePrompt("跳转时间不能大于总时长");
                    return;
                }
            } else {
                if (targetTime > finalTempEndTime / 1000) {
                    ToolUtil.syncForcePrompt("跳转时间不能大于结束时间");
                    return;
                }
                if (targetTime < finalTempStartTime / 1000) {
                    ToolUtil.syncForcePrompt("跳转时间不能小于开始时间");
                    return;
                }
            }
            HAEAudioManager.getInstance().timeLine.setCurrentTime(targetTime * 1000L);
            ToolUtil.syncForcePrompt("跳转成功");
            // A PlayTagOpenEvent carrying the new time in milliseconds is posted, so listeners can
            // move the edit cursor to the jump target.
            RxBus.getInstance().post(PlayTagOpenEvent.class, new PlayTagOpenEvent(targetTime*1000L));
        });
    }


    //位置跳转标注
    private void setUiPositionIntent() {
        // Opens the position-jump editor with the duration in whole seconds. The asset's start and
        // end are passed in milliseconds, or -1 for both when no asset is set.
        HAETimeLine timeLine = HAEAudioManager.getInstance().timeLine;
        long tempStartTime = -1;
        long tempEndTime = -1;
        long duration = this.haeAudioLane == null ? timeLine.getDuration() : this.haeAudioLane.getDuration();
        if (this.audioAsset != null) {
            tempStartTime = this.audioAsset.getStartTime();
            tempEndTime = this.audioAsset.getEndTime();
        }
        // Duration comes from the lane when there is one, otherwise from the timeline. The asset
        // bounds, when present, narrow the allowed range.
        mActivity.enter(new PlayUiPositionIntentEditFragment(mActivity, null, (int) (duration / 1000), 0, tempStartTime, tempEndTime));
    }

    /**
     * Returns the lane asset holding the given time, the earlier one at a shared boundary, or null.
     */
    private HAEAudioAsset findAssetAt(long time) {
        // It scans in list order and returns on the first match, which is why the earlier asset
        // wins at a shared boundary.
        List<HAEAsset> assets = this.haeAudioLane.getAssets();
        for (HAEAsset asset : assets) {
            if (asset.getStartTime() <= time && asset.getEndTime() >= time) {
                return (HAEAudioAsset) asset;
            }
        }
        return null;
    }

    /**
     * Text announced for this screen.
     */
    @Override
    public String getPromptText() {
        return "音频编辑操作界面";
    }
}
