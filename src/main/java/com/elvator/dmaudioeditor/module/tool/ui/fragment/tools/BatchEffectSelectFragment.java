/*
 * Builds the batch-edit effect screen from five incoming settings: noise reduction, equalizer,
 * style, environment and surround. Each setting is changed either by an in-place toggle or through
 * a nested selection screen, and a right fling returns the current values to the caller's handler
 * as an EffectResult. Environment and surround are stored as type codes where -1 means none. Their
 * display arrays put "无" at index 0, so list positions and stored codes differ by one. The five
 * fields change only in the click callbacks and are read when drawing rows and building the
 * result.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.EqualizerInfo;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.AssetsEqualizerFragment;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 效果选择界面
 * 用于批量编辑模式选择各种音效效果
 */
public class BatchEffectSelectFragment extends BaseFragment {

    // 风格选项
    public static final String[] style_items = {
            "无",
            "重低音",
    };

    // 对应环境类型
    public static final String[] et_items = {
            "无",
            "广播",
            "电话听筒",
            "水下",
            "留声机"
    };

    /**
     * Maps a position in et_items to the stored environment code: index 0 gives -1 and index n
     * gives n-1. This array and et_items must therefore keep the same length and order.
     */
    private static final int[] et_params = {
            -1, // 无环境效果
            0,
            1,
            2,
            3
    };

    // 对应环绕类型
    public static final String[] surround_items = {
            "无",
            "宽广",
            "前置",
            "聆听",
            "宏大"
    };

    /**
     * Same one-step offset for surround_items: picking position 3 ("聆听") stores 2.
     */
    private static final int[] surround_params = {
            -1, // 无环绕效果
            0,
            1,
            2,
            3
    };

    private boolean reduceNoise; // 是否降噪
    private EqualizerInfo equalizerInfo; // 均衡器
    /**
     * Used directly as an index into style_items; unlike the two type fields below, it has no code
     * mapping.
     */
    private int stylePosition; // 风格位置
    /**
     * -1 means no environment effect; otherwise it holds a value taken from et_params (0 to 3).
     */
    private int environmentType; // 环境类型
    private int surroundType; // 环绕类型

    public BatchEffectSelectFragment(CommonListActivity activity, boolean reduceNoise,
                                     EqualizerInfo equalizerInfo, int stylePosition,
                                     int environmentType, int surroundType,
                                     CommonListFragment.RefreshRequestHandler handler) {
        // The handler passed to the base class is the one onRightFling later calls with the
        // EffectResult.
        super(activity, handler);
        this.reduceNoise = reduceNoise;
        this.equalizerInfo = equalizerInfo;
        this.stylePosition = stylePosition;
        this.environmentType = environmentType;
        this.surroundType = surroundType;
    }

