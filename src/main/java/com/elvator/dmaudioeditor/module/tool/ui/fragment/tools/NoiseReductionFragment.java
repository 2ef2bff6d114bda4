/*
 * Removes noise from a chosen audio file using the Huawei HMS audio editor SDK. testPlay plays the
 * source with noise reduction turned on in a player screen, and generator writes a noise-reduced
 * copy to dstDirPath/dstFileName on a worker thread. The SDK reports progress, success, failure
 * and cancel through the ChangeSoundCallback methods, and onSuccess hands the output path to
 * completeTask.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.HAENoiseReductionFile;

import java.util.List;

public class NoiseReductionFragment extends AbsFileToolFragment implements ChangeSoundCallback {

    /**
     * Holds the instance for the current run so that onCancelTak can cancel it; it stays null
     * until the first generation.
     */
    private HAENoiseReductionFile haeNoiseReductionFile;

    public NoiseReductionFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在降噪...");
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.NOISEREDUCTION;
    }

    @Override
    public void fillListView(List<ListItem> model) {
        super.fillListView(model);
        model.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        model.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmd) {
        switch (cmd.cmdStrId) {
            case R.string.record_play:
                testPlay();
                break;
            case R.string.file_generator:
                generator();
                break;
            default:
                super.onCmdItemClicked(cmd);
                break;
        }
    }

    @Override
    protected boolean testPlay() {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return true;
        }
        super.testPlay();
        audioAsset.reduceNoise(true);
        HAESinglePlayUiActivity.intentActivity(getBaseActivity());
        return true;
    }

    private void generator() {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        // Unlike the fade tool, no check compares the source path with the target path here.
        if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }

        showProgress();
        new Thread(() -> {
            // 初始化降噪
            haeNoiseReductionFile = new HAENoiseReductionFile();
            // 设置选择降噪类型
            haeNoiseReductionFile.setDeNoising(true);
            // 配置音频降噪文件
            haeNoiseReductionFile.applyAudioFile(originFilePath,dstDirPath,dstFileName, NoiseReductionFragment.this);
        }).start();
    }

    @Override
    protected void onCancelTak() {
        // Cancel can be pressed before any generation has started, when the field is still null.
        if (haeNoiseReductionFile != null) {
            haeNoiseReductionFile.cancel();
        }
    }

    @Override
    public void onSuccess(String outFile) {
        dismissProgress();
        safeShowToast("操作成功！" + outFile);
        // The path reported by the SDK is used as the output, not one built from dstFileName.
        completeTask(outFile, mActivity.getString(R.string.tool_reduce_noise));
    }

    @Override
    public void onProgress(int percentage) {
        setSafeProgress("进度", percentage);
    }

    @Override
    public void onFail(int errorCode) {
        safeShowToast("生成失败: " + errorCode);
        dismissProgress();
    }

    @Override
    public void onCancel() {
        safeShowToast("已取消生成操作");
        dismissProgress();
    }

    @Override
    protected String getPrefix() {
        return "降噪_";
    }

    @Override
    public String getPromptText() {
        return "降噪界面";
    }
}
