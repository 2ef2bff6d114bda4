/*
 * Extracts the audio track from a chosen video file with FFmpeg, writing it in the selected
 * format, sample rate, bitrate and channel count. The setting fields are changed through the
 * option list and picker screens, and the same fields later supply the command arguments, so what
 * the list shows is what gets encoded. extract builds the output path and runs the command on a
 * new thread. The FFmpegCmdCallback methods then drive the progress UI. onComplete rebuilds the
 * output path from dstDirPath, dstFileName and audioFormat, so it matches the file extract wrote
 * only if those are unchanged while the task runs.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.List;

public class ExtractAudioFragment extends AbsFileToolFragment implements FFmpegCmdCallback {

    // 音频质量：高、标准
    private static final String[] AUDIO_QUALITY_OPTIONS = {"高", "标准"};

    //音频格式
    private static final String[] AUDIO_FORMAT_OPTIONS = {"MP3", "M4A", "WAV","FLAC"};

    // 音频采样率
    private static final String[] SAMPLE_RATE_OPTIONS = {
            "44100 Hz：CD 音质标准，适合大多数场景",
            "48000 Hz：更高的音质，常用于专业音频设备或视频配音"
    };
    /**
     * Matches SAMPLE_RATE_OPTIONS by position, so a picker index selects the real rate here; the
     * two arrays must stay the same length and order.
     */
    private static final int[] SAMPLE_RATE_VALUES = {44100, 48000};

    // 音频比特率（影响音质和大小）
    private static final String[] BIT_RATE_OPTIONS = {
            "128 kbps：适合一般的音乐或语音录音",
            "192 kbps：音质更佳，适用于音质要求稍高的场景",
            "320 kbps：接近 CD 音质，适合高音质音乐或专业用途"
    };
    /**
     * Matches BIT_RATE_OPTIONS by position, in kbps; the command appends "k" to the chosen value.
     */
    private static final int[] BIT_RATE_VALUES = {128, 192, 320};

    /**
     * 声道数：1=单声道，2=立体声
     */
    private static final String[] CHANNEL_OPTIONS = {"单声道", "双声道"};

    // 当前选择的音频质量索引 默认值 高清质量
    private int audioQuality = 0;

    // 当前选择的音频格式索引（默认 WAV）
    private int audioFormat = 2;

    // 默认采样率（CD音质）
    private int sampleRate = 44100;

    // 默认比特率（192 kbps）
    private int bitRate = 192;

    // 默认声道数（立体声）1 单声道 2 双声道
    private int channels = 2;

    /**
     * The progress title set here is shown by showProgress while extraction runs.
     */
    public ExtractAudioFragment(CommonListActivity activity) {
        super(activity);
        setProgressTitle("正在提取");
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.tool_extract);
    }

    @Override
    public void fillListView(final List<ListItem> list) {
        // The guide item goes before the items added by the base class, and the settings items
        // after it use command ids 0 to 4, which onCmdItemClicked dispatches on.
        list.add(new CmdListItem(R.string.help_guide,
                "视频转音频说明",
                mActivity.getString(R.string.remark_extract_audio)));
        super.fillListView(list);
        list.add(new CmdListItem(0, "音频质量", AUDIO_QUALITY_OPTIONS[audioQuality]));
        list.add(new CmdListItem(1, "音频格式", AUDIO_FORMAT_OPTIONS[audioFormat]));
        list.add(new CmdListItem(2,"音频采样率",SAMPLE_RATE_OPTIONS[getSampleRateIndex()]));
        list.add(new CmdListItem(3, "音频比特率", BIT_RATE_OPTIONS[getBitRateIndex()]));
        // channels is only ever 1 or 2, so channels - 1 gives index 0 or 1 into CHANNEL_OPTIONS.
        list.add(new CmdListItem(4, "声道数", CHANNEL_OPTIONS[channels - 1]));
        list.add(new CmdListItem(R.string.file_generator, "开始提取"));
    }

    /**
     * Reverse lookup from the stored rate to its description index; a rate missing from the table
     * falls back to index 0, the 44100 Hz text.
     */
    private int getSampleRateIndex() {
        for (int i = 0; i < SAMPLE_RATE_VALUES.length; i++) {
            if (SAMPLE_RATE_VALUES[i] == sampleRate) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same reverse lookup for bitrate, falling back to index 1 so an unmatched value shows the 192
     * kbps text, which is the default.
     */
    private int getBitRateIndex() {
        for (int i = 0; i < BIT_RATE_VALUES.length; i++) {
            if (BIT_RATE_VALUES[i] == bitRate) {
                return i;
            }
        }
        return 1; // 默认192 kbps
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId == R.string.file_generator) {
            extract();
        } else if (item.cmdStrId == 0) {
            // The picker's entity is the index of the chosen string, so it is stored directly as
            // the quality index; back() then refreshListView() closes the picker and redraws the
            // descriptions.
            mActivity.enter(new StringCommonFragment(mActivity,
                    listItem -> {
                        audioQuality = (Integer) ((BaseListItem) listItem).getEntity();
                        mActivity.back();
                        refreshListView();
                    }, AUDIO_QUALITY_OPTIONS, "音频质量选择界面"));
        } else if (item.cmdStrId == 1) {
            mActivity.enter(new StringCommonFragment(mActivity,
                    listItem -> {
                        audioFormat = (Integer) ((BaseListItem) listItem).getEntity();
                        mActivity.back();
                        refreshListView();
                    }, AUDIO_FORMAT_OPTIONS, "音频格式选择界面"));
        } else if (item.cmdStrId == 2) {
            mActivity.enter(new StringCommonFragment(mActivity,
                    listItem -> {
                        // Unlike quality and format, the index is turned into the actual rate, so
                        // getSampleRateIndex is needed to map it back for display.
                        int index = (Integer) ((BaseListItem) listItem).getEntity();
                        sampleRate = SAMPLE_RATE_VALUES[index];
                        mActivity.back();
                        refreshListView();
                    }, SAMPLE_RATE_OPTIONS, "音频采样率选择界面"));
        } else if (item.cmdStrId == 3) {
            mActivity.enter(new StringCommonFragment(mActivity,
                    listItem -> {
                        int index = (Integer) ((BaseListItem) listItem).getEntity();
                        bitRate = BIT_RATE_VALUES[index];
                        mActivity.back();
                        refreshListView();
                    }, BIT_RATE_OPTIONS, "音频比特率选择界面"));
        } else if (item.cmdStrId == 4) {
            // 声道数切换
            channels = (channels == 1) ? 2 : 1;
            // Toggles in place without a picker screen, so only this item's description is changed
            // and refreshModel redraws it; the new text is also spoken.
            item.cmdDes = CHANNEL_OPTIONS[channels - 1];
            refreshModel();
            Fusion.syncForceTTS("已切换为" + item.cmdDes);
        } else {
            super.onCmdItemClicked(item);
        }
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.EXTRACTAUDIO;
    }

    /**
     * Stops early with a prompt if no source is chosen. Any old output file is deleted before the
     * progress dialog opens and the FFmpeg run starts on a background thread.
     */
    private void extract() {
        if (Fusion.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个视频！");
            return;
        }
        String suffix = AUDIO_FORMAT_OPTIONS[audioFormat].toLowerCase();
        String dstFilePath = dstDirPath + "/" + dstFileName + "." + suffix;
        FileUtils.deleteFile(new File(dstFilePath));
        showProgress();
        new Thread(() -> {
            IFFmpegCmdAction action = new IFFmpegCmdAction("提取音频", ExtractAudioFragment.this);
            String cmdSrcPath = originFilePath;
            try {
                // A source path with a space is swapped for the path from
                // FileUtils.getTempPathForConvert, which is deleted once runCmd returns or throws.
                if (originFilePath.contains(" ")) {
                    cmdSrcPath = FileUtils.getTempPathForConvert(originFilePath).getAbsolutePath();
                }

                String[] cmds = buildFFmpegCommand(cmdSrcPath, dstFilePath);
                FFmpegCommand.setDebug(true);
                FFmpegCommand.runCmd(cmds, action);
            } catch (Throwable e) {
                e.printStackTrace();
                // Any throwable, including one from making the temp copy, is reported through the
                // action's onError with code 0 instead of escaping the thread.
                action.onError(0, "执行失败，文件名中可能包含空格或无法修改的文件");
            } finally {
                // The delete runs only when a temp path was substituted, so the user's original
                // file is never removed.
                if (!cmdSrcPath.equals(originFilePath)) {
                    FileUtils.deleteFile(new File(cmdSrcPath));
                }
            }
        }).start();
    }

    /**
     * Standard quality caps the bitrate at 128 kbps: 320 or 192 becomes 128, and 128 stays 128.
     * WAV ignores the bitrate because PCM has no target rate. M4A uses -b:a with AAC, and every
     * other format uses -ab with the codec from getCodecForFormat.
     */
    private String[] buildFFmpegCommand(String input, String output) {
        // 根据音频质量计算比特率
        int finalBitRate = bitRate;
        if (audioQuality == 1) {
            finalBitRate = Math.min(bitRate, 128); // 标准质量最多128kbps
        }

        String format = AUDIO_FORMAT_OPTIONS[audioFormat].toLowerCase();
        // 根据格式选择编解码器
        String codec = getCodecForFormat(format);

        if ("wav".equals(format)) {
            return new String[]{
                    "ffmpeg", "-i", input, "-vn","-acodec","pcm_s16le","-ar",String.valueOf(sampleRate),
                    "-ac", String.valueOf(channels), "-y", output
            };
        }else if("aac".equals(format) || "m4a".equals(format)){
            return new String[]{
                    "ffmpeg", "-i", input, "-vn","-acodec", "aac","-b:a",finalBitRate+"k","-ar",String.valueOf(sampleRate),
                    "-ac", String.valueOf(channels), "-y", output
            };
        }else {
            return new String[]{
                    "ffmpeg", "-i", input, "-vn", "-acodec", codec,"-ar",String.valueOf(sampleRate),"-ab", finalBitRate + "k",
                    "-ac", String.valueOf(channels), "-y", output
            };
        }
    }

    /**
     * 根据音频格式获取对应的编解码器
     */
    private String getCodecForFormat(String format) {
        // Lower-cases again so callers may pass any case; any name not listed falls through to
        // libmp3lame.
        switch (format.toLowerCase()) {
            case "aac":
            case "m4a":
                return "aac";
            case "wav":
                return "pcm_s16le";
            case "flac":
                return "flac";
            case "mp3":
            default:
                return "libmp3lame";
        }
    }

    @Override
    protected void onCancelTak() {
        // Asks FFmpeg to stop; the onCancel callback then closes the progress dialog.
        FFmpegCommand.cancel();
    }

    @Override
    public void onCancel(String tag) {
        dismissProgress();
        safeShowToast("提取任务已取消！");
    }

    @Override
    public void onComplete(String tag) {
        dismissProgress();
        safeShowToast("提取成功！");

        // Recomputed the same way as in extract, so the finished task points at the file FFmpeg
        // wrote.
        String suffix = AUDIO_FORMAT_OPTIONS[audioFormat].toLowerCase();
        String dstFilePath = dstDirPath + "/" + dstFileName + "." + suffix;
        completeTask(dstFilePath, mActivity.getString(R.string.tool_extract));
    }

    @Override
    public void onError(String tag, int rc, String msg) {
        dismissProgress();
        // A null message adds nothing, so the toast reads just the failure prefix.
        safeShowToast("提取失败！" + (msg == null ? "" : msg));
    }

    @Override
    public void onProgress(String tag, final int progress, long size) {
        setSafeProgress("已提取：", progress);
    }

    @Override
    public void onStart(String tag) {
        setSafeProgress("开始提取", 0);
    }

    @Override
    protected String getOriginDefaultDesc() {
        return "支持MPEG、MP4、FLV、AVI的视频文件";
    }

    @Override
    protected String getPrefix() {
        return "音频提取_";
    }

    @Override
    protected boolean isSelectVideo() {
        return true;
    }
}
