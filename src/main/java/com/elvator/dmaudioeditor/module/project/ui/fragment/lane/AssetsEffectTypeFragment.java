/*
 * Edits the effect settings of one HAEAudioAsset by working on its RequestParas. The equalizer and
 * voice-change entries hand off to their own fragments. Environment, surround and style are picked
 * from fixed label arrays through StringCommonFragment. Each label is derived from the current
 * parameter values when the list is built, and each picker callback writes the chosen option into
 * the same RequestParas, reapplies it with setRequestParas and pops the picker.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.EqualizerStyle;
import com.elvator.dmaudioeditor.enums.VoiceType;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.engine.audio.RequestParas;

import java.util.List;

public class AssetsEffectTypeFragment extends BaseFragment {
    /**
     * The label index equals the LBA module value, 0 or 1, which fillListView uses directly.
     */
    private static final String[] style_items = {"无", "重低音"};
    /**
     * et_items and et_params run in parallel: label i maps to environment type et_params[i], so
     * the first label maps to -1 and the rest to 0 through 3; surround_items and surround_params
     * follow the same scheme.
     */
    private static final String[] et_items = {"无", "广播", "电话听筒", "水下", "留声机"};
    private static final int[] et_params = {-1, 0, 1, 2, 3};
    private static final String[] surround_items = {"无", "宽广", "前置", "聆听", "宏大"};
    private static final int[] surround_params = {-1, 0, 1, 2, 3};
    private final HAEAudioAsset audioAsset;
    private final RequestParas requestParas;

    public AssetsEffectTypeFragment(CommonListActivity activity, HAEAudioAsset audioAsset) {
        super(activity);
        this.audioAsset = audioAsset;
        // Holds the asset's RequestParas for the fragment's lifetime; every edit changes this
        // object and is pushed back with setRequestParas after each choice.
        this.requestParas = audioAsset.getRequestParas();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.audio_equalizer, mActivity.getString(R.string.audio_equalizer), EqualizerStyle.getType(requestParas.getsEQRGain()).getDescription()));
        list.add(new CmdListItem(R.string.audio_change_of_voice, mActivity.getString(R.string.audio_change_of_voice), VoiceType.findByCommon(audioAsset.getVoiceType()).getDescription()));
        list.add(new CmdListItem(R.string.effect_type_style, mActivity.getString(R.string.effect_type_style), style_items[requestParas.getLbaModule()]));
        // Environment and surround types are stored one lower than their label index, so adding 1
        // turns -1 into index 0 and, for example, type 2 into index 3; a type outside -1..3 would
        // run past the arrays.
        list.add(new CmdListItem(R.string.effect_type_et, mActivity.getString(R.string.effect_type_et), et_items[requestParas.getEnvironmentType() + 1]));
        list.add(new CmdListItem(R.string.effect_type_surround, mActivity.getString(R.string.effect_type_surround), surround_items[requestParas.getSurroundType() + 1]));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.audio_change_of_voice:
                mActivity.enter(new AssetsSoundTypeFragment(mActivity, audioAsset));
                break;
            case R.string.audio_equalizer:
                mActivity.enter(new AssetsEqualizerFragment(mActivity, audioAsset));
                break;
            case R.string.effect_type_et:
                RefreshRequestHandler handler = item1 -> {
                    BaseListItem t = (BaseListItem) item1;
                    int value = (Integer) t.getEntity();
                    // Index 0 turns the environment module off and sets the type to -1, and any
                    // other index turns it on; the setEnvironmentType call after the branch runs
                    // in both cases, and et_params[0] is also -1, so the off case ends with the
                    // same value.
                    if (value == 0) {
                        requestParas.setEtModule(0);
                        requestParas.setEnvironmentType(-1);
                    } else {
                        requestParas.setEtModule(1);
                    }
                    requestParas.setEnvironmentType(et_params[value]);
                    audioAsset.setRequestParas(requestParas);
                    mActivity.back();
                };
                mActivity.enter(new StringCommonFragment(mActivity, handler, et_items, "效果环境选择界面"));
                break;
            case R.string.effect_type_surround:
                RefreshRequestHandler handler3 = item1 -> {
                    BaseListItem t = (BaseListItem) item1;
                    int value = (Integer) t.getEntity();
                    // Surround uses the same pattern: index 0 turns the module off, any other
                    // index turns it on, and surround_params maps the index to the type, so index
                    // 2 gives type 1.
                    if (value == 0) {
                        requestParas.setSurroundModule(0);
                    } else {
                        requestParas.setSurroundModule(1);
                    }
                    requestParas.setSurroundType(surround_params[value]);
                    audioAsset.setRequestParas(requestParas);
                    mActivity.back();
                };
                mActivity.enter(new StringCommonFragment(mActivity, handler3, surround_items, "声场环境选择界面"));
                break;
            case R.string.effect_type_style:
                RefreshRequestHandler handler2 = item1 -> {
                    BaseListItem t = (BaseListItem) item1;
                    int value = (Integer) t.getEntity();
                    // Style has no separate type value; the LBA module flag itself, 0 or 1, is
                    // what fillListView reads back as the label index.
                    if (value == 0) {
                        requestParas.setLbaModule(0);
                    } else {
                        requestParas.setLbaModule(1);
                    }
                    audioAsset.setRequestParas(requestParas);
                    mActivity.back();
                };
                mActivity.enter(new StringCommonFragment(mActivity, handler2, style_items, "效果风格选择界面"));
                break;
            default:
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "效果设置界面";
    }
}
