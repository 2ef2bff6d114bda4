/*
 * Offers two ways to put a copy of one audio asset into HAEAudioManager: copyNoSpecial() or
 * copy(). Either choice stores the copy, announces it by speech, leaves this screen and opens
 * PlayUiMoreFuncFragment.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.util.List;

public class AssetsCopyFragment extends BaseFragment {
    private final HAEAudioAsset audioAsset;

    public AssetsCopyFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, HAEAudioAsset audioAsset) {
        super(activity, handler);
        this.audioAsset = audioAsset;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.copy_audio_only, mActivity.getString(R.string.copy_audio_only)));
        list.add(new CmdListItem(R.string.copy_audio_all, mActivity.getString(R.string.copy_audio_all)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.copy_audio_only:
                HAEAudioAsset copyAsset = audioAsset.copyNoSpecial();
                // The copy is stored in HAEAudioManager rather than returned to the caller, so any
                // later use must read it from there.
                HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyAsset);
                Fusion.syncForceTTS("资源已复制到剪贴板");
                // back() runs first, so PlayUiMoreFuncFragment is entered after this copy menu has
                // been popped rather than stacked on top of it.
                back();
                mActivity.enter(new PlayUiMoreFuncFragment(mActivity));
                break;
            case R.string.copy_audio_all:
                HAEAudioAsset copyAsset2 = audioAsset.copy();
                HAEAudioManager.getInstance().addCopyHaeAudioAsset(copyAsset2);
                Fusion.syncForceTTS("资源包括效果已复制到剪贴板");
                back();
                mActivity.enter(new PlayUiMoreFuncFragment(mActivity));
                break;
            default:
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "音频复制界面";
    }
}
