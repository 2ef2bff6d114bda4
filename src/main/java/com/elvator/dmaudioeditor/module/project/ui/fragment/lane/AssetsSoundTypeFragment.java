/*
 * Lists every VoiceType and marks with "已选中" the one whose SDK voice type equals the asset's
 * current one. Tapping a row applies that voice type to the asset straight away, with no confirm
 * step, and returns to the previous screen.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.VoiceType;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.util.Arrays;
import java.util.List;

/**
 * 变声音色选择
 */
public class AssetsSoundTypeFragment extends BaseFragment {

    private final HAEAudioAsset audioAsset;

    public AssetsSoundTypeFragment(CommonListActivity activity, HAEAudioAsset audioAsset) {
        super(activity);
        this.audioAsset = audioAsset;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        VoiceTypeCommon voiceType = audioAsset.getVoiceType();
        Arrays.stream(VoiceType.values()).forEach(n -> {
                    list.add(new BaseListItem(n.getDescription(),
                            voiceType == n.getVoiceTypeCommon() ? "已选中" : null, n));
                }
        );
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        // The cast holds because fillListView only adds BaseListItem rows that carry a VoiceType.
        VoiceType entity = ((BaseListItem<VoiceType>) item).getEntity();
        audioAsset.changeVoiceType(entity.getVoiceTypeCommon());
        back();
    }

    @Override
    public String getPromptText() {
        return "变声选择界面";
    }
}
