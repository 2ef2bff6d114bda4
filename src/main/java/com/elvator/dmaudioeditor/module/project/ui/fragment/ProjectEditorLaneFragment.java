/*
 * Lists play, timeline position, undo, redo, export and add-lane commands, and keeps the timeline
 * row's "current" text in step with bus events. The adjust command pauses the manager and opens
 * LineSelectUI over the range 0 to the timeline duration. A later PosSelectEvent of type 0 with a
 * positive position is written into the shared timeline with setCurrentTime, and the row is
 * refreshed. Undo and redo go through the SDK's HistoryManager singleton and report their result
 * only by speech through Fusion.syncForceTTS.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.LineSelectUI;
import com.elvator.dmaudioeditor.module.project.ui.fragment.export.ProjectExportFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.LaneAddFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.history.HistoryCallback;
import com.huawei.hms.audioeditor.sdk.history.HistoryManager;

import java.util.List;

/**
 * 更多菜单界面：时间线调整、撤销、恢复、导出
 */
public class ProjectEditorLaneFragment extends AEFragment {

    /**
     * Timeline taken from the HAEAudioManager singleton in the constructor; read for row text and
     * written by position selections.
     */
    private final HAETimeLine timeLine;

    public ProjectEditorLaneFragment(CommonListActivity mActivity) {
        super(mActivity);
        timeLine = HAEAudioManager.getInstance().timeLine;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(ProjectPlayStateEvent.class);
        addObservable(PosSelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof ProjectPlayStateEvent) {
            ProjectPlayStateEvent playStateEvent = (ProjectPlayStateEvent) object;
            long time = playStateEvent.getTime();
            // A play-state time of -1 is ignored; otherwise the row shows the timeline's current
            // time, not the event's time.
            if (time == -1) {
                return;
            }
            int cmdId = R.string.adjust_timeline;
            updateItem(cmdId, "当前：" + TimeUtil.formatTimeTaskForMs(timeLine.getCurrentTime()));
        } else if (object instanceof PosSelectEvent) {
            PosSelectEvent posSelectEvent = (PosSelectEvent) object;
            long timeLineValue = posSelectEvent.getPosition();
            // Unlike the track list, this screen moves the playhead itself before refreshing the
            // row.
            if (posSelectEvent.getType() == 0 &&
                    timeLineValue > 0) {
                // For example, a type 0 event at 12000 sets the timeline's current time to 12000,
                // and the row shows that value formatted by TimeUtil.
                timeLine.setCurrentTime(timeLineValue);
                int cmdId = R.string.adjust_timeline;
                updateItem(cmdId, "当前：" + TimeUtil.formatTimeTaskForMs(timeLine.getCurrentTime()));

            }
        }
    }

    @Override
    public void fillListView(List<ListItem> mListModel) {
        // addPlayItem comes from the superclass; its row is handled by the R.string.play case
        // below.
        addPlayItem(mListModel);
        mListModel.add(new CmdListItem(R.string.adjust_timeline, mActivity.getString(R.string.adjust_timeline),
                "当前：" + TimeUtil.formatTimeTaskForMs(timeLine.getCurrentTime())));
        mListModel.add(new CmdListItem(R.string.undo, mActivity.getString(R.string.undo)));
        mListModel.add(new CmdListItem(R.string.redo, mActivity.getString(R.string.redo)));
        mListModel.add(new CmdListItem(R.string.export, mActivity.getString(R.string.export)));
        mListModel.add(new CmdListItem(R.string.to_editor, mActivity.getString(R.string.to_editor)));
    }

    /**
     * Unlike the other editor screens, this handler does not call super.onCmdItemClicked first.
     */
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdId = item.cmdStrId;
        switch (cmdId) {
            case R.string.to_editor:
                mActivity.enter(new LaneAddFragment(mActivity));
                break;
            case R.string.adjust_timeline:
                // Playback is paused before the selector opens, so the current time passed to it
                // stays fixed while the user picks.
                HAEAudioManager.getInstance().pause();
                // Duration and current time are narrowed to int before being passed as the
                // selector's range end and start value.
                LineSelectUI.intentActivity(mActivity,
                        "时间线",
                        "时间线调整界面，左右滑动选择时间线，右划开始调整",
                        0,
                        (int) timeLine.getDuration(),
                        (int) timeLine.getCurrentTime(),
                        0);
                break;
            // Neither undo nor redo rebuilds the list here; the "current" text changes only on the
            // next bus event.
            case R.string.undo:
                undo();
                break;
            case R.string.redo:
                redo();
                break;
            case R.string.play:
                onClickPlayItem();
                break;
            case R.string.export:
                mActivity.enter(new ProjectExportFragment(mActivity));
                break;
            case R.string.editor_help:
                Fusion.syncForceTTS("暂无帮助");
                break;
            default:
                break;
        }
    }

    /**
     * On success the SDK's returned text is spoken with "已撤销" appended; on failure a fixed message
     * is spoken.
     */
    private void undo() {
        HistoryCallback callback = new HistoryCallback() {
            @Override
            public void success(String str) {
                Fusion.syncForceTTS(str + "已撤销");
            }

            @Override
            public void onFailed() {
                Fusion.syncForceTTS("不能撤销");
            }
        };
        HistoryManager.getInstance().undo(callback);
    }

    /**
     * Mirrors undo: the returned text is spoken with "已恢复" on success, and a fixed failure message
     * otherwise.
     */
    private void redo() {
        HistoryCallback callback = new HistoryCallback() {
            @Override
            public void success(String str) {
                Fusion.syncForceTTS(str + "已恢复");
            }

            @Override
            public void onFailed() {
                Fusion.syncForceTTS("恢复失败");
            }
        };
        HistoryManager.getInstance().redo(callback);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public boolean isBackConfirm() {
        return super.isBackConfirm();
    }

    @Override
    public String getPromptText() {
        return "更多菜单界面";
    }

}
