/*
 * Lets the user pick an audio file through the base class, choose speaker sex, vocal part and
 * voice type on picker sub-screens, and then convert the file with the HMS Audio Editor
 * `HAEChangeVoiceFile` on a background thread. The three choices live in fields that
 * `onCmdItemClicked` updates through pickers and that `fillListView` reads back to show the
 * current selection. `generator` checks the source path first, then starts the worker. The SDK
 * reports through the `ChangeSoundCallback` methods here, which close the progress display and, on
 * success, pass the output path to `completeTask`.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.ChangeVoiceOption;
import com.huawei.hms.audioeditor.sdk.HAEChangeVoiceFile;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ChangeVoiceSingleFragment extends AbsFileToolFragment implements ChangeSoundCallback {

    /**
     * Created inside the worker thread in `generator` and read by `onCancelTak`, so it is null
     * until a conversion has started.
     */
    private HAEChangeVoiceFile haeChangeVoiceFile;
    /**
     * Starts as FEMALE and is replaced by the voice-type picker.
     */
    private ChangeVoiceOption.VoiceType type = ChangeVoiceOption.VoiceType.FEMALE;
    /**
     * Null means no speaker sex is set on the option; picker entry 0 ("正常") maps to null.
     */
    private ChangeVoiceOption.SpeakerSex sex = null;
    private ChangeVoiceOption.VocalPart part = null;

    public ChangeVoiceSingleFragment(CommonListActivity activity) {
        super(activity);
        this.setProgressTitle("正在处理...");
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.CHANGESINGLE;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Added before the base class's items so the help entry comes first; the three option rows
        // and the start command follow the base items.
        list.add(new CmdListItem(R.string.help_guide, "语音版变声说明", mActivity.getString(R.string.remark_change_voice_voice_audio)));
        super.fillListView(list);
        list.add(new CmdListItem(R.string.file_change_voice_sex, mActivity.getString(R.string.file_change_voice_sex), sexDisplay(sex)));
        list.add(new CmdListItem(R.string.file_change_voice_part, mActivity.getString(R.string.file_change_voice_part), partDisplay(part)));
        list.add(new CmdListItem(R.string.file_change_voice_type, mActivity.getString(R.string.file_change_voice_type), typeDisplay(type)));
        list.add(new CmdListItem(R.string.file_generator, "开始变声"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmd) {
        switch (cmd.cmdStrId) {
            case R.string.file_generator:
                generator();
                break;
            case R.string.file_change_voice_sex:
                mActivity.enter(new StringCommonFragment(mActivity, entity -> {
                    int position = (Integer) ((BaseListItem) entity).getEntity();
                    // Positions are offset by one because entry 0 is the "normal" choice. For
                    // example, position 2 selects `SpeakerSex.values()[1]`, which relies on the
                    // enum order matching the labels after the first.
                    sex = position == 0 ? null : ChangeVoiceOption.SpeakerSex.values()[position - 1];
                    mActivity.back();
                }, new String[]{"正常", "男性", "女性"}, cmd.cmdStr + "选择界面"));
                break;
            case R.string.file_change_voice_part:
                mActivity.enter(new StringCommonFragment(mActivity, entity -> {
                    int position = (Integer) ((BaseListItem) entity).getEntity();
                    // Same offset as the sex picker: position 1 selects `VocalPart.values()[0]`,
                    // and position 0 clears the choice to null.
                    part = position == 0 ? null : ChangeVoiceOption.VocalPart.values()[position - 1];
                    mActivity.back();
                }, new String[]{"正常", "中场"}, cmd.cmdStr + "选择界面"));
                break;
            case R.string.file_change_voice_type:
                mActivity.enter(new CommonListFragment(mActivity, cmd0 -> {
                    // The value is the clicked row's command id, which the rows below set to the
                    // VoiceType ordinal; anything that is not an Integer is ignored and the screen
                    // stays open.
                    if (cmd0 instanceof Integer) {
                        type = valueOfType((int) cmd0);
                        mActivity.back();
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> list) {
                        // Each row uses its enum ordinal as its command id, so `valueOfType` can
                        // turn a click back into a constant.
                        list.addAll(Arrays.stream(ChangeVoiceOption.VoiceType.values())
                                .map(item -> new CmdListItem(item.ordinal(), typeDisplay(item)))
                                .collect(Collectors.toList()));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmd) {
                        // Passes the ordinal to the outer callback instead of handling the click
                        // inside this list.
                        handler.onRefreshRequest(cmd.cmdStrId);
                    }

                    @Override
                    public String getPromptText() {
                        return "声色类型选择界面";
                    }
                });
                break;
            default:
                super.onCmdItemClicked(cmd);
                break;
        }
    }

    private void generator() {
        if (Fusion.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        // `type` only becomes null when `valueOfType` finds no constant with the given ordinal.
        if (type == null) {
            ToolUtil.syncForcePrompt("请先选择一个声色类型！");
            return;
        }

        showProgress();
        // The SDK call runs off the UI thread; results come back through this fragment's
        // callbacks, which use the base class's safe helpers for toasts and progress.
        new Thread(() -> {
            haeChangeVoiceFile = new HAEChangeVoiceFile();
            ChangeVoiceOption option = new ChangeVoiceOption();
            if (sex != null) {
                option.setSpeakerSex(sex);
            }
            option.setVoiceType(type == null ? ChangeVoiceOption.VoiceType.FEMALE : type);
            if (part != null) {
                option.setVocalPart(part);
            }
            haeChangeVoiceFile.changeVoiceOption(option);
            // Passes this fragment as the callback; output goes to `dstDirPath` and `dstFileName`,
            // which come from the base class.
            haeChangeVoiceFile.applyAudioFile(originFilePath, dstDirPath, dstFileName, this);
        }).start();
    }

    @Override
    protected void onCancelTak() {
        if (haeChangeVoiceFile != null) {
            haeChangeVoiceFile.cancel();
        }
    }

    @Override
    protected String getPrefix() {
        return "变声_";
    }

    @Override
    public void onSuccess(String outPath) {
        // The progress display is closed before `completeTask` receives the output path together
        // with the tool's title string.
        dismissProgress();
        safeShowToast("操作成功！");
        completeTask(outPath, mActivity.getString(R.string.tool_change_voice_single));
    }

    @Override
    public void onProgress(int step) {
        // The step value is shown as given after the "converted" label.
        setSafeProgress("已转换:", step);
    }

    @Override
    public void onFail(int errorCode) {
        // The error code is not shown; the user only sees a generic failure toast.
        safeShowToast("生成失败");
        dismissProgress();
    }

    @Override
    public void onCancel() {
        safeShowToast("已取消生成操作");
        dismissProgress();
    }

    /**
     * Scans the constants in a line and returns null for an index with no match, such as -1.
     */
    private static ChangeVoiceOption.VoiceType valueOfType(int index) {
        for (ChangeVoiceOption.VoiceType voiceType : ChangeVoiceOption.VoiceType.values()) {
            if (voiceType.ordinal() == index) {
                return voiceType;
            }
        }

        return null;
    }

    /**
     * Any constant without its own case, FEMALE among them, falls through to the female-voice
     * label.
     */
    private static String typeDisplay(ChangeVoiceOption.VoiceType voiceType) {
        switch (voiceType) {
            case CARTOON:
                return "卡通";
            case ROBOTS:
                return "机器人";
            case CUTE:
                return "萝莉音";
            case MALE:
                return "男声";
            case MONSTER:
                return "怪物";
            case SEASONED:
                return "大叔音";
            default:
                return "女声";
        }
    }

    /**
     * Null and any constant without a case both show the "normal" label.
     */
    private static String sexDisplay(ChangeVoiceOption.SpeakerSex speakerSex) {
        if (speakerSex == null) {
            return "正常";
        }
        switch (speakerSex) {
            case FEMALE:
                return "女性";
            case MALE:
                return "男性";
            default:
                return "正常";
        }
    }

    /**
     * Only MIDDLE has its own label; null and every other constant show "normal".
     */
    private static String partDisplay(ChangeVoiceOption.VocalPart vocalPart) {
        if (vocalPart == null) {
            return "正常";
        }
        switch (vocalPart) {
            case MIDDLE:
                return "中场";
            default:
                return "正常";
        }
    }

    @Override
    public String getPromptText() {
        // Title text shown for this screen, separate from the picker screens' titles.
        return "语音版变声界面";
    }
}
