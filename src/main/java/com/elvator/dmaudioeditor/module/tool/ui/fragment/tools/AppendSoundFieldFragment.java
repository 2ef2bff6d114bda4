/*
 * Lets the user pick one sound field effect for an audio file, preview it, and write a processed
 * copy. The chosen SoundFieldType is kept in current and set from a sub-list that onCmdItemClicked
 * opens. getPrefix reads it, testPlay uses it for the player's surround settings, and generator
 * uses it for an HAESoundFieldFile run on a new thread. The SDK reports progress, success, failure
 * or cancellation through the ChangeSoundCallback methods here, which update or close the progress
 * dialog and, on success, pass the output path to completeTask.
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
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.HAESoundFieldFile;
import com.huawei.hms.audioeditor.sdk.engine.audio.RequestParas;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AppendSoundFieldFragment extends AbsFileToolFragment implements ChangeSoundCallback {
    /**
     * Built anew on the worker thread for each export and null until the first one.
     */
    private HAESoundFieldFile scene; // 声场音效类定义

    /**
     * Chosen effect, CLOSE until the user picks another from the sub-list.
     */
    private SoundFieldType current = SoundFieldType.CLOSE;

    public AppendSoundFieldFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在添加声场效果...");
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.APPENDSOUNDFIELD;
    }

    @Override
    protected String getPrefix() {
        // Output name prefix: "_" for CLOSE, otherwise the effect's label followed by "_".
        return (current == SoundFieldType.CLOSE ? "_" : current.info + "_");
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.help_guide, "声场效果说明", mActivity.getString(R.string.remark_append_sound_field)));
        super.fillListView(listItems);
        listItems.add(new CmdListItem(R.string.file_sound_field, mActivity.getString(R.string.file_sound_field), current.info));
        listItems.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        listItems.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.file_sound_field:
                // Sub-list rows use enum ids as their ids; the callback ignores values that are
                // not Integer, resolves the id with valueOfId and returns to this screen.
                mActivity.enter(new CommonListFragment(mActivity, (selected) -> {
                    if (selected instanceof Integer) {
                        current = SoundFieldType.valueOfId((int) selected);
                        mActivity.back();
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        listItems.addAll(Arrays.stream(SoundFieldType.values())
                                .map(type -> new CmdListItem(type.id, type.info))
                                .collect(Collectors.toList()));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem listItem) {
                        // Passes the clicked row's enum id on as the selection value.
                        handler.onRefreshRequest(listItem.cmdStrId);
                    }

                    @Override
                    public String getPromptText() {
                        return "声场效果选择界面";
                    }
                });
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

    @Override
    protected boolean testPlay() {
        // With no source file it prompts and returns true without previewing.
        if (TextUtils.isEmpty(originFilePath)){
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return true;
        }
        super.testPlay();
        RequestParas requestParas = audioAsset.getRequestParas();
        // CLOSE switches the surround module off and every other type switches it on; the type set
        // below is -1 for CLOSE.
        if (current == SoundFieldType.CLOSE) {
            requestParas.setSurroundModule(0);
        } else {
            requestParas.setSurroundModule(1);
        }
        requestParas.setSurroundType(current.id);
        audioAsset.setRequestParas(requestParas);
        HAESinglePlayUiActivity.intentActivity(getBaseActivity());
        return true;
    }

    private void generator(){
        if (Fusion.isEmpty(originFilePath)){
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        if (!FileUtils.canWrite(originFilePath)){
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        showProgress();
        new Thread(() -> {
            int dot = originFilePath.lastIndexOf('.');
            // Copies the source extension only when the last dot comes after the last slash:
            // "/sd/a.wav" gives dstFileName + ".wav", while "/sd/my.dir/track" (dot at 6, slash at
            // 10) adds nothing.
            String fileName = dstFileName + (dot > originFilePath.lastIndexOf('/') ? originFilePath.substring(dot) : "");
            scene = new HAESoundFieldFile();
            // Sends the enum id, so WIDE sends 0 and GRAND sends 3 whatever their declaration
            // order.
            scene.setTypeOfFile(current.id);
            scene.applyAudioFile(originFilePath, dstDirPath, fileName, AppendSoundFieldFragment.this);
        }).start();
    }

    @Override
    protected void onCancelTak() {
        if (scene != null) {
            // Stops the running export, if any; before the first export scene is null and nothing
            // is cancelled.
            scene.cancel();
        }
    }

    @Override
    public void onSuccess(String path) {
        dismissProgress();
        safeShowToast("操作成功！" + path);
        completeTask(path, mActivity.getString(R.string.tool_append_sound_field));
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
    public String getPromptText() {
        return "添加声场效果界面";
    }

    /**
     * The ids are what the SDK receives; declaration order only sets the sub-list order.
     */
    private enum SoundFieldType {
        CLOSE(-1, "无声场效果"),
        FRONT_FACING(1, "前置"),
        GRAND(3, "宏大"),
        NEAR(2, "聆听"),
        WIDE (0, "宽广");

        final int id;
        final String info;

        SoundFieldType(int id, String info) {
            this.id = id;
            this.info = info;
        }

        /**
         * Linear search by id; an unmatched id returns CLOSE rather than null.
         */
        static SoundFieldType valueOfId(int id) {
            for (SoundFieldType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return CLOSE;
        }
    }
}