    /**
     * Each row's command id is the key that onCmdItemClicked switches on and that updateItem uses
     * to find the row to relabel.
     */
    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide, "效果选择说明",
                "选择要应用到所有文件的效果，右划确定"));

        // 降噪选项
        items.add(new CmdListItem(R.string.batch_edit_effect_noise_reduction,
                mActivity.getString(R.string.batch_edit_effect_noise_reduction),
                reduceNoise ? "已开启" : "已关闭"));

        // 均衡器选项
        String equalizerDesc = equalizerInfo != null && equalizerInfo.getStyle() != null
                ? equalizerInfo.getStyle().getDescription() : "未设置";
        // The equalizer row shows the style description only when both the info and its style are
        // non-null; otherwise it shows "未设置".
        items.add(new CmdListItem(R.string.batch_edit_effect_equalizer,
                mActivity.getString(R.string.batch_edit_effect_equalizer), equalizerDesc));

        // 风格选项
        items.add(new CmdListItem(R.string.batch_edit_effect_style,
                mActivity.getString(R.string.batch_edit_effect_style), style_items[stylePosition]));

        // 环境选项
        String environmentDesc;
        // A negative code shows "无"; any other code is shifted back by one, e.g. environmentType 2
        // shows et_items[3] "水下". Codes above 3 would index past the array, so callers must pass
        // -1 to 3.
        if (environmentType < 0) {
            environmentDesc = et_items[0];
        } else {
            environmentDesc = et_items[environmentType + 1];
        }
        items.add(new CmdListItem(R.string.batch_edit_effect_environment,
                mActivity.getString(R.string.batch_edit_effect_environment), environmentDesc));

        // 声场选项
        String surroundDesc;
        // Same conversion for surround: code 0 shows surround_items[1] "宽广", and negative codes
        // show "无".
        if (surroundType < 0) {
            surroundDesc = surround_items[0];
        } else {
            surroundDesc = surround_items[surroundType + 1];
        }
        items.add(new CmdListItem(R.string.batch_edit_effect_sound_field,
                mActivity.getString(R.string.batch_edit_effect_sound_field), surroundDesc));
    }

    /**
     * Each selection screen gets a callback that stores the new value, relabels the matching row
     * through updateItem, and then backs out of the sub-screen.
     */
    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.batch_edit_effect_environment:
                mActivity.enter(new StringCommonFragment(mActivity, result -> {
                    // The chosen item's entity is its position in et_items; position 0 stores -1,
                    // and e.g. "电话听筒" at position 2 stores et_params[2] = 1.
                    int position = (int) ((BaseListItem) result).getEntity();
                    if (position == 0) {
                        environmentType = -1;
                    } else {
                        environmentType = et_params[position];
                    }
                    updateItem(R.string.batch_edit_effect_environment, 
                            position == 0 ? et_items[0] : et_items[position]);
                    mActivity.back();
                }, et_items, "环境选择界面"));
                break;
            case R.string.batch_edit_effect_equalizer:
                // When no equalizer has been chosen yet, a zeroed ten-band array is passed as the
                // starting values.
                int[] equalizerValues = equalizerInfo != null ? 
                        equalizerInfo.getValues() : new int[10];
                mActivity.enter(new AssetsEqualizerFragment(mActivity, result -> {
                    // Only an EqualizerInfo result is accepted; any other result leaves the field
                    // unchanged and stays on the equalizer screen.
                    if (result instanceof EqualizerInfo) {
                        equalizerInfo = (EqualizerInfo) result;
                        updateItem(R.string.batch_edit_effect_equalizer, "已设置");
                        mActivity.back();
                    }
                }, equalizerValues, true));
                break;
            case R.string.batch_edit_effect_noise_reduction:
                // Noise reduction needs no sub-screen: the row's description is changed directly
                // on the clicked item, refreshModel redraws the list, and the new state is spoken.
                reduceNoise = !reduceNoise;
                cmdItem.cmdDes = reduceNoise ? "已开启" : "已关闭";
                refreshModel();
                // 播报降噪状态
                Fusion.syncForceTTS("降噪" + cmdItem.cmdDes);
                break;
            case R.string.batch_edit_effect_sound_field:
                mActivity.enter(new StringCommonFragment(mActivity, result -> {
                    // Position 0 stores -1; any other position is looked up in surround_params,
                    // e.g. position 1 ("宽广") stores 0.
                    int position = (int) ((BaseListItem) result).getEntity();
                    if (position == 0) {
                        surroundType = -1;
                    } else {
                        surroundType = surround_params[position];
                    }
                    updateItem(R.string.batch_edit_effect_sound_field, 
                            surround_items[position]);
                    mActivity.back();
                }, surround_items, "声场选择界面"));
                break;
            case R.string.batch_edit_effect_style:
                mActivity.enter(new StringCommonFragment(mActivity, result -> {
                    int position = (int) ((BaseListItem) result).getEntity();
                    // The position is stored unchanged, since style_items has no code array paired
                    // with it.
                    stylePosition = position;
                    updateItem(R.string.batch_edit_effect_style, style_items[position]);
                    mActivity.back();
                }, style_items, "风格选择界面"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRightFling() {
        // Without a handler the fling does nothing. Otherwise the result is built first, the
        // screen is closed, and then the handler receives the result.
        if (handler != null) {
            EffectResult result = new EffectResult(reduceNoise, equalizerInfo, 
                    stylePosition, environmentType, surroundType);
            mActivity.back();
            handler.onRefreshRequest(result);
        }
    }

    @Override
    public String getPromptText() {
        return "效果选择界面，右滑确定";
    }

    /**
     * 效果选择结果类
     */
    public static class EffectResult {
        /**
         * Snapshot of the choices handed to the caller; environmentType and surroundType keep -1
         * for "none", and stylePosition is an index into style_items.
         */
        public final boolean reduceNoise;
        public final EqualizerInfo equalizerInfo;
        public final int stylePosition;
        public final int environmentType;
        public final int surroundType;

        public EffectResult(boolean reduceNoise, EqualizerInfo equalizerInfo,
                          int stylePosition, int environmentType, int surroundType) {
            this.reduceNoise = reduceNoise;
            this.equalizerInfo = equalizerInfo;
            this.stylePosition = stylePosition;
            this.environmentType = environmentType;
            this.surroundType = surroundType;
        }
    }
}
