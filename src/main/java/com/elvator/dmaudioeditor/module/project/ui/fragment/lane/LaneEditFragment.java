/*
 * Shows one audio lane as a list: a play row, a summary row with the asset count and lane
 * duration, and one row per asset. Each asset row shows the asset's duration, volume, speed, pitch
 * and span on the timeline. Tapping an asset selects it and plays its span. While an asset is
 * selected, a type 1 PosSelectEvent from the event bus splits that asset at the event's timeline
 * position. A right fling opens the lane tool screen, or the asset edit screen when an asset row
 * is selected. The list is rebuilt on resume, so changes made in those screens show up.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.AEAudioLane;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorToolFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.Consumer;

/**
 * 轨道编辑界面
 * 播放
 * 时间线
 * 音频列表
 */
public class LaneEditFragment extends AEFragment {

    /**
     * MessageFormat patterns filled in fillListView: the lane summary, then each asset's figures
     * and its timeline span.
     */
    private static final String description0 = "共{0}个资源，轨道时长：{1}，右划进入更多操作";
    private static final String description1 = "时长{0}，音量{1}，音速{2}，音调{3}";
    private static final String description2 = "时间线上位于{0}至{1}";

    /**
     * 当前位于音频轨道
     */
    private final HAEAudioItem haeAudioItem;
    /**
     * The asset last tapped, which is the target of a split. Command clicks and right flings clear
     * it, so a later split event cannot act on an asset the user has moved away from.
     */
    private HAEAudioAsset currentSelectAsset;

    public LaneEditFragment(CommonListActivity activity, HAEAudioItem haeAudioItem) {
        super(activity);
        this.haeAudioItem = haeAudioItem;
    }


    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to PosSelectEvent so rxBusEvent receives the positions used for splitting.
        addObservable(PosSelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object o) {
        super.rxBusEvent(o);
        if (o instanceof PosSelectEvent && currentSelectAsset != null) {
            PosSelectEvent posSelectEvent = (PosSelectEvent) o;
            // Only type 1 events split. The position is on the timeline, but splitAsset takes an
            // offset into the asset: with a start of 2000 and a position of 3500, the split is at
            // 1500. Both bounds are exclusive, so the offset is never 0 or the full duration.
            if (posSelectEvent.getType() == 1) {
                long position = posSelectEvent.getPosition();
                if (position > currentSelectAsset.getStartTime() && position < currentSelectAsset.getEndTime()) {
                    haeAudioItem.getHaeAudioLane().splitAsset(currentSelectAsset.getIndex(), position - currentSelectAsset.getStartTime());
                    // A split changes the lane's asset list, so the rows are rebuilt at once.
                    refreshListView();
                    Fusion.syncForceTTS(TimeUtil.formatTimeTaskForMs(position) + "分割成功");
                }
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> list) {
        addPlayItem(list);
        HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();
        List<HAEAsset> assets = haeAudioLane.getAssets();
        // A null or empty asset list counts as 0 assets in the summary.
        int size = Fusion.isEmpty(assets) ? 0 : assets.size();
        // The summary row's title comes from the manager's lane record for this lane's index.
        AEAudioLane aeAudioLane = HAEAudioManager.getInstance().findLaneByIndex(haeAudioLane.getIndex());
        list.add(new CmdListItem(R.string.time_line, aeAudioLane.getItem(), MessageFormat.format(description0, size, TimeUtil.formatTimeTaskForMs(haeAudioLane.getDuration()))));
        if (!Fusion.isEmpty(assets)) {
            // Each asset on this lane is cast to HAEAudioAsset.
            assets.forEach((Consumer<HAEAsset>) n -> {
                HAEAudioAsset haeAudioAsset = (HAEAudioAsset) n;
                String description1 = MessageFormat.format(LaneEditFragment.description1, TimeUtil.formatTimeTaskForMs(haeAudioAsset.getDuration()), haeAudioAsset.getVolume(), haeAudioAsset.getSpeed(), haeAudioAsset.getPitch());
                String description2 = MessageFormat.format(LaneEditFragment.description2, TimeUtil.formatTimeTaskForMs(haeAudioAsset.getStartTime()), TimeUtil.formatTimeTaskForMs(haeAudioAsset.getEndTime()));
                list.add(new BaseListItem(haeAudioAsset.getAudioName(), description1, description2, n));
            });
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Any command row click drops the asset selection, so splitting stops until an asset is
        // tapped again.
        currentSelectAsset = null;
        switch (item.cmdStrId) {
            case R.string.time_line:
                onRightFling();
                break;
            case R.string.play:
                HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();
                // Passes -1 as the asset index, together with the lane's own start and end times.
                onClickPlayItem(haeAudioLane.getIndex(), -1, haeAudioLane.getStartTime(), haeAudioLane.getEndTime());
                break;
        }
    }


    @Override
    public void onRightFling() {
        currentSelectAsset = null;
        ListItem selectedItem = getSelectedItem();
        // With nothing selected, or a command row selected, the fling opens the lane-wide tools
        // rather than an asset's.
        if (selectedItem == null || selectedItem instanceof CmdListItem) {
            mActivity.enter(new ProjectEditorToolFragment(mActivity, haeAudioItem));
        } else {
            HAEAudioAsset haeAudioAsset = ((BaseListItem<HAEAudioAsset>) selectedItem).getEntity();
            //进入资源操作界面
            HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();
            // The last argument is false here. LaneMixEditFragment passes true when it opens the
            // same screen for mix assets.
            mActivity.enter(new AssetsEditFragment(mActivity, null, haeAudioLane, haeAudioAsset, false));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        HAEAudioAsset entity = ((BaseListItem<HAEAudioAsset>) item).getEntity();
        // Remembered so a later PosSelectEvent knows which asset to split.
        currentSelectAsset = entity;
        onClickPlayItem(entity.getLaneIndex(), entity.getIndex(), entity.getStartTime(), entity.getEndTime());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows so that edits, splits and deletions made in child screens are shown.
        refreshListView();
    }

    @Override
    public String getPromptText() {
        return "资源列表界面，右划进入更多操作";
    }
}
