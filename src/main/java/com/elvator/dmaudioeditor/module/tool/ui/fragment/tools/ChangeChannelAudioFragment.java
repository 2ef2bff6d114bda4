/*
 * Converts a chosen audio file to two channels through the HMS Audio Editor SDK, keeping the
 * source's sample rate and bit rate. Choosing a file arrives as a FileSelectEvents in rxBusEvent,
 * either through the base class or from the second constructor. There the source format is read
 * and the target settings are filled in. Starting the conversion checks the source, builds the
 * destination from the base class's directory and name, and runs transformAudio on a new thread
 * with this fragment as callback. The SDK callbacks close the progress dialog and report the
 * outcome, and a successful conversion passes the saved path to completeTask.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAEAudioExpansion;
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioFormat;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioTransformConfig;

import java.io.File;
import java.util.List;

public class ChangeChannelAudioFragment extends AbsFileToolFragment implements OnTransformCallBack {

    /**
     * Kept in kbit/s and multiplied back by 1000 for the config, e.g. 128000 bit/s is stored as
     * 128 and sent as 128000.
     */
    private long bitRate; // 输出文件的比特率(单位kbit/s)
    private int channel; // 输出文件的声道数
    private int sampleRate; // 输出文件的采样率(单位Hz)
    private HAEAudioFormat audioFormat;

    public ChangeChannelAudioFragment(CommonListActivity activity) {
        super(activity);
        setProgressTitle("正在转换...");
    }

    /**
     * Takes the file directly: the action is set and a FileSelectEvents is fed to rxBusEvent, so
     * the format is read during construction.
     */
    public ChangeChannelAudioFragment(CommonListActivity activity, String audioFile, String title, int action) {
        super(activity);
        setProgressTitle("正在单声道转双声道...");
        this.action = action;
        rxBusEvent(new FileSelectEvents(audioFile, title));
    }

    @Override
    public void rxBusEvent(Object event) {
        super.rxBusEvent(event);
        // Only file-selection events with a non-empty path reload the format; the channel count is
        // always set to 2 here.
        if (event instanceof FileSelectEvents && !Fusion.isEmpty(originFilePath)) {
            audioFormat = HAEAudioExpansion.getInstance().getAudioFormat(originFilePath);
            if (audioFormat != null) {
                sampleRate = audioFormat.getSampleRate();
                channel = 2;
                // Integer division drops any remainder under 1000, e.g. 128500 bit/s becomes 128.
                bitRate = audioFormat.getBitRate() / 1000;
                refreshListView();
            } else {
                // Zeroed values make transform pass a null config to the SDK.
                sampleRate = 0;
                channel = 0;
                bitRate = 0;
            }
        }
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.CHANGECHANNELAUDIO;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide, "单声道转双声道", mActivity.getString(R.string.remark_change_channel_audio)));
        super.fillListView(items);
        // The start row carries a warning only when a format was read and reported invalid; before
        // any file is chosen it has no description.
        items.add(new CmdListItem(R.string.file_generator, "开始转换", audioFormat != null && !audioFormat.isValidAudio() ? "当前音频不支持转换" : null));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        super.onCmdItemClicked(cmdListItem);
        if (cmdListItem.cmdStrId == R.string.file_generator) {
            transform();
        }
    }

    private void transform() {
        // Checks run in order: a file is chosen, it is writable, and its format was read and is
        // valid. The first failure is spoken and stops the conversion.
        if (Fusion.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        } else if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        } else if (audioFormat == null || !audioFormat.isValidAudio()) {
            ToolUtil.syncForcePrompt("当前音频不支持单声道转双声道！");
            return;
        }
        // The extension is the source format in lower case, e.g. dstDirPath "/x", dstFileName "a"
        // and format "MP3" give "/x/a.mp3".
        String desFilePath = dstDirPath + "/" + dstFileName + "." + audioFormat.getFormat().toLowerCase();
        if (originFilePath.equals(desFilePath)) {
            ToolUtil.syncForcePrompt("源文件和目标文件一致，无法转换");
            return;
        }
        // Any existing file at the destination is deleted before converting.
        FileUtils.deleteFile(new File(desFilePath));
        HAEAudioTransformConfig config = null;
        // A config is built only when all three values are positive; otherwise null is passed to
        // transformAudio.
        if (bitRate > 0 && channel > 0 && sampleRate > 0) {
            config = new HAEAudioTransformConfig();
            config.setBitRate(bitRate * 1000);
            config.setChannels(channel);
            config.setSampleRate(sampleRate);
        }
        // config is reassigned above, so this final copy is what the lambda can capture.
        HAEAudioTransformConfig temp = config;
        // The SDK call runs on a new thread, and the progress dialog is shown right after it
        // starts.
        new Thread(() -> HAEAudioExpansion.getInstance().transformAudio(originFilePath, desFilePath, temp, this)).start();
        showProgress();
    }

    @Override
    protected void onCancelTak() {
        // Asks the SDK to cancel the running transform when the base class cancels the task.
        HAEAudioExpansion.getInstance().cancelTransformAudio();
    }

    @Override
    public void onProgress(int progress) {
        setSafeProgress("已转换：", progress);
    }

    @Override
    public void onFail(int errCode, String errMsg) {
        dismissProgress();
        safeShowToast("转换失败！");
    }

    @Override
    public void onSuccess(String savePath) {
        dismissProgress();
        safeShowToast("转换成功！");
        // completeTask receives the path reported by the SDK together with the tool's display
        // name.
        completeTask(savePath, mActivity.getString(R.string.tool_change_channel));
    }

    @Override
    public void onCancel() {
        dismissProgress();
        safeShowToast("转换已取消！");
    }

    @Override
    protected String getOriginDefaultDesc() {
        return "支持PCM、MP3、AAC、M4A、OGG、FLAC、WAV、WMA的音频文件";
    }

    @Override
    protected String getPrefix() {
        return "双声道_";
    }

    @Override
    public String getPromptText() {
        return "单声道转双声道界面";
    }
}
