/*
 * Edits ten equalizer band gains, one list row per band, plus a confirm row. Clicking a band
 * records its index in position and starts SelectorWidgetActivity for a result between -10 and 10.
 * onActivityResult then stores the new gain in values at that index and updates the matching row's
 * text. Confirm hands the style and the edited array to the handler as an EqualizerInfo; this
 * fragment does not pop itself at that point.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.EqualizerInfo;
import com.elvator.dmaudioeditor.enums.EqualizerStyle;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class AssetsEqualizerSettingFragment extends BaseFragment {
    /**
     * Marks this fragment's requests to SelectorWidgetActivity; onActivityResult ignores results
     * that carry any other code.
     */
    private static final int DB_REQUEST_CODE = 0x6d;
    private final EqualizerStyle style;
    /**
     * The gain array taken from the EqualizerInfo and edited in place; it needs at least ten
     * entries, because fillListView reads indices 0 to 9.
     */
    private final int[] values;
    /**
     * Band index of the pending selector request; the result intent is read only for
     * SelectResult1, so this field is what ties the answer to a band.
     */
    private int position = 0;

    public AssetsEqualizerSettingFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, EqualizerInfo info) {
        super(activity, handler);
        this.style = info.getStyle();
        this.values = info.getValues();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Band rows are added in index order before the confirm row, so list position i holds band
        // i, and onActivityResult relies on this to find the row to update.
        list.add(new CmdListItem(R.string.equalizer_31, mActivity.getString(R.string.equalizer_31), values[0] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_62, mActivity.getString(R.string.equalizer_62), values[1] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_125, mActivity.getString(R.string.equalizer_125), values[2] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_250, mActivity.getString(R.string.equalizer_250), values[3] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_500, mActivity.getString(R.string.equalizer_500), values[4] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_1k, mActivity.getString(R.string.equalizer_1k), values[5] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_2k, mActivity.getString(R.string.equalizer_2k), values[6] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_4k, mActivity.getString(R.string.equalizer_4k), values[7] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_8k, mActivity.getString(R.string.equalizer_8k), values[8] + "分贝"));
        list.add(new CmdListItem(R.string.equalizer_16k, mActivity.getString(R.string.equalizer_16k), values[9] + "分贝"));
        list.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.equalizer_31:
                setEqualizerSingleParam(values[0], 0);
                break;
            case R.string.equalizer_62:
                setEqualizerSingleParam(values[1], 1);
                break;
            case R.string.equalizer_125:
                setEqualizerSingleParam(values[2], 2);
                break;
            case R.string.equalizer_250:
                setEqualizerSingleParam(values[3], 3);
                break;
            case R.string.equalizer_500:
                setEqualizerSingleParam(values[4], 4);
                break;
            case R.string.equalizer_1k:
                setEqualizerSingleParam(values[5], 5);
                break;
            case R.string.equalizer_2k:
                setEqualizerSingleParam(values[6], 6);
                break;
            case R.string.equalizer_4k:
                setEqualizerSingleParam(values[7], 7);
                break;
            case R.string.equalizer_8k:
                setEqualizerSingleParam(values[8], 8);
                break;
            case R.string.equalizer_16k:
                setEqualizerSingleParam(values[9], 9);
                break;
            case R.string.confirm:
                // values holds every edit made so far; bands that were never changed keep the
                // gains the screen opened with.
                handler.onRefreshRequest(new EqualizerInfo(style, values));
                break;
            default:
                break;
        }
    }

    /**
     * The first parameter is the band's current gain, passed as the selector's starting value; id
     * is the band index kept for the result.
     */
    private void setEqualizerSingleParam(int position, int id) {
        this.position = id;
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 0);
        intent.putExtra("Selectors", 1);
        // The extras ending in 1 configure the single selector: its range of -10 to 10, its
        // starting value and the spoken prompt and suffix around the value.
        intent.putExtra("StartValue1", -10);
        intent.putExtra("EndValue1", 10);
        intent.putExtra("CurrentValue1", position);
        intent.putExtra("CounterPrompt1", ",请设置分贝，当前分贝为");
        intent.putExtra("PromptSuffix1", "分贝");
        mActivity.startActivityForResult(intent, DB_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == DB_REQUEST_CODE) {
            // A result without SelectResult1 keeps the band's existing gain. For example, after
            // clicking the third band and choosing 4, values[2] becomes 4 and row 2 shows 4
            // followed by the dB suffix.
            int changedValue = data.getIntExtra("SelectResult1", values[position]);
            values[position] = changedValue;
            CmdListItem item = (CmdListItem) getListModel().get(position);
            updateItem(item.cmdStrId, changedValue + "分贝");
            Fusion.syncForceTTS("设置成功");
        }
    }

    @Override
    public String getPromptText() {
        return "均衡器设置界面";
    }

}
