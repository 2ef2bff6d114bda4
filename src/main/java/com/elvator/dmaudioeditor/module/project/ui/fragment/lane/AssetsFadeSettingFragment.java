/*
 * Lets the user set an audio asset's fade-in and fade-out lengths and apply them to its lane. The
 * constructor reads the asset's fade times in milliseconds and divides them by 100, so the two
 * fields and the list rows work in tenths of a second. Each fade row opens a selector activity
 * over the range 0 to 100. onActivityResult writes the chosen value into the matching field and
 * refreshes that row. Only the confirm row scales both values back up by 100 and passes them to
 * the lane, then leaves the screen, so backing out without confirming leaves the asset unchanged.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.List;

/**
 * 资源淡入淡出
 */
public class AssetsFadeSettingFragment extends BaseFragment {
    /**
     * Request code that onActivityResult compares against, so results from other activities are
     * ignored.
     */
    private final static int FADE_REQUEST_CODE = 110;
    private final HAEAudioAsset audioAsset;
    private final HAEAudioLane haeAudioLane;
    /**
     * Despite the "_ms" suffix, these fields hold units of 100 ms: a value of 15 means 1.5
     * seconds.
     */
    private int in_time_ms = 0;
    private int out_time_ms = 0;
    /**
     * Records which fade row opened the selector: 0 for fade in and 1 for fade out.
     * onActivityResult reads it back, and also uses it as the list index of that row.
     */
    private int position;

    public AssetsFadeSettingFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, HAEAudioLane haeAudioLane, HAEAudioAsset audioAsset) {
        super(activity, handler);
        this.audioAsset = audioAsset;
        this.haeAudioLane = haeAudioLane;
        // Integer division drops any remainder below 100 ms, so 1550 ms becomes 15, which is shown
        // as 1.5 seconds.
        this.in_time_ms = (int) (audioAsset.getFadeInTimeMs() / 100);
        this.out_time_ms = (int) (audioAsset.getFadeOutTimeMs() / 100);
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Row order matters: onActivityResult finds rows by position, so fade in must stay at
        // index 0 and fade out at index 1.
        list.add(new CmdListItem(R.string.fade_in, mActivity.getString(R.string.fade_in), getTimeMsDesc(in_time_ms)));
        list.add(new CmdListItem(R.string.fade_out, mActivity.getString(R.string.fade_out), getTimeMsDesc(out_time_ms)));
        list.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
    }

    /**
     * Turns tenths into a one-decimal seconds label, for example 15 / 10.0 = 1.5, giving "1.5秒".
     */
    private String getTimeMsDesc(int time_ms) {
        return String.format("%.1f", time_ms / 10.0) + "秒";
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.fade_in:
                setFadeSingleParam(in_time_ms, 0);
                break;
            case R.string.fade_out:
                setFadeSingleParam(out_time_ms, 1);
                break;
            case R.string.confirm:
                // Converts back to milliseconds for the SDK: 15 * 100 = 1500.
                haeAudioLane.setAudioAssetFade(audioAsset.getIndex(), in_time_ms * 100, out_time_ms * 100);
                back();
                break;
        }
    }

    /**
     * The parameter shadows the field. It carries the current value of whichever fade is being
     * edited, including fade out.
     */
    private void setFadeSingleParam(int in_time_ms, int position) {
        this.position = position;
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        // 放大整数10倍
        intent.putExtra("multiplier", 10);
        // 选择器个数
        intent.putExtra("Selectors", 1);
        // 第1选择器起始值
        intent.putExtra("StartValue1", 0);
        // 第1选择器结束值
        intent.putExtra("EndValue1", 100);
        // 第1选择器当前值
        intent.putExtra("CurrentValue1", in_time_ms);
        intent.putExtra("CounterPrompt1", "," + "请设置" + (position == 0 ? "淡入" : "淡出") + "时间，当前为");
        // 第1计数器数值后缀提示语
        intent.putExtra("PromptSuffix1", "秒");
        // onActivityResult below only accepts results that carry this request code.
        mActivity.startActivityForResult(intent, FADE_REQUEST_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled selector, or a result for another request, leaves both fade values as they
        // were.
        if (resultCode != Activity.RESULT_OK || requestCode != FADE_REQUEST_CODE) {
            return;
        }
        int default_value = position == 0 ? in_time_ms : out_time_ms;
        // If the selector returns no value, the fade keeps its current value.
        int value = data.getIntExtra("SelectResult1", default_value);
        if (position == 0) {
            in_time_ms = value;
        } else {
            out_time_ms = value;
        }
        // This lookup only works while position matches the row's list index (see fillListView).
        int cmdId = ((CmdListItem) getListModel().get(position)).cmdStrId;
        String tempStr = getTimeMsDesc(value);
        updateItem(cmdId, tempStr);

        Fusion.syncForceTTS((position == 0 ? "淡入" : "淡出") + tempStr + "，设置成功");
    }

    @Override
    public String getPromptText() {
        return "淡入淡出设置界面";
    }
}
