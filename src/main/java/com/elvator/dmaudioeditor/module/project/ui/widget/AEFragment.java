/*
 * Base for fragments that offer a play entry and send play requests to one of three player
 * screens, chosen by which onClickPlayItem overload is called. The timeline overloads first check
 * that HAEAudioManager holds an asset; if not, they pass a prompt to Fusion.syncForceTTS and stop.
 * The asset-list overloads skip that check and instead initialize the HAELaneManager singleton
 * before launching HAESinglePlayUiActivity. getPlayStateDesc supplies the play item's status text
 * for a PlayState.
 */
package com.elvator.dmaudioeditor.module.project.ui.widget;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAEPlayEditActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAEPlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.util.ArrayList;
import java.util.List;

public abstract class AEFragment extends BaseFragment {

    public AEFragment(CommonListActivity activity) {
        super(activity);
    }

    public AEFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        super(activity, refreshRequestHandler);
    }

    public void addPlayItem(List<ListItem> list) {
        list.add(new CmdListItem(R.string.play, mActivity.getString(R.string.play), "点击播放"));
    }

    public void onClickPlayItem() {
        if (!HAEAudioManager.getInstance().hasExistAsset()) {
            Fusion.syncForceTTS("请先添加音频或录音");
            return;
        }
        // With -1 track, -1 lane, -1 begin and 0 end, this call resolves to the int, int, long,
        // long overload, where the 0 end is replaced by the timeline end.
        onClickPlayItem(-1, -1, -1L, 0L);
    }

    public void onClickPlayItem(long startTime, long endTime, int selectedLaneIndex){
        if (!HAEAudioManager.getInstance().hasExistAsset()) {
            Fusion.syncForceTTS("请先添加音频或录音");
            return;
        }
        HAEPlayUiActivity.intentActivity(getBaseActivity(),startTime, endTime, selectedLaneIndex);
    }
    public void onClickPlayItem(int trackIdxFrom, int laneIndexFrom, long beginTime, long endTime) {
        if (!HAEAudioManager.getInstance().hasExistAsset()) {
            Fusion.syncForceTTS("请先添加音频或录音");
            return;
        }
        // An end of zero or less means play to the end of the timeline: endTime 0 becomes
        // timeLine.getEndTime(), while 4000 is passed through unchanged.
        HAEPlayEditActivity.intentActivity(getBaseActivity(), trackIdxFrom, laneIndexFrom, beginTime, endTime > 0 ? endTime : HAEAudioManager.getInstance().timeLine.getEndTime());
    }

    public void onClickPlayItem(List<HAEAudioAsset> list, String title) {
        HAELaneManager.getInstance().initialize(getBaseActivity(),list, title, 0L);
        HAESinglePlayUiActivity.intentActivity(getBaseActivity());
    }

    public void onClickPlayItem(HAEAudioAsset audioAsset, boolean withEditEntry) {
        List<HAEAudioAsset> list = new ArrayList<>();
        // The setters below act on the result of copy(), not on the argument. The argument's start
        // time is kept so the preview can start at zero and run for the full duration, while the
        // real position still goes to the lane manager. For an asset starting at 5000 with
        // duration 3000, the preview spans 0 to 3000 and 5000 is passed to initialize.
        HAEAudioAsset asset = audioAsset.copy();
        long startTime = audioAsset.getStartTime(); //记录实际的startTime
        asset.setStartTime(0L); //设置startTime为0，预览选中音频
        asset.setEndTime(asset.getDuration());
        list.add(asset);
        HAELaneManager.getInstance().initialize(getBaseActivity(),list, asset.getAudioName(), startTime);
        HAESinglePlayUiActivity.intentActivity(getBaseActivity(), withEditEntry, true);
    }

    public String getPlayStateDesc(PlayState state) {
        // Null yields the plain tap-to-play text; every state other than STOP, ERROR and FINISH
        // falls to the default now-playing text.
        if(state == null) {
            return "点击播放";
        }
        switch (state) {
            case STOP:
                return "已暂停，点击继续播放";
            case ERROR:
                return "播放出错，点击重试";
            case FINISH:
                return "播放已结束，点击重新播放";
            default:
                return "正在播放，点击暂停";
        }
    }
}
