/*
 * Adds a SoX reverb effect to a chosen audio file from a list-driven screen. fillListView shows a
 * preset row, one row per reverb parameter and a generate row. onCmdItemClicked opens a preset
 * list, a slider activity or a text dialog, and their results flow back into the six reverb fields
 * through callbacks or onActivityResult. generator checks the source and destination, then on a
 * background thread converts non-WAV input to a temporary WAV with FFmpeg, runs sox reverb and
 * converts the result back. The FFmpegCmdCallback methods drive the progress display, and only the
 * completion labelled "混响效果添加" finishes the task.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.content.Intent;
import android.text.TextUtils;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.SoxEffectType;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.vtech.audio.helper.SoxCommandLib;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SoxEffectFragment extends AbsFileToolFragment implements FFmpegCmdCallback {

    /**
     * Each slider-edited parameter has its own request code so onActivityResult can route the
     * returned value to the right field; reverb_p has no code because it is edited through an
     * InputDialog instead.
     */
    private static final int REVERB_W_REQUEST_CODE = 4097;
    private static final int REVERB_H_REQUEST_CODE = 4098;
    private static final int REVERB_S_REQUEST_CODE = 4099;
    private static final int REVERB_X_REQUEST_CODE = 4100;
    private static final int REVERB_R_REQUEST_CODE = 4102;

    /*Sox效果*/
    private SoxEffectType effectType = SoxEffectType.none;
    //    生成的混响时间
    private int reverb_w;
    //    生成的混响高频衰减程度
    private int reverb_h;
    //    生成房间的大小，值越大，混响空间越大
    private int reverb_s;
    //    控制混响的扩散，值越大，混响效果越明显
    private int reverb_x;
    //    控制混响的湿声增益
    private int reverb_r;
    //    控制混响的预言池时间
    private int reverb_p;

    public SoxEffectFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在添加混响效果...");
    }

    /**
     * Stores the caller's action code and hands the given path and name to rxBusEvent as a
     * FileSelectEvents.
     */
    public SoxEffectFragment(CommonListActivity mActivity, String path, String fileName, int actionCode) {
        super(mActivity);
        setProgressTitle("正在添加混响效果...");
        this.action = actionCode;
        rxBusEvent(new FileSelectEvents(path, fileName));
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.SOXEFFECT;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        super.fillListView(listItems);

        // The preset row shows the current preset's name, or null when effectType is null; it
        // starts as SoxEffectType.none.
        listItems.add(new CmdListItem(R.string.sox_effect_prepare, mActivity.getString(R.string.sox_effect_prepare), effectType == null ? null : effectType.getName()));
        // Each parameter row shows its field's current value, which stays 0 until a preset is
        // chosen or the row is edited.
        listItems.add(new CmdListItem(R.string.sox_effect_reverb_p, mActivity.getString(R.string.sox_effect_reverb_p), String.valueOf(reverb_p), "控制混响的预言池时间，值越大，混响效果越明显，单位：毫秒，取值范围为0~500"));
        listItems.add(new CmdListItem(R.string.sox_effect_reverb_s, mActivity.getString(R.string.sox_effect_reverb_s), String.valueOf(reverb_s), "控制混响的深度和尺寸，值越大，混响空间越大，取值范围为0~100"));
        listItems.add(new CmdListItem(R.string.sox_effect_reverb_w, mActivity.getString(R.string.sox_effect_reverb_w), String.valueOf(reverb_w), "控制混响的时间。值越大，混响越强，取值范围为0~100"));
        listItems.add(new CmdListItem(R.string.sox_effect_reverb_x, mActivity.getString(R.string.sox_effect_reverb_x), String.valueOf(reverb_x), "控制混响的扩散，值越大，混响效果越明显，取值范围为0~100"));
        listItems.add(new CmdListItem(R.string.sox_effect_reverb_h, mActivity.getString(R.string.sox_effect_reverb_h), String.valueOf(reverb_h), "控制混响的高频衰减程度，值越大，混响越干净，取值范围为0~100"));
        listItems.add(new CmdListItem(R.string.sox_effect_reverb_r, mActivity.getString(R.string.sox_effect_reverb_r), String.valueOf(reverb_r), "控制混响的湿声增益，取值范围为0~20"));

        listItems.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));


    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.test_play_origin:
                testOriginFilePlay();
                break;
            case R.string.sox_effect_prepare:    // 预置混响效果
                // Wraps every SoxEffectType constant as the entity of a BaseListItem, so the
                // selection callback can cast it back to the enum.
                List collect = Arrays.stream(SoxEffectType.values()).map(x -> new BaseListItem(x.getName(), x)).collect(Collectors.toList());
                mActivity.enter(new BaseListCommonFragment(mActivity, data -> {
                    // Choosing a preset overwrites all six reverb fields via refreshInPrepare and
                    // then leaves the list screen.
                    effectType = (SoxEffectType) ((BaseListItem) data).getEntity();
                    refreshInPrepare();
                    mActivity.back();
                }, collect, "预置混响效果界面"));
                break;
            case R.string.sox_effect_reverb_w:   // 混响时间长度
                setValue(REVERB_W_REQUEST_CODE, reverb_w, ",请设置混响时间，当前强度为", 0, 100);
                break;

            case R.string.sox_effect_reverb_h:  // 混响高频衰减程度
                setValue(REVERB_H_REQUEST_CODE, reverb_h, ",请设置混响高频衰减程度，当前衰减程度为", 0, 100);
                break;
            case R.string.sox_effect_reverb_s:  // 混响自定义房间大小

                setValue(REVERB_S_REQUEST_CODE, reverb_s, ",请设置混响深度和尺寸，当前深度和尺寸为", 0, 100);
                break;
            case R.string.sox_effect_reverb_x:  //混响扩散控制
                setValue(REVERB_X_REQUEST_CODE, reverb_x, ",请设置扩散，当前扩散为", 0, 100);
                break;
            case R.string.sox_effect_reverb_p:  //混响预言池时间
                // A zero value opens the dialog with empty text rather than "0".
                InputDialog.openInput(this, "请输入预言池时间，单位：毫秒", reverb_p == 0 ? "" : String.valueOf(reverb_p), 2, new Validator() {
                    @Override
                    public String isValid(String str) {
                        if (Fusion.isEmpty(str)) {
                            return "输入内容不可为空!";
                        } else if (str.length() > getMaxLength()) {
                            return "预言池时间必须在0到500毫秒之间";
                        } else {
                            int i = Integer.parseInt(str);
                            if (i < 0 || i > 500) {
                                return "预言池时间必须在0到500毫秒之间";
                            }
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "输入内容不可为空，大小在0到500毫秒之间";
                    }

                    @Override
                    public int getMaxLength() {
                        return 3;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, cmdDes -> {
                    // This runs only after the validator has accepted the text, so it parses as 0
                    // to 500; the row's description is updated directly before refreshModel.
                    reverb_p = Integer.parseInt(cmdDes);
                    item.cmdDes = cmdDes;
                    refreshModel();
                });
                break;
            case R.string.sox_effect_reverb_r:  //混响湿声增益
                setValue(REVERB_R_REQUEST_CODE, reverb_r, ",请设置混响湿声增益，当前湿声增益为", 0, 20);
                break;
            case R.string.file_generator:
                generator();
                break;
            default:
                super.onCmdItemClicked(item);
                break;
        }
    }

    private void refreshInPrepare() {
        if (effectType == null) {
            return;
        }
        reverb_w = effectType.getReverb_w();
        reverb_h = effectType.getReverb_h();
        reverb_s = effectType.getReverb_s();
        reverb_x = effectType.getReverb_x();
        reverb_r = effectType.getReverb_r();
        reverb_p = effectType.getReverb_p();
    }


    /**
     * Opens SelectorWidgetActivity with one selector over [start, end], starting at the given
     * current value. The picked value comes back in onActivityResult under "SelectResult1" with
     * the given request code.
     */
    private void setValue(int reverb_s_request_code, int reverb_s, String counterPrompt1, int start, int end) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 1);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", start);
        intent.putExtra("EndValue1", end);
        intent.putExtra("CurrentValue1", reverb_s);
        intent.putExtra("CounterPrompt1", counterPrompt1);
        mActivity.startActivityForResult(intent, reverb_s_request_code);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String msg;
        // -1 is Activity.RESULT_OK, so cancelled pickers change nothing. getIntExtra falls back to
        // the field's current value if the extra is absent. The new value is written to the row
        // and announced by speech.
        if (resultCode == -1) {
            switch (requestCode) {
                case REVERB_W_REQUEST_CODE:
                    this.reverb_w = data.getIntExtra("SelectResult1", reverb_w);
                    msg = String.format("%d", this.reverb_w);
                    updateItem(R.string.sox_effect_reverb_w, msg);
                    Fusion.syncForceTTS("混响时间已修改为" + msg);
                    break;
                case REVERB_S_REQUEST_CODE:
                    this.reverb_s = data.getIntExtra("SelectResult1", reverb_s);
                    msg = String.format("%d", this.reverb_s);
                    updateItem(R.string.sox_effect_reverb_s, msg);
                    Fusion.syncForceTTS("房间大小已修改为" + msg);
                    break;
                case REVERB_H_REQUEST_CODE:
                    this.reverb_h = data.getIntExtra("SelectResult1", reverb_h);
                    msg = String.format("%d", this.reverb_h);
                    updateItem(R.string.sox_effect_reverb_h, msg);
                    Fusion.syncForceTTS("混响高频衰减程度已修改为" + msg);
                    break;
                case REVERB_X_REQUEST_CODE:
                    this.reverb_x = data.getIntExtra("SelectResult1", reverb_x);
                    msg = String.format("%d", this.reverb_x);
                    updateItem(R.string.sox_effect_reverb_x, msg);
                    Fusion.syncForceTTS("扩散已修改为" + msg);
                    break;
                case REVERB_R_REQUEST_CODE:
                    this.reverb_r = data.getIntExtra("SelectResult1", reverb_r);
                    msg = String.format("%d", this.reverb_r);
                    updateItem(R.string.sox_effect_reverb_r, msg);
                    Fusion.syncForceTTS("混响湿声增益已修改为" + msg);
                    break;
                default:
                    break;
            }

        }
    }

    private void generator() {
        // Generation needs a selected source file that can be written.
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }

        // The extension includes the dot; a source path with no '.' gives an empty extension.
        int dot = originFilePath.lastIndexOf('.');
        // For "/music/a.mp3" the extension is ".mp3".
        String endName = dot < 0 ? "" : originFilePath.substring(dot);

        // The output keeps the source extension. For example, dstDirPath "/out", dstFileName "x"
        // and ".mp3" give "/out/x.mp3". A result equal to the source is refused, because the next
        // step deletes the output path.
        String tempFile = dstDirPath + "/" + dstFileName + endName;
        if (originFilePath.equals(tempFile)) {
            ToolUtil.syncForcePrompt("源文件和目标文件一致，无法转换");
            return;
        }
        // Any existing output is removed before work starts, and the rest runs off the UI thread.
        FileUtils.deleteFile(new File(tempFile));
        showProgress();
        new Thread(() -> {
            String soxPath = tempFile;
            IFFmpegCmdAction action = new IFFmpegCmdAction("转换音频格式", SoxEffectFragment.this);
            String soxEffect;
            try {
                File tempPathForConvert = null;
                String beingProcessedPath;
                boolean deleteOriginal = false;

                // The sox command is one space-separated string, so a path containing spaces would
                // split into several arguments. Such a source is replaced by the path from
                // getTempPathForConvert, which is deleted afterwards.
                if (originFilePath.contains(" ")) {
                    tempPathForConvert = FileUtils.getTempPathForConvert(originFilePath);
                    beingProcessedPath = tempPathForConvert.getAbsolutePath();
                    deleteOriginal = true;
                } else {
                    beingProcessedPath = originFilePath;
                }
                // The WAV check is case-insensitive and looks at the original path, not the
                // temporary one.
                boolean origin_is_wav = originFilePath.toLowerCase().endsWith(".wav");
                String oldPath = beingProcessedPath;
                if (!origin_is_wav) {
                    // Non-WAV input is decoded to a sibling WAV. For example, "/music/a.mp3"
                    // becomes "/music/a_temp.wav".
                    beingProcessedPath = beingProcessedPath.substring(0, beingProcessedPath.length() - endName.length()) + "_temp.wav";
                }
                if (!origin_is_wav) {
                    // Sox writes a WAV next to the output, so "/out/x.mp3" becomes "/out/x.wav".
                    // For WAV input, sox writes straight to the final output.
                    soxPath = tempFile.substring(0, tempFile.length() - endName.length()) + ".wav";
                }
                FFmpegCommand.setDebug(true);
                if (!origin_is_wav) {
                    // This decode step uses the "转换音频格式" label, so its completion callback is
                    // ignored by onComplete.
                    FFmpegCommand.runCmd(new String[]{"ffmpeg", "-i", oldPath, beingProcessedPath}, action);
                }
                // The arguments follow sox reverb order: reverberance, HF-damping, room-scale,
                // stereo-depth, pre-delay and wet-gain. Wet gain is shifted by 10, so the 0 to 20
                // range becomes -10 to 10; for example, reverb_r = 15 gives 5.
                soxEffect = "sox " + beingProcessedPath + " " + soxPath + String.format(" reverb %s %s %s %s %s %s", reverb_w, reverb_h, reverb_s, reverb_x, reverb_p, reverb_r - 10);
                SoxCommandLib.executeCommand(soxEffect);
                // When the source had spaces, oldPath is the temporary copy, so only that copy is
                // deleted.
                if (deleteOriginal) {
                    FileUtils.deleteFile(oldPath);
                }
                if (!origin_is_wav) {
                    FileUtils.deleteFile(new File(beingProcessedPath));
                }
                if (!origin_is_wav) {
                    // Re-encodes the sox WAV into the output's original extension under the
                    // "混响效果添加" label, so its completion finishes the task, and then deletes the
                    // intermediate WAV. For WAV input, onComplete is called directly on this
                    // worker thread.
                    FFmpegCommand.runCmd(new String[]{"ffmpeg", "-i", soxPath, tempFile}, new IFFmpegCmdAction("混响效果添加", SoxEffectFragment.this));
                    FileUtils.deleteFile(new File(soxPath));
                } else {
                    onComplete("混响效果添加");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                action.onError(0, "执行失败，文件名中可能包含空格或无法修改的文件");
            }
        }).start();
    }

    @Override
    public void onCancel(String action) {
        safeShowToast("已取消生成操作");
        dismissProgress();
    }

    @Override
    public void onComplete(String action) {
        // Ignores completions of the intermediate decode step; only the final step dismisses
        // progress and completes the task.
        if (!"混响效果添加".equals(action)) {
            return;
        }
        dismissProgress();
        safeShowToast("操作成功！");
        // Rebuilds the same output path that generator computed, from the source extension and
        // destination fields.
        int dot = originFilePath.lastIndexOf('.');
        String tempFile = dstDirPath + "/" + dstFileName + (dot < 0 ? "" : originFilePath.substring(dot));
        completeTask(tempFile, mActivity.getString(R.string.tool_sox_effect));
    }

    @Override
    public void onError(String action, int returnValue, String stderr) {

        // Every failing step, including the intermediate decode, reports failure and dismisses
        // progress.
        safeShowToast(action + "失败");
        dismissProgress();

    }

    @Override
    public void onProgress(String action, int progress, long duration) {
        // Progress titles are prefixed with the step label, so users can tell decoding from reverb
        // encoding.
        setSafeProgress(action + "进度", progress);
    }

    @Override
    public void onStart(String action) {

        setSafeProgress(action + "开始", 0);
    }

    @Override
    protected boolean checkCancel() {
        // Always reports that there is no pending cancellation for this tool.
        return false;
    }

    @Override
    protected void onCancelTak() {

    }

    @Override
    protected String getPrefix() {
        return "混响_";
    }

    @Override
    public String getPromptText() {
        return "混响界面";
    }


}
