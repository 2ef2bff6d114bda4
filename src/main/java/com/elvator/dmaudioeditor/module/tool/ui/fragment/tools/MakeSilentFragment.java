/*
 * Creates a silent MP3 of a chosen length, sample rate and channel layout with FFmpeg's anullsrc
 * source, then saves it. The list rows edit duration, sampleRate and channel; generator runs
 * FFmpeg on a worker thread, and onComplete records the result in dstFile. save needs that file
 * and either returns it to the caller through an RxBus FileSelectEvents post (needAdd mode) or,
 * after confirmation, adds it to the gallery and the export records. A generated file that was
 * never saved is deleted when the user goes back or generates again.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.text.InputType;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.List;

/**
 * desc：制作无声音频
 */

public class MakeSilentFragment extends AbsFileToolFragment implements FFmpegCmdCallback {
    /**
     * Length in seconds; the input dialog only accepts values from 1 to 300.
     */
    private int duration = 1;
    private int sampleRate = 44100;
    /**
     * 1 means mono and 2 means stereo; the toggle row switches between only these two values.
     */
    private int channel = 2;
    /**
     * When true, the result is handed back to the opening screen instead of being stored as an
     * export.
     */
    private boolean needAdd = false;
    /**
     * Set only by onComplete and cleared at the start of each generation, so save can tell whether
     * a finished file exists.
     */
    private File dstFile;
    public MakeSilentFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在生成无声音频...");
        dstFileName = "无声音频";
    }

    public MakeSilentFragment(CommonListActivity mActivity, boolean needAdd) {
        super(mActivity);
        this.needAdd = needAdd;
        setProgressTitle("正在生成无声音频...");
        dstFileName = "无声音频";
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.MAKESILENCE;
    }

    @Override
    public void fillListView(List<ListItem> model) {
        // The base class's rows are not added; the output folder, output name and generation
        // settings are built here directly.
        model.add(new CmdListItem(R.string.file_output_dir, mActivity.getString(R.string.file_output_dir), Fusion.isEmpty(dstDirPath)? "请选择文件保存路径":dstDirPath));
        model.add(new CmdListItem(R.string.file_output_name, mActivity.getString(R.string.file_output_name), dstFileName));
        model.add(new CmdListItem(R.string.music_silence_duration, mActivity.getString(R.string.music_silence_duration), duration+"秒，点击修改"));
        model.add(new CmdListItem(R.string.record_setting_rate, mActivity.getString(R.string.record_setting_rate), sampleRate+"Hz"));
        model.add(new CmdListItem(R.string.record_setting_channel, mActivity.getString(R.string.record_setting_channel), channel == 1? "单声道" : "立体声"));
        model.add(new CmdListItem(R.string.file_generator, "开始生成"));
        if (!needAdd) {
            model.add(new CmdListItem(R.string.save, mActivity.getString(R.string.save)));
        } else {
            // The same save command id is used in both modes; only its label changes to "确定" when
            // the file is handed back to a caller.
            model.add(new CmdListItem(R.string.save, "确定"));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmd) {
        switch (cmd.cmdStrId) {
            case R.string.file_generator:
                generator();
                break;
            case R.string.save:
                save();
                break;
            case R.string.music_silence_duration:
                int duration = this.duration;
                // A zero duration would open the dialog with an empty field; otherwise the field
                // is filled with the current seconds.
                InputDialog.openInput(this, "请输入静音时长，单位：秒", duration==0? "" : String.valueOf(duration), InputType.TYPE_CLASS_NUMBER, new Validator() {
                    @Override
                    public String isValid(String s) {
                        if (Fusion.isEmpty(s)) {
                            return "输入内容不可为空!";
                        }
                        int duration = Integer.parseInt(s);
                        if (duration < 1 || duration > 300) {
                            return "静音时长必须在1到300秒之间";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "输入内容不可为空，静音时长在1到300秒之间";
                    }

                    @Override
                    public int getMaxLength() {
                        // Three digits allow typing up to 999, and isValid then rejects anything
                        // above 300.
                        return 3;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, s -> {
                    // Runs only after isValid passes, so the parsed value is always between 1 and
                    // 300.
                    this.duration = Integer.parseInt(s);
                    cmd.cmdDes = s + "秒，点击修改";
                    refreshModel();
                });
                break;
            case R.string.record_setting_rate:
                mActivity.enter(new StringCommonFragment(mActivity, (obj) -> {
                    BaseListItem item = (BaseListItem) obj;
                    // The picker returns the index of the chosen entry, and that entry's text
                    // without "Hz" becomes the rate, so "44100Hz" gives 44100.
                    this.sampleRate = Integer.parseInt(RecordStartFragment.sampleRateInHzs[((int) item.getEntity())].replace("Hz", ""));
                    mActivity.back();
                }, RecordStartFragment.sampleRateInHzs, cmd.cmdStr + "选择界面"));
                break;
            case R.string.record_setting_channel:
                // Toggles between mono and stereo, then updates the row text and speaks the new
                // mode.
                channel = (channel == 1) ? 2 : 1;
                cmd.cmdDes = channel==1? "单声道" : "立体声";
                refreshModel();
                Fusion.syncForceTTS("已切换为" + cmd.cmdDes);
                break;
            default:
                super.onCmdItemClicked(cmd);
                break;
        }
    }

    /**
     * @Description: 生成无声音频
     */
    private void generator() {
        if (Fusion.isEmpty(dstDirPath)) {
            safeShowToast("请选择文件保存路径");
            return;
        }
        if (Fusion.isEmpty(dstFileName)) {
            safeShowToast("请输入文件名称");
            return;
        }

        //删除之前创建的文件
        FileUtils.deleteFile(dstFile);
        dstFile = null;
        // 音频文件的路径
        String fileName = dstDirPath + "/" + dstFileName + ".mp3";
        FileUtils.deleteFile(new File(fileName));
        showProgress();
        new Thread(() -> {
            FFmpegCommand.setDebug(true);
            // With the defaults this runs "ffmpeg -f lavfi -i anullsrc=cl=stereo:r=44100 -t 1
            // <dir>/无声音频.mp3".
            FFmpegCommand.runCmd(new String[]{"ffmpeg", "-f", "lavfi" ,"-i",  "anullsrc=cl=" + (channel==1? "mono":"stereo") + ":r=" + sampleRate, "-t", duration + "", fileName}, new IFFmpegCmdAction("制作无声音频", MakeSilentFragment.this));
        }).start();
    }

    private void save() {
        // dstFile is still null until a generation has completed.
        if (Fusion.isEmpty(dstFile)) {
            safeShowToast("请先执行生成操作");
            return;
        }
        if (needAdd) {
            back();
            // The caller receives the generated file's full path and name through the event bus
            // after this screen closes.
            RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(dstFile.getAbsolutePath(), dstFile.getName()));
        } else {
            ConfirmDialog.open(mActivity, "确定要保存生成的无声音频吗？", confirm -> {
                if (confirm) {
                    ToolUtil.syncForcePrompt("保存成功！");
                    FileUtils.updateGallery(mActivity, dstFile.getAbsolutePath());
                    // The export record is written only after the user confirms the save.
                    ProjectExportService.insertExport(ProjectExportType.MAKESILENCE, dstFile, null);
                    back();
                }
            });
        }
    }

    @Override
    protected void onCancelTak() {
        FFmpegCommand.cancel();
    }
    @Override
    public void onCancel(String tag) {
        safeShowToast("已取消生成操作");
        dismissProgress();
    }

    @Override
    public void onComplete(String tag) {
        dismissProgress();
        safeShowToast("生成成功！");
        String fileName = dstDirPath + "/" + dstFileName + ".mp3";
        // The finished file is stored here, which enables save and lets onBackPressed delete it if
        // it is never saved.
        dstFile = new File(fileName);
    }

    @Override
    public void onError(String tag, int returnCode, String msg) {
        safeShowToast(tag + "失败");
        dismissProgress();
    }

    @Override
    public void onProgress(String tag, int progress, long pts) {
        setSafeProgress(tag + "进度", progress);
    }

    @Override
    public void onStart(String tag) {
        setSafeProgress(tag + "开始", 0);
    }

    @Override
    public boolean onBackPressed() {
        // Going back deletes the generated file held in dstFile.
        if (dstFile != null) {
            FileUtils.deleteFile(dstFile);
        }
        return super.onBackPressed();
    }

    @Override
    protected String getPrefix() {
        return "无声_";
    }

    @Override
    public String getPromptText() {
        return "无声音频添加界面";
    }
}
