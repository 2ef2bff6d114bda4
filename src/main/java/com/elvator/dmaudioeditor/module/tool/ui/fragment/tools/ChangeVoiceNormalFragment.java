/*
 * Applies one of the SDK's common voice presets to a selected audio file, either as a preview or
 * as a rendered output file. The preset is picked in a nested list built from every
 * VoiceTypeCommon constant and is stored in current, which both preview and generator read. Each
 * render creates its own processor on a worker thread and keeps it in a field so cancel can reach
 * it. The callback methods then close the progress dialog.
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
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.HAEChangeVoiceFileCommon;
import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ChangeVoiceNormalFragment extends AbsFileToolFragment implements ChangeSoundCallback {

    private HAEChangeVoiceFileCommon haeChangeVoiceFileCommon;

    /**
     * Selected preset, NORMAL until the user picks another.
     */
    private VoiceTypeCommon current;

    public ChangeVoiceNormalFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在处理...");
        current = VoiceTypeCommon.NORMAL;
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.CHANGEVOICE;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.help_guide, "通用版变声说明", mActivity.getString(R.string.remark_change_voice_normal_audio)));
        super.fillListView(list);
        list.add(new CmdListItem(R.string.file_change_voice_type, mActivity.getString(R.string.file_change_voice_type), typeDisplay(current)));
        list.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        list.add(new CmdListItem(R.string.file_generator, "开始变声"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.file_change_voice_type:
                // The nested list uses each constant's ordinal as the row id. A click forwards
                // that id through handler.onRefreshRequest into this callback, which maps it back
                // to a preset and returns to this screen.
                mActivity.enter(new CommonListFragment(mActivity, result -> {
                    // Only Integer results are taken; anything else leaves current unchanged and
                    // stays in the nested list.
                    if (result instanceof Integer) {
                        current = valueOfType((int) result);
                        mActivity.back();
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> list) {
                        // One row per enum constant, in declaration order.
                        list.addAll(Arrays.stream(VoiceTypeCommon.values()).map(
                                type -> new CmdListItem(type.ordinal(), typeDisplay(type)))
                                .collect(Collectors.toList()));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        handler.onRefreshRequest(item.cmdStrId);
                    }

                    @Override
                    public String getPromptText() {
                        return "声色类型选择界面";
                    }
                });
                break;
            case R.string.file_generator:
                generator();
                break;
            case R.string.record_play:
                testPlay();
                break;
            default:
                super.onCmdItemClicked(item);
        }
    }

    @Override
    protected boolean testPlay() {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return true;
        }
        // The base preview runs first; the preset is then applied to the audioAsset it leaves
        // before the player opens.
        super.testPlay();
        audioAsset.changeVoiceType(current);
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
        // The dialog is shown on the calling thread before the worker starts.
        showProgress();
        new Thread(() -> {
            // A new processor is made for each render, so settings from an earlier run do not
            // carry over.
            haeChangeVoiceFileCommon = new HAEChangeVoiceFileCommon();
            haeChangeVoiceFileCommon.changeVoiceType(current);
            // The output name is dstFileName as given; no source extension is appended here.
            haeChangeVoiceFileCommon.applyAudioFile(originFilePath, dstDirPath, dstFileName, ChangeVoiceNormalFragment.this);
        }).start();
    }

    @Override
    protected void onCancelTak() {
        // Read into a local once so the null check and cancel use the same reference even if
        // another render replaces the field.
        HAEChangeVoiceFileCommon haeChangeVoiceFileCommon = this.haeChangeVoiceFileCommon;
        if (haeChangeVoiceFileCommon != null) {
            haeChangeVoiceFileCommon.cancel();
        }
    }

    @Override
    public void onSuccess(String s) {
        dismissProgress();
        safeShowToast("操作成功！");

        completeTask(s, mActivity.getString(R.string.tool_change_voice_normal));
    }

    @Override
    public void onProgress(int i) {
        setSafeProgress("已转换:", i);
    }

    @Override
    public void onFail(int i) {
        // Unlike the speed tool, the error code is not shown.
        safeShowToast("生成失败");
        dismissProgress();
    }

    @Override
    public void onCancel() {
        safeShowToast("已取消生成操作");
        dismissProgress();
    }

    /**
     * Linear search by ordinal; an id that matches no constant, such as 99, falls back to NORMAL.
     */
    private static VoiceTypeCommon valueOfType(int ordinal) {
        for (VoiceTypeCommon type : VoiceTypeCommon.values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return VoiceTypeCommon.NORMAL;
    }

    /**
     * Maps each preset to its Chinese display label; any constant not listed gets an empty string,
     * which shows as a blank row.
     */
    private static String typeDisplay(VoiceTypeCommon type) {
        switch (type) {
            case CUTE: return "萝莉音";
            case CYBERPUNK: return "赛博朋克";
            case FEMALE: return "女声";
            case MALE: return "男声";
            case MIX: return "混响";
            case MONSTER: return "怪物";
            case NORMAL: return "正常";
            case SEASONED: return "大叔音";
            case SYNTH: return "合成器";
            case TRILL: return "颤音";
            case WAR: return "星际战争";
            default: return "";
        }
    }

    @Override
    protected String getPrefix() {
        // A fixed prefix; the chosen preset is not part of the output name.
        return "变声_";
    }

    @Override
    public String getPromptText() {
        return "通用版变声界面";
    }
}
