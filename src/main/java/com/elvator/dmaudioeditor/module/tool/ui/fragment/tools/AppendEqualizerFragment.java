/*
 * Lets the user set ten equalizer band gains for an audio file, either from a preset or one band
 * at a time, preview the result, and write a processed copy. The gains live in equalizerInfo,
 * which the preset picker replaces whole. The per-band editor updates it through a round trip to
 * SelectorWidgetActivity: setEqualizerSingleParam records the band in selectPos before launching,
 * and onActivityResult writes the returned value to that band and refreshes its row. testPlay
 * passes the same gain array into RequestParas for the player, and generator passes it into an
 * HAEEqualizerFile run on a new thread.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.EqualizerInfo;
import com.elvator.dmaudioeditor.enums.EqualizerStyle;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.lane.AssetsEqualizerFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.HAEEqualizerFile;
import com.huawei.hms.audioeditor.sdk.engine.audio.RequestParas;

import java.util.List;

public class AppendEqualizerFragment extends AbsFileToolFragment implements ChangeSoundCallback {

    /**
     * Created per export on the worker thread and null until the first export.
     */
    private HAEEqualizerFile haeEqualizerFile; // 华为均衡器
    /**
     * Starts as the equalizer_none preset with its band values.
     */
    private EqualizerInfo equalizerInfo = new EqualizerInfo(EqualizerStyle.equalizer_none, EqualizerStyle.equalizer_none.getValues());

    public AppendEqualizerFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在添加均衡器效果...");
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.APPENDEQUALIZER;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.help_guide, "均衡器效果说明", mActivity.getString(R.string.remark_append_equalizer)));
        super.fillListView(listItems);
        int[] eqValues = equalizerInfo.getValues();
        // Falls back to ten zero gains so each of the ten band rows has a value to show when the
        // array is empty.
        if (Fusion.isEmpty(eqValues)) {
            eqValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        // The preset row and the ten band rows must stay in this order. onActivityResult finds a
        // band row at list index selectPos + 3 (help_guide is moved to the end of the list).
        listItems.add(new CmdListItem(R.string.sox_effect_prepare, mActivity.getString(R.string.sox_effect_prepare), equalizerInfo.getStyle().getDescription()));
        // Band rows show eqValues[0] to eqValues[9] in dB, lowest frequency first, and
        // onCmdItemClicked maps each row back to the same index.
        listItems.add(new CmdListItem(R.string.equalizer_31, mActivity.getString(R.string.equalizer_31), eqValues[0] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_62, mActivity.getString(R.string.equalizer_62), eqValues[1] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_125, mActivity.getString(R.string.equalizer_125), eqValues[2] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_250, mActivity.getString(R.string.equalizer_250), eqValues[3] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_500, mActivity.getString(R.string.equalizer_500), eqValues[4] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_1k, mActivity.getString(R.string.equalizer_1k), eqValues[5] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_2k, mActivity.getString(R.string.equalizer_2k), eqValues[6] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_4k, mActivity.getString(R.string.equalizer_4k), eqValues[7] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_8k, mActivity.getString(R.string.equalizer_8k), eqValues[8] + "分贝"));
        listItems.add(new CmdListItem(R.string.equalizer_16k, mActivity.getString(R.string.equalizer_16k), eqValues[9] + "分贝"));
        listItems.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        listItems.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.sox_effect_prepare:
                // The picker gets the current gains and a true flag; its callback casts the result
                // to EqualizerInfo and replaces the whole object, style included.
                mActivity.enter(new AssetsEqualizerFragment(mActivity, o -> {
                    equalizerInfo = (EqualizerInfo) o;
                    mActivity.back();
                }, equalizerInfo.getValues(), true));
                break;
            case R.string.equalizer_31:
                // Band rows map to array indexes 0 (31 Hz) through 9 (16 kHz).
                setEqualizerSingleParam(0);
                break;
            case R.string.equalizer_62:
                setEqualizerSingleParam(1);
                break;
            case R.string.equalizer_125:
                setEqualizerSingleParam(2);
                break;
            case R.string.equalizer_250:
                setEqualizerSingleParam(3);
                break;
            case R.string.equalizer_500:
                setEqualizerSingleParam(4);
                break;
            case R.string.equalizer_1k:
                setEqualizerSingleParam(5);
                break;
            case R.string.equalizer_2k:
                setEqualizerSingleParam(6);
                break;
            case R.string.equalizer_4k:
                setEqualizerSingleParam(7);
                break;
            case R.string.equalizer_8k:
                setEqualizerSingleParam(8);
                break;
            case R.string.equalizer_16k:
                setEqualizerSingleParam(9);
                break;
            case R.string.record_play:
                testPlay();
                break;
            case R.string.file_generator:
                generator();
                break;
            default:
                super.onCmdItemClicked(cmdListItem);
        }
    }

    /**
     * Band being edited. It must be set before the selector opens because the chosen value arrives
     * later in onActivityResult, which writes it to this index.
     */
    private int selectPos = 0;
    /**
     * Marks the gain selector's result so onActivityResult can tell it apart.
     */
    private static final int DB_REQUEST_CODE = 109;
    private void setEqualizerSingleParam(final int pos){
        selectPos = pos;
        int[] eqValues = equalizerInfo.getValues();
        // eqValues[pos] is read below, so the array needs at least pos + 1 entries; the
        // equalizer_none preset's values are the fallback.
        if (Fusion.isEmpty(eqValues)) {
            eqValues = EqualizerStyle.equalizer_none.getValues();
        }
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        // Requests one selector with a range of -10 to 10 dB that starts at the band's current
        // gain.
        intent.putExtra("multiplier", 0);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", -10);
        intent.putExtra("EndValue1", 10);
        intent.putExtra("CurrentValue1", eqValues[pos]);
        intent.putExtra("CounterPrompt1", ",请设置分贝，当前分贝为");
        intent.putExtra("PromptSuffix1", "分贝");
        mActivity.startActivityForResult(intent, DB_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are left to the base class call above.
        if (resultCode == Activity.RESULT_OK && requestCode == DB_REQUEST_CODE){
            int[] eqValues = equalizerInfo.getValues();
            if (Fusion.isEmpty(eqValues)) {
                // A fresh zero array here means the other nine bands become 0 once setValues
                // stores it.
                eqValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            }
            // With no returned value the band keeps its gain; for example, editing band 2 and
            // choosing 4 sets eqValues[2] to 4, and the 125 Hz row then shows 4 dB.
            int value = data.getIntExtra("SelectResult1", eqValues[selectPos]);
            eqValues[selectPos] = value;
            equalizerInfo.setValues(eqValues);
            // Band 0 (31 Hz) is list row 3 and band 9 (16 kHz) is row 12. This holds only while
            // three rows precede the bands.
            updateItem(((CmdListItem) getListModel().get(selectPos + 3)).cmdStrId, value + "分贝");
            Fusion.syncForceTTS("设置成功");
        }
    }

    @Override
    protected boolean testPlay() {
        // With no source file it prompts and returns true without previewing.
        if (Fusion.isEmpty(originFilePath)){
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return true;
        }
        super.testPlay();
        RequestParas requestParas = audioAsset.getRequestParas();
        // Switches the equalizer module on and sends the same gain array to the left and right
        // channels.
        requestParas.setEqModule(1);
        requestParas.setsEQLGain(equalizerInfo.getValues());
        requestParas.setsEQRGain(equalizerInfo.getValues());
        audioAsset.setRequestParas(requestParas);
        HAESinglePlayUiActivity.intentActivity(getBaseActivity());
        return true;
    }

    private void generator(){
        if (TextUtils.isEmpty(originFilePath)){
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        // Refuses to start if the source path is not writable; this check runs before the progress
        // dialog appears.
        if (!FileUtils.canWrite(originFilePath)){
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        showProgress();
        // Runs the SDK call off the calling thread, and results arrive through the callback
        // methods on this class.
        new Thread(()->{
            haeEqualizerFile = new HAEEqualizerFile();
            haeEqualizerFile.setEqValueOfFile(equalizerInfo.getValues());
            // dstFileName is passed as is, without the source file's extension.
            haeEqualizerFile.applyAudioFile(originFilePath, dstDirPath, dstFileName,this);
        }).start();
    }

    @Override
    protected void onCancelTak() {
        // Stops the current export if one was created; before the first export the field is null
        // and nothing happens.
        if (haeEqualizerFile != null) {
            haeEqualizerFile.cancel();
        }
    }

    @Override
    public void onSuccess(String path) {
        dismissProgress();
        safeShowToast("操作成功！");
        completeTask(path, mActivity.getString(R.string.tool_append_equalizer));
    }

    @Override
    public void onProgress(int progress) {
        setSafeProgress("已转换:", progress);
    }

    @Override
    public void onFail(int errorCode) {
        dismissProgress();
        safeShowToast("生成失败: " + errorCode);
    }

    @Override
    public void onCancel() {
        dismissProgress();
        safeShowToast("已取消生成操作");
    }

    @Override
    protected String getPrefix() {
        // Fixed prefix that does not depend on the chosen gains.
        return "均衡器_";
    }

    @Override
    public String getPromptText() {
        return "均衡器效果添加界面";
    }
}
