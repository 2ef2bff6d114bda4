/*
 * Lets the user pick a source audio file and convert it to MP3, WAV or FLAC through
 * HAEAudioExpansion, with optional sample rate, channel and bit-rate settings. A type-0
 * file-selection event reads the source's format and seeds sampleRate, channel and bitRate from
 * it. fillListView shows these values as rows. onCmdItemClicked opens pickers that write the
 * chosen value back and refresh the list. transform() checks the input and starts the conversion
 * on a new thread, passing this fragment as the callback that receives progress, failure, success
 * or cancellation.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.HAEAudioExpansion;
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioFormat;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioTransformConfig;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TransformAudioFragment extends AbsFileToolFragment implements OnTransformCallBack {
    /**
     * Target formats offered in the suffix picker; the first entry is the default, and transform()
     * lowercases the chosen one to form the file extension.
     */
    private static final String[] AUDIO_CODE = new String[]{"MP3", "WAV", "FLAC"};
    private String dstSuffix = AUDIO_CODE[0];
    /**
     * Stays null until a file is read, or when the SDK returns no format; it decides whether the
     * setting rows are shown and whether transform() proceeds.
     */
    private HAEAudioFormat audioFormat;
    /**
     * A value of 0 means "auto" for both; channel 1 is shown as mono and any other non-zero value
     * as stereo.
     */
    private int sampleRate, channel;
    /**
     * Held in Kbps: it is divided by 1000 when read from the source and multiplied by 1000 again
     * when the config is built.
     */
    private long bitRate;

    public TransformAudioFragment(CommonListActivity activity) {
        super(activity);
        setProgressTitle("正在转换...");
    }

    @Override
    public void rxBusEvent(Object o) {
        super.rxBusEvent(o);
        if (o instanceof FileSelectEvents) {
            FileSelectEvents events = (FileSelectEvents) o;
            // Only type-0 selections are handled here; any other event type leaves the current
            // settings untouched.
            if (events.getType() != 0) {
                return;
            }
            if (Fusion.isEmpty(originFilePath)) {
                return;
            }
            audioFormat = HAEAudioExpansion.getInstance().getAudioFormat(originFilePath);
            if (audioFormat != null) {
                sampleRate = audioFormat.getSampleRate();
                // If the source's rate is missing from the SDK's supported list for its format,
                // the first supported rate is used instead. For example, with a list of {44100,
                // 48000} and a 22050 Hz file, sampleRate becomes 44100.
                List<Integer> integerList = HAEAudioType.SUPPORT_SAMPLE_RATE.get(audioFormat.getFormat());
                if (!Fusion.isEmpty(integerList) && integerList.stream().noneMatch(integer -> integer == sampleRate)) {
                    sampleRate = integerList.get(0);
                }
                channel = audioFormat.getChannels();
                // Integer division keeps whole Kbps, so 128000 becomes 128 and 128999 also becomes
                // 128.
                bitRate = audioFormat.getBitRate() / 1000;
                refreshListView();
            } else {
                // Resetting to 0 keeps an earlier file's settings from being reused; with any
                // value at 0, transform() builds no config.
                sampleRate = 0;
                channel = 0;
                bitRate = 0;
                refreshListView();
            }
        }
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.TRANSFORMAUDIO;
    }

    @Override
    public void fillListView(List<ListItem> listData) {
        // The help row is added before the base class's rows, and the suffix, settings and start
        // rows after them.
        listData.add(new CmdListItem(R.string.help_guide, "格式转换说明", mActivity.getString(R.string.remark_transform_audio)));
        super.fillListView(listData);
        listData.add(new CmdListItem(R.string.file_suffix, mActivity.getString(R.string.file_suffix), dstSuffix));
        // Setting rows appear only when a format was read, which is what lets the sample-rate
        // handler dereference audioFormat without a null check.
        if (audioFormat != null) {
            listData.add(new CmdListItem(R.string.record_setting_rate, mActivity.getString(R.string.record_setting_rate), sampleRate == 0 ? "自动" : sampleRate + "Hz"));
            listData.add(new CmdListItem(R.string.record_setting_channel, mActivity.getString(R.string.record_setting_channel), channel == 0 ? "自动" : (channel == 1 ? "单声道" : "立体声")));
            listData.add(new CmdListItem(R.string.record_setting_btl, mActivity.getString(R.string.record_setting_btl), bitRate == 0 ? "自动" : (bitRate + "Kbps")));
        }
        // The note appears only when a format was read but is not valid audio. With a null format
        // no note is shown, though transform() still refuses.
        listData.add(new CmdListItem(R.string.file_generator, "开始转换", (audioFormat != null && !audioFormat.isValidAudio()) ? "当前音频不支持转换" : null));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.record_setting_rate:
                List<Integer> integerList = HAEAudioType.SUPPORT_SAMPLE_RATE.get(audioFormat.getFormat());
                if (Fusion.isEmpty(integerList)) {
                    ToolUtil.syncForcePrompt("暂无可设置的采样率");
                    return;
                }
                List<String> list = new ArrayList<>();
                integerList.forEach(i -> list.add(i + "Hz"));
                mActivity.enter(new StringCommonFragment(mActivity, data -> {
                    // The picked item's entity is its index in the displayed list, so it maps
                    // straight back to the Hz value at that position.
                    sampleRate = integerList.get((Integer) ((BaseListItem) data).getEntity());
                    mActivity.back();
                    refreshListView();
                }, list.toArray(new String[0]), item.cmdStr + "选择界面"));
                break;
            case R.string.record_setting_channel:
                mActivity.enter(new StringCommonFragment(mActivity, data -> {
                    // Index 0 becomes channel 1 and index 1 becomes 2, which relies on the order
                    // of RecordStartFragment.channels.
                    channel = (Integer) ((BaseListItem) data).getEntity() + 1;
                    mActivity.back();
                    refreshListView();
                }, RecordStartFragment.channels, item.cmdStr + "选择界面"));
                break;
            case R.string.record_setting_btl:
                mActivity.enter(new StringCommonFragment(mActivity, data -> {
                    int index = (Integer) ((BaseListItem) data).getEntity();
                    // Each bits entry has "Kbps" stripped before parsing, so "128Kbps" gives 128.
                    // parseInt throws if any other text remains.
                    bitRate = Integer.parseInt(RecordStartFragment.bits[index].replace("Kbps", ""));
                    mActivity.back();
                    refreshListView();
                }, RecordStartFragment.bits, item.cmdStr + "选择界面"));
                break;
            case R.string.file_suffix:
                // Clicking a format row passes its text to handler.onRefreshRequest, which reaches
                // this callback; only String values update dstSuffix.
                mActivity.enter(new CommonListFragment(mActivity, o -> {
                    if (o instanceof String) {
                        dstSuffix = (String) o;
                        mActivity.back();
                        refreshListView();
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> listData) {
                        listData.addAll(Arrays.stream(AUDIO_CODE).map(s1 -> new CmdListItem(0, s1)).collect(Collectors.toList()));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        handler.onRefreshRequest(item.cmdStr);
                    }

                    @Override
                    public String getPromptText() {
                        return "目标格式选择";
                    }
                });
                break;
            case R.string.file_generator:
                transform();
                break;
            default:
                super.onCmdItemClicked(item);
                break;
        }
    }

    private void transform() {
        // The checks run in order: no source file, a source that cannot be written, a missing or
        // invalid format, and finally an output path equal to the input path.
        if (Fusion.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        if (audioFormat == null || !audioFormat.isValidAudio()) {
            ToolUtil.syncForcePrompt("当前音频不支持格式转换！");
            return;
        }
        // dstDirPath and dstFileName come from the base class. The suffix is lowercased, so "FLAC"
        // yields ".flac".
        String dstPath = dstDirPath + "/" + dstFileName + "." + dstSuffix.toLowerCase();
        if (originFilePath.equals(dstPath)) {
            ToolUtil.syncForcePrompt("源文件和目标文件一致，无法转换");
            return;
        }
        // 如果目标文件已经存在，则删除
        FileUtils.deleteFile(new File(dstPath));
        HAEAudioTransformConfig config = null;
        // A config is built only when all three values are positive. Otherwise null is passed,
        // matching the "auto" shown in the list.
        if (bitRate > 0 && channel > 0 && sampleRate > 0) {
            config = new HAEAudioTransformConfig();
            config.setBitRate(bitRate * 1000);
            config.setChannels(channel);
            config.setSampleRate(sampleRate);
        }
        showProgress();
        final String finalDstPath = dstPath;
        final HAEAudioTransformConfig finalConfig = config;
        // The conversion runs on a new thread so this method returns at once; results arrive
        // through this fragment's OnTransformCallBack methods.
        new Thread(() -> HAEAudioExpansion.getInstance().transformAudio(originFilePath, finalDstPath, finalConfig, TransformAudioFragment.this)).start();
    }

    @Override
    protected void onCancelTak() {
        HAEAudioExpansion.getInstance().cancelTransformAudio();
    }

    @Override
    public void onProgress(int progress) {
        setSafeProgress("已转换：", progress);
    }

    @Override
    public void onFail(int errCode, String errMsg) {
        dismissProgress();
        // Error code 2008 gets a message asking the user to pick another sample rate; all other
        // codes get a generic failure message.
        if (errCode == 2008) {
            safeShowToast("转换失败！所选采样率无法转换，请切换其他采样率！");
        } else {
            safeShowToast("转换失败！");
        }
    }

    @Override
    public void onSuccess(String audioPath) {
        dismissProgress();
        safeShowToast("转换成功！");
        // The output path reported by the SDK is handed to completeTask together with the tool's
        // display name.
        completeTask(audioPath, mActivity.getString(R.string.tool_transform));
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
        return "格式转换_";
    }

    @Override
    public String getPromptText() {
        return "音频转换界面";
    }
}
