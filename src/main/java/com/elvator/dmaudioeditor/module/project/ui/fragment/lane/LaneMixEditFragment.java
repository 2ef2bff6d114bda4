/*
 * Lists the contents of a mix lane. An index of -1 shows the whole mix lane with a summary row.
 * Any other index shows one timeline lane inside it. The rows come from
 * HAEAudioManager.findMixAssetById and are either MixLaneItem or MixAssetItem. Tapping a lane row
 * opens another LaneMixEditFragment for that lane's index, and tapping an asset row plays the
 * asset's span. A right fling opens the asset editor for an asset row, another level for a lane
 * row, and the mix tool screen otherwise.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.MixAudioLaneItem;
import com.elvator.dmaudioeditor.bean.mix.MixAssetItem;
import com.elvator.dmaudioeditor.bean.mix.MixLaneItem;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.text.MessageFormat;
import java.util.List;

/**
 * 混合轨道编辑
 */
public class LaneMixEditFragment extends AEFragment {

    private static final String description0 = "共{0}个资源";

    private final MixAudioLaneItem mixAudioLaneItem;
    /**
     * -1 for the top level of the mix lane. Otherwise it is the timeline index of one lane inside
     * it.
     */
    private final int index;

    public LaneMixEditFragment(CommonListActivity activity, MixAudioLaneItem mixAudioLaneItem, int index) {
        super(activity);
        this.mixAudioLaneItem = mixAudioLaneItem;
        this.index = index;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        addPlayItem(list);
        // The manager picks the rows by the mix lane's id and this screen's index, so the same
        // call serves both levels.
        List<BaseListItem> assetList = HAEAudioManager.getInstance().findMixAssetById(mixAudioLaneItem.getId(), index);
        int size = Fusion.isEmpty(assetList) ? 0 : assetList.size();
        // The summary row appears only at the top level. A sub-lane screen lists its rows right
        // after the play row.
        if (index == -1) {
            list.add(new CmdListItem(R.string.time_line, "[混合轨道]" + mixAudioLaneItem.getName(), MessageFormat.format(description0, size)));
        }
        if (!Fusion.isEmpty(assetList)) {
            list.addAll(assetList);
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.time_line:
                onRightFling();
                break;
            case R.string.play:
                // The top level uses the no-argument play. A sub-lane plays its own span, and
                // falls back to the no-argument play if the timeline has no lane at that index.
                if (index == -1) {
                    onClickPlayItem();
                } else {
                    //获取当前位于节点的所有时间
                    HAEAudioLane audioLane = HAEAudioManager.getInstance().timeLine.getAudioLane(index);
                    if (audioLane != null) {
                        onClickPlayItem(audioLane.getIndex(), -1, audioLane.getStartTime(), audioLane.getEndTime());
                    } else {
                        onClickPlayItem();
                    }
                }
                break;
        }
    }

    @Override
    public void onRightFling() {
        ListItem selectedItem = getSelectedItem();
        if (selectedItem == null || selectedItem instanceof CmdListItem) {
            mActivity.enter(new LaneMixToolFragment(mActivity, mixAudioLaneItem));
        } else {
            // Lane and asset rows behave as they do on a tap, except that an asset row opens the
            // editor instead of playing.
            if (selectedItem instanceof MixLaneItem) {
                HAEAudioLane haeAudioLane = ((MixLaneItem) selectedItem).getHaeAudioLane();
                mActivity.enter(new LaneMixEditFragment(mActivity, mixAudioLaneItem, haeAudioLane.getIndex()));
            } else if (selectedItem instanceof MixAssetItem) {
                HAEAudioAsset haeAudioAsset = ((MixAssetItem) selectedItem).getHaeAudioAsset();
                // The editor needs the asset's lane, so the lane is looked up on the timeline by
                // the asset's lane index.
                HAEAudioLane audioLane = HAEAudioManager.getInstance().timeLine.getAudioLane(haeAudioAsset.getLaneIndex());
                mActivity.enter(new AssetsEditFragment(mActivity, null, audioLane, haeAudioAsset, true));
            }
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Unlike LaneEditFragment, this does not call super.onDataItemClicked and keeps no
        // selected asset, so this screen has no splitting.
        if (item instanceof MixLaneItem) {
            HAEAudioLane haeAudioLane = ((MixLaneItem) item).getHaeAudioLane();
            mActivity.enter(new LaneMixEditFragment(mActivity, mixAudioLaneItem, haeAudioLane.getIndex()));
        } else if (item instanceof MixAssetItem) {
            HAEAudioAsset haeAudioAsset = ((MixAssetItem) item).getHaeAudioAsset();
            onClickPlayItem(haeAudioAsset.getLaneIndex(), haeAudioAsset.getIndex(), haeAudioAsset.getStartTime(), haeAudioAsset.getEndTime());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows on return, so changes made in nested screens or the asset editor are
        // shown.
        refreshListView();
    }

    @Override
    public String getPromptText() {
        return "混合轨道资源列表界面";
    }
}
