/*
 * Builds the project editor's track list: a timeline summary row, an add command, and the lanes
 * returned by HAEAudioManager.transformAllLanes. Position-select and play-state events from the
 * bus rewrite the summary row's description through updateItem. A lane item opens LaneEditFragment
 * or LaneMixEditFragment depending on its runtime type. The timeline row and a right fling both
 * open ProjectEditorLaneFragment. The timeline object is read from the HAEAudioManager singleton
 * once, in the constructor.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.bean.MixAudioLaneItem;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.LaneAddFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.LaneEditFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.LaneMixEditFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;

import java.text.MessageFormat;
import java.util.List;

public class ProjectEditorHomeFragment extends AEFragment {

    /**
     * Reference captured at construction; every description below is read from it rather than from
     * event payloads.
     */
    private final HAETimeLine timeLine;

    /**
     * Playhead snapshot, set only in fillListView; rxBusEvent compares incoming play times against
     * it to skip a refresh.
     */
    private long currentTime = 0;

    public ProjectEditorHomeFragment(CommonListActivity mActivity) {
        super(mActivity);

        timeLine = HAEAudioManager.getInstance().timeLine;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to the two event types that rxBusEvent handles.
        addObservable(PosSelectEvent.class);
        addObservable(ProjectPlayStateEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof PosSelectEvent) {
            PosSelectEvent posSelectEvent = (PosSelectEvent) object;
            // Only type 0 selections with a position above zero refresh the row, and the text is
            // re-read from the timeline, not from the event's position.
            if (posSelectEvent.getType() == 0) {
                long timeLineValue = posSelectEvent.getPosition();
                if (timeLineValue > 0) {
                    updateItem(R.string.time_line, getTimeLineDesc());
                }
            }
        } else if (object instanceof ProjectPlayStateEvent) {
            ProjectPlayStateEvent playStateEvent = (ProjectPlayStateEvent) object;
            long time = playStateEvent.getTime();
            // Play-state events carrying -1 are ignored.
            if (time == -1) {
                return;
            }
            // For example, a snapshot of 5000 skips an event at 5000 but refreshes on 5200; since
            // the snapshot never advances, every later differing time refreshes.
            if (currentTime != time) {
                updateItem(R.string.time_line, getTimeLineDesc());
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> mListModel) {
        // Snapshot taken before the rows are built, so the comparison in rxBusEvent starts from
        // the time the list shows.
        currentTime = timeLine.getCurrentTime();
        mListModel.add(new CmdListItem(R.string.time_line, mActivity.getString(R.string.time_line),
                getTimeLineDesc()));
        mListModel.add(new CmdListItem(R.string.to_editor, mActivity.getString(R.string.to_editor)));

        // Lane items go after the two command rows; when Fusion.isEmpty reports no lanes, only
        // those two rows remain.
        List laneList = HAEAudioManager.getInstance().transformAllLanes();
        if (!Fusion.isEmpty(laneList)) {
            mListModel.addAll(laneList);
        }
    }

    /**
     * Both times are milliseconds formatted by TimeUtil; the fixed third part tells the user to
     * swipe right to the operation screen.
     */
    private String getTimeLineDesc() {
        return MessageFormat.format("时长：{0}，当前位于：{1}，{2}",
                TimeUtil.formatTimeTaskForMs(timeLine.getDuration()),
                TimeUtil.formatTimeTaskForMs(timeLine.getCurrentTime()),
                "右划进入操作界面");
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        int cmdId = item.cmdStrId;
        switch (cmdId) {
            case R.string.to_editor:
                mActivity.enter(new LaneAddFragment(mActivity));
                break;
            // Clicking the timeline row behaves like a right fling.
            case R.string.time_line:
                onRightFling();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRightFling() {
        mActivity.enter(new ProjectEditorLaneFragment(mActivity));
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);

        // Dispatches on the item's runtime type; other ListItem types get only the superclass
        // handling.
        if (item instanceof HAEAudioItem) {
            HAEAudioItem haeAudioItem = (HAEAudioItem) item;
            mActivity.enter(new LaneEditFragment(mActivity, haeAudioItem));
        } else if (item instanceof MixAudioLaneItem) {
            MixAudioLaneItem mixAudioLaneItem = (MixAudioLaneItem) item;
            mActivity.enter(new LaneMixEditFragment(mActivity, mixAudioLaneItem, -1));
        }
    }

    @Override
    public String getPromptText() {
        return "轨道列表界面，右滑进入更多操作";
    }
}
