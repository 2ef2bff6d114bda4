/*
 * Lets the user choose a tempo factor and a semitone pitch shift for a selected audio file,
 * preview the result, and render it to a new file. Tapping a row opens a number selector; its
 * result returns through onActivityResult, which stores the value, refreshes the row and pushes
 * both settings into the shared tempoPitch processor. generator runs the processor on a worker
 * thread, and the ChangeSoundCallback methods report progress and then close the progress dialog
 * on success, failure or cancel.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.HAETempoPitch;

import java.io.File;
import java.util.List;

public class ChangeSpeedPitchFragment extends AbsFileToolFragment implements ChangeSoundCallback {

    /**
     * Tempo factor, held in the selector as tenths over the range 5..100, so it always lands
     * between 0.5 and 10.0 after a selection.
     */
    protected float speed = 1f;
    /**
     * Shift in semitones, limited to -12..12 by the selector; it is turned into a frequency ratio
     * only when passed to the processor.
     */
    protected int pitchSemitones = 0;

    /**
     * Created once per fragment and reused for every render, so settings and cancel both act on
     * this one instance.
     */
    protected HAETempoPitch tempoPitch;

    public ChangeSpeedPitchFragment(CommonListActivity activity) {
        super(activity);
        setProgressTitle("正常处理...");
        tempoPitch = new HAETempoPitch();
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.CHANGESPEED;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Added before the base rows so the help entry comes first in the list.
        list.add(new CmdListItem(R.string.help_guide, "变速变调说明", mActivity.getString(R.string.remark_change_speed_pitch_audio)));
        super.fillListView(list);
        list.add(new CmdListItem(R.string.file_audio_speed, mActivity.getString(R.string.file_audio_speed), String.valueOf(speed)));
        list.add(new CmdListItem(R.string.file_audio_pitch, mActivity.getString(R.string.file_audio_pitch), formatPitchSemitones(pitchSemitones)));
        list.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        list.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    protected String getPrefix() {
        // Embeds the current values in the output name, e.g. speed 1.5 and pitch -3 give
        // "变速1.5变调-3_"; float concatenation prints 1.0 as "1.0".
        return "变速" + speed + "变调" + pitchSemitones +  "_";
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.file_audio_speed:
                setSpeed();
                break;
            case R.string.file_audio_pitch:
                setPitch();
                break;
            case R.string.file_generator:
                generator();
                break;
            case R.string.record_play:
                testPlay2();
                break;
            case R.string.test_play_origin:
                testOriginFilePlay();
                break;
            default:
                super.onCmdItemClicked(item);
        }
    }

    /**
     * Builds a fresh preview asset with the current speed and pitch ratio, then opens the player.
     * The boolean result is ignored by the click handler.
     */
    private boolean testPlay2() {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return true;
        }

        audioAsset = HAELaneManager.getInstance().initialize(getBaseActivity(), originFilePath, dstFileName);
        float speed = this.speed;
        float pitch = semitonesToPitch(pitchSemitones);
        audioAsset.setSpeed(speed, pitch);
        HAESinglePlayUiActivity.intentActivity(getBaseActivity());
        return true;
    }

    private void generator() {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }

        // Keeps the source extension for the output, e.g. "/x/song.mp3" gives ".mp3" and a target
        // of dstDirPath/dstFileName.mp3.
        int dot = originFilePath.lastIndexOf('.');
        String ext = dot < 0 ? "" : originFilePath.substring(dot);
        String dstPath = dstDirPath + "/" + dstFileName + ext;
        // This check must come before the delete below, which would otherwise remove the source
        // file itself.
        if (originFilePath.equals(dstPath)) {
            ToolUtil.syncForcePrompt("源文件和目标文件一致，无法转换");
            return;
        }
        // Removes any earlier output at the same path before a new render starts.
        FileUtils.deleteFile(new File(dstPath));
        String dstName = dstFileName + ext;

        showProgress();
        float pitch = semitonesToPitch(pitchSemitones);
        // Settings are reapplied here so a render with untouched defaults (1.0, 0 semitones) is
        // still configured.
        tempoPitch.changeTempoAndPitchOfFile(speed, pitch);
        // Rendering runs off the UI thread; results arrive only through the callback methods
        // below.
        new Thread(() -> tempoPitch.applyAudioFile(originFilePath, dstDirPath, dstName, ChangeSpeedPitchFragment.this)).start();
    }

    @Override
    protected void onCancelTak() {
        tempoPitch.cancel();
    }

    private void setSpeed() {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        // A multiplier of 10 with integer bounds 5..100 makes the selector work in tenths of the
        // speed factor.
        intent.putExtra("multiplier", 10);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 5);
        intent.putExtra("EndValue1", 100);
        // Truncating cast: speed 1.5 is sent as 15.
        intent.putExtra("CurrentValue1", (int)(speed * 10));
        intent.putExtra("CounterPrompt1", ",请设置速度，当前速度为");
        mActivity.startActivityForResult(intent, 103);
    }

    private void setPitch() {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 1);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", -12);
        intent.putExtra("EndValue1", 12);
        intent.putExtra("CurrentValue1", pitchSemitones);
        intent.putExtra("CounterPrompt1", ",请设置音调（半音），当前音调为");
        mActivity.startActivityForResult(intent, 104);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String changeText;
            switch (requestCode) {
                case 103:
                    // Falls back to the current speed if the extra is absent; a result of 25
                    // becomes 2.5.
                    int speedIndex = data.getIntExtra("SelectResult1", (int)(speed * 10));
                    speed = speedIndex / 10f;
                    // One decimal place, used for both the row text and the spoken message.
                    changeText = String.format("%.1f", speed);
                    updateItem(R.string.file_audio_speed, changeText);
                    // Declared here but also assigned in case 104, since all cases share one
                    // switch scope.
                    float pitch = semitonesToPitch(pitchSemitones);
                    tempoPitch.changeTempoAndPitchOfFile(speed, pitch);
                    Fusion.syncForceTTS("音速已修改为" + changeText);
                    break;
                case 104:
                    pitchSemitones = data.getIntExtra("SelectResult1", pitchSemitones);
                    changeText = formatPitchSemitones(pitchSemitones);
                    updateItem(R.string.file_audio_pitch, changeText);
                    pitch = semitonesToPitch(pitchSemitones);
                    tempoPitch.changeTempoAndPitchOfFile(speed, pitch);
                    Fusion.syncForceTTS("音调已修改为" + changeText + "半音");
                    break;
            }
        }
    }

    @Override
    public void onSuccess(String fileName) {
        dismissProgress();
        safeShowToast("操作成功！");

        // Hands the output name and the tool title to the base class to finish the task.
        completeTask(fileName, mActivity.getString(R.string.tool_change_speed_pitch));
    }

    @Override
    public void onProgress(int progress) {
        setSafeProgress("已转换:", progress);
    }

    @Override
    public void onFail(int errorCode) {
        dismissProgress();
        // The raw numeric error code is shown to the user.
        safeShowToast("生成失败: " + errorCode);
    }

    @Override
    public void onCancel() {
        dismissProgress();
        safeShowToast("已取消生成操作");
    }

    @Override
    public String getPromptText() {
        return "变速变调界面";
    }

    // Converts a semitone offset to a frequency ratio (one octave = 12 semitones).
    private float semitonesToPitch(int i) {
        // Examples: +12 gives 2.0, -12 gives 0.5, +7 gives about 1.498.
        return (float)Math.pow(2.0, (i / 12.0));
    }

    /**
     * Adds an explicit plus sign for raises: 3 gives "+3", -3 gives "-3", 0 gives "0".
     */
    private String formatPitchSemitones(int pitch) {
        if (pitch == 0) {
            return "0";
        } else if (pitch > 0) {
            return "+" + pitch;
        } else {
            return String.valueOf(pitch);
        }
    }
}
