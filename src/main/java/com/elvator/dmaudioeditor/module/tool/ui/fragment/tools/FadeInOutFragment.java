/*
 * Applies fade-in and fade-out effects to a chosen audio file by building one FFmpeg audio filter
 * chain. Effects are added or deleted through FadeInOutAddFragment and kept in the infos list,
 * which fillListView shows between the add command and the generate command. Generation runs
 * FFmpeg on a worker thread; its progress, completion and errors come back through the
 * FFmpegCmdCallback methods via an IFFmpegCmdAction wrapper. The output path is built from
 * dstDirPath, dstFileName and the source file's extension, and is built again in onComplete.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.text.TextUtils;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.FadeInAndOutInfo;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FadeInOutFragment extends AbsFileToolFragment implements FFmpegCmdCallback {

    /**
     * Fade effects in the order they were added; the filter chain is built in this same order, and
     * an empty list blocks generation.
     */
    private List<FadeInAndOutInfo> infos = new ArrayList<>();

    public FadeInOutFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在添加淡入淡出效果...");
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.FADE_IN_OUT;
    }

    @Override
    public void fillListView(List<ListItem> model) {
        super.fillListView(model);
        // Rows go in a fixed order: the add command, one data row per effect carrying its
        // FadeInAndOutInfo as the entity, then the generate command.
        model.add(new CmdListItem(R.string.add_fade_in_out, mActivity.getString(R.string.add_fade_in_out)));
        if (!Fusion.isEmpty(infos)) {
            infos.forEach(info -> model.add(new BaseListItem(info.getItem(), info.getDescription(), info)));
        }
        model.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmd) {
        switch (cmd.cmdStrId) {
            case R.string.add_fade_in_out:
                if (TextUtils.isEmpty(originFilePath)) {
                    ToolUtil.syncForcePrompt("请先选一个音频！");
                    return;
                }
                // With no existing entity passed, the dialog's result is always appended as a new
                // effect.
                mActivity.enter(new FadeInOutAddFragment(mActivity, (obj) -> {
                    FadeInAndOutInfo info = (FadeInAndOutInfo) obj;
                    infos.add(info);
                }, null, originFilePath));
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
    public void onDataItemClicked(ListItem item) {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        // Every data row comes from fillListView, so its entity is always a FadeInAndOutInfo.
        FadeInAndOutInfo entity = (FadeInAndOutInfo) ((BaseListItem) item).getEntity();
        mActivity.enter(new FadeInOutAddFragment(mActivity, (obj) -> {
            FadeInAndOutInfo result = (FadeInAndOutInfo) obj;
            // Only a result flagged as deleted changes the list here, and removal matches the
            // entity that was opened with List.remove, which uses equals.
            if (result.isDelete()) {
                infos.remove(entity);
                ToolUtil.syncForcePrompt("删除成功！");
            }
        }, entity, originFilePath));
    }

    private void generator() {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        // Checks run in this order: a source is chosen, it is writable, the target differs from
        // the source, and at least one effect exists.
        if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        // 获取拓展名
        int dot = originFilePath.lastIndexOf('.');
        // The extension is taken after the last dot of the full path, so "/music/song.mp3" gives
        // ".mp3" and the output becomes dstDirPath + "/" + dstFileName + ".mp3".
        String extra = dot < 0 ? "" : originFilePath.substring(dot);
        // 音频文件的路径
        String fileName = dstDirPath + "/" + dstFileName + extra;
        if (originFilePath.equals(fileName)) {
            ToolUtil.syncForcePrompt("源文件和目标文件一致，执行失败");
            return;
        }
        if (Fusion.isEmpty(infos)) {
            ToolUtil.syncForcePrompt("请至少添加一个淡入淡出效果！");
            return;
        }
        // Any earlier output is deleted first, because the command passes no overwrite flag to
        // FFmpeg.
        FileUtils.deleteFile(new File(fileName));
        showProgress();
        new Thread(() -> {
            // The tag passed here is the prefix that onStart, onProgress and onError show in their
            // messages.
            IFFmpegCmdAction callback = new IFFmpegCmdAction("添加淡入淡出效果", FadeInOutFragment.this);
            String inputPath = originFilePath;
            try {
                // A path that contains a space is swapped for a temporary copy from FileUtils, and
                // the finally block deletes that copy again.
                if (originFilePath.contains(" ")) {
                    inputPath = FileUtils.getTempPathForConvert(originFilePath).getAbsolutePath();
                }

                StringBuilder sb = new StringBuilder();
                infos.forEach(info -> {
                    // Entries with a negative start or a non-positive duration are skipped; for
                    // start 2 and duration 3 of type 0 this appends
                    // "afade=enable='between(t,2,5)':t=in:st=2:d=3", and any type other than 0
                    // gives "out".
                    if (info.getStart() >= 0 && info.getDuration() > 0) {
                        sb.append(String.format("afade=enable='between(t,%s,%s)':t=%s:st=%s:d=%s",
                                info.getStart(),
                                info.getStart()+info.getDuration(),
                                info.getType()==0? "in":"out",
                                info.getStart(),
                                info.getDuration())).append(",");
                    }
                });
                if (sb.length() > 0) {
                    // Each accepted entry ends in a comma, so only the last one is dropped to join
                    // the filters into one chain.
                    sb.deleteCharAt(sb.length()-1);
                }
                FFmpegCommand.setDebug(true);
                FFmpegCommand.runCmd(new String[]{"ffmpeg", "-i", inputPath, "-af", sb.toString(), fileName}, callback);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Exceptions thrown on this thread are reported through the same onError path as
                // FFmpeg failures, with return code 0.
                callback.onError(0, "执行失败，文件名中可能包含空格或无法修改的文件");
            } finally {
                // Only the temporary input is deleted and never originFilePath.
                if (!inputPath.equals(originFilePath)) {
                    FileUtils.deleteFile(new File(inputPath));
                }
            }
        }).start();
    }

    @Override
    protected boolean checkCancel() { return false; }

    @Override
    protected String getPrefix() {
        return "淡入淡出_";
    }

    @Override
    protected void onCancelTak() {
    }

    @Override
    public void onCancel(String tag) {
        safeShowToast("已取消生成操作");
        dismissProgress();
    }

    @Override
    public void onComplete(String tag) {
        dismissProgress();
        safeShowToast("操作成功！");
        int dot = originFilePath.lastIndexOf('.');
        // Rebuilds the same path that generator wrote to, using the same rule for the extension.
        String fileName = dstDirPath + "/" + dstFileName + (dot < 0 ? "" : originFilePath.substring(dot));
        completeTask(fileName, mActivity.getString(R.string.tool_fade_in_out));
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
    public String getPromptText() {
        return "淡入淡出界面";
    }
}
