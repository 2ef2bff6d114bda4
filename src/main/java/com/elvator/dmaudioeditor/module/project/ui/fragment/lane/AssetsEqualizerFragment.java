/*
 * Lists every EqualizerStyle, marks the one matching the current gains, and applies or reports the
 * picked style. The constructor sets the mode. Built from an asset, the fragment writes the
 * style's gains into that asset's RequestParas. Built with a handler and a gain array, it sends an
 * EqualizerInfo to the handler instead. Choosing the custom style opens
 * AssetsEqualizerSettingFragment seeded with the current gains, and its callback finishes the same
 * way as a preset choice.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.EqualizerInfo;
import com.elvator.dmaudioeditor.enums.EqualizerStyle;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.engine.audio.RequestParas;

import java.util.Arrays;
import java.util.List;

public class AssetsEqualizerFragment extends BaseFragment {
    /**
     * Gains used to decide which style is marked as selected and to seed the custom editor; they
     * come from the left-channel gains when the fragment is built from an asset.
     */
    private final int[] currentEqlGain;
    private boolean selected = false;
    private HAEAudioAsset audioAsset;
    private RequestParas requestParas;

    public AssetsEqualizerFragment(CommonListActivity activity, HAEAudioAsset audioAsset) {
        super(activity);
        this.audioAsset = audioAsset;
        this.requestParas = audioAsset.getRequestParas();
        this.currentEqlGain = requestParas.getsEQLGain();
    }

    /**
     * This constructor leaves audioAsset and requestParas null, so a picked style travels only
     * through the handler.
     */
    public AssetsEqualizerFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, int[] currentEqlGain, boolean selected) {
        super(activity, handler);
        this.currentEqlGain = currentEqlGain;
        this.selected = selected;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        EqualizerStyle type = EqualizerStyle.getType(currentEqlGain);
        Arrays.stream(EqualizerStyle.values()).forEach(equalizerStyle -> list.add(new BaseListItem(equalizerStyle.getDescription(), type == equalizerStyle ? "已选中" : null, equalizerStyle)));
    }

    @Override
    public void onDataItemClicked(ListItem dataItem) {
        super.onDataItemClicked(dataItem);
        BaseListItem listItem = (BaseListItem) dataItem;
        EqualizerStyle item = (EqualizerStyle) listItem.getEntity();
        // When selected is true, the style and its preset gains go straight to the handler and
        // this screen is not popped.
        if (selected) {
            EqualizerInfo result = new EqualizerInfo(item, item.getValues());
            handler.onRefreshRequest(result);
            return;
        }
        // A preset enables the equalizer module and writes the same gains to both channels before
        // reapplying the parameters.
        if (item != EqualizerStyle.equalizer_custom) {
            int[] values = item.getValues();
            if (audioAsset != null) {
                requestParas.setEqModule(1);
                requestParas.setsEQLGain(values);
                requestParas.setsEQRGain(values);
                audioAsset.setRequestParas(requestParas);
            } else if (handler != null) {
                handler.onRefreshRequest(new EqualizerInfo(item, values));
            }
            back();
        } else {
            RefreshRequestHandler handler2 = baseListItem -> {
                EqualizerInfo result = (EqualizerInfo) baseListItem;
                int[] values = result.getValues();
                // With a handler, the edited EqualizerInfo is passed on as it is; without one, its
                // gains go to both channels of requestParas, the same as for a preset.
                if (handler != null) {
                    handler.onRefreshRequest(result);
                    back();
                } else {
                    requestParas.setEqModule(1);
                    requestParas.setsEQLGain(values);
                    requestParas.setsEQRGain(values);
                    if (audioAsset != null) {
                        audioAsset.setRequestParas(requestParas);
                    }
                    back();
                }
            };
            mActivity.enter(new AssetsEqualizerSettingFragment(mActivity, handler2, new EqualizerInfo(item, currentEqlGain)));
        }
    }

    @Override
    public String getPromptText() {
        return "均衡器选择界面";
    }
}
