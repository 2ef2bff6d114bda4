/*
 * Lets the user stack several effects onto one audio file and then save the combined result as a
 * single export. Each effect row opens that effect's tool on the current result file. The tool
 * reports back through a RecordEffectEvent, which rxBusEvent uses to make the new output the
 * running result and mark that effect as added. currentFile is the shared state: it is null until
 * the first effect succeeds, then it is the path every later effect output is renamed onto. Saving
 * registers that file in the gallery and the export records, and can also append it to the audio
 * lane supplied at construction.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordEffectEvent;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.io.File;
import java.util.List;

public class AddMoreEffectFragment extends AbsFileToolFragment {

    /**
     * The starting audio, used as input until an effect has been applied.
     */
    private final File file;
    private final HAEAudioLane haeAudioLane;

    /**
     * The accumulated result. Once set, it keeps the same path because later outputs are renamed
     * onto it.
     */
    private File currentFile = null;

    /**
     * Per-effect flags. They block applying the same effect twice and drive the status text of
     * each row.
     */
    private boolean soxEffect = false;
    private boolean echoEffect = false;
    private boolean envelopeEffect = false;
    private boolean changeChannelEffect = false;

    /**
     * haeAudioLane may be null, which hides the add-to-lane row. The FileSelectEvents goes through
     * this class's own rxBusEvent, but only the base class acts on it because it is not a
     * RecordEffectEvent. haeAudioLane is still unassigned at that point.
     */
    public AddMoreEffectFragment(CommonListActivity activity, File file, HAEAudioLane haeAudioLane) {
        super(activity);
        this.file = file;
        rxBusEvent(new FileSelectEvents(file.getAbsolutePath(), file.getName()));
        this.haeAudioLane = haeAudioLane;
    }

    /**
     * Returns the file the next effect should read. For example, before any effect it is the
     * constructor's file, and after a first reverb it is that reverb's output.
     */
    public File getTransformFile() {
        return currentFile == null ? file : currentFile;
    }

    @Override
    public void rxBusEvent(Object event) {
        super.rxBusEvent(event);
        // Events without a tag are ignored entirely, leaving the result file and the flags
        // unchanged.
        if (event instanceof RecordEffectEvent) {
            RecordEffectEvent studyEvent = (RecordEffectEvent) event;
            ProjectExportType tag = studyEvent.getTag();
            if (tag == null) {
                return;
            }
            String filePath = studyEvent.getFilePath();
            File file = new File(filePath);
            if (!file.exists()) {
                ToolUtil.syncForcePrompt("添加效果失败，文件不存在");
                return;
            }
            // After the first effect, the new output replaces the running result by rename, so
            // currentFile keeps its path while its content now includes the latest effect. Any
            // failure here returns before a flag is set, so the effect can be retried.
            if (this.currentFile != null) {
                if (!this.currentFile.exists()) {
                    ToolUtil.syncForcePrompt("添加失败，源文件不存在");
                    return;
                }
                boolean result = file.renameTo(this.currentFile);
                if (!result) {
                    ToolUtil.syncForcePrompt("添加失败，文件重命名失败");
                    return;
                }
            } else {
                // First successful effect: the tool's output file itself becomes the running
                // result.
                this.currentFile = file;
            }
            ToolUtil.syncForcePrompt("添加成功");
            // A tag outside these four still updates the result file and prompts success, but
            // marks no row.
            if (tag == ProjectExportType.SOXEFFECT) {
                soxEffect = true;
                updateItem(R.string.tool_sox_effect, "已添加");
            } else if (tag == ProjectExportType.ECHOEFFECT) {
                echoEffect = true;
                updateItem(R.string.tool_echo_effect, "已添加");
            } else if (tag == ProjectExportType.ENVELOPE_EFFECT) {
                envelopeEffect = true;
                updateItem(R.string.tool_envelope_effect, "已添加");
            } else if (tag == ProjectExportType.CHANGECHANNELAUDIO) {
                changeChannelEffect = true;
                updateItem(R.string.tool_change_channel, "已添加");
            }
        }
    }

    /**
     * Base-class rows come first. Each effect row's status text reflects its flag when the list is
     * built, and updateItem changes it afterwards.
     */
    @Override
    public void fillListView(List<ListItem> list) {
        super.fillListView(list);
        list.add(new CmdListItem(R.string.tool_envelope_effect, mActivity.getString(R.string.tool_envelope_effect), this.envelopeEffect ? "已添加" : "未添加"));
        list.add(new CmdListItem(R.string.tool_sox_effect, mActivity.getString(R.string.tool_sox_effect), this.soxEffect ? "已添加" : "未添加"));
        list.add(new CmdListItem(R.string.tool_echo_effect, mActivity.getString(R.string.tool_echo_effect), this.echoEffect ? "已添加" : "未添加"));
        list.add(new CmdListItem(R.string.tool_change_channel, mActivity.getString(R.string.tool_change_channel), this.changeChannelEffect ? "已添加" : "未添加"));
        list.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        if (haeAudioLane != null) {
            list.add(new CmdListItem(R.string.save_and_add_to_current_lane, mActivity.getString(R.string.save_and_add_to_current_lane)));
        }
        list.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
    }

    /**
     * Reports the same export type that beginSave passes to ProjectExportService.
     */
    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.COMBINATION_EFFECT;
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Resolved once per click, so every branch, including the dialog callbacks below, uses the
        // result file as it was when the row was tapped.
        File transformFile = getTransformFile();
        switch (item.cmdStrId) {
            case R.string.tool_sox_effect:
                if (this.soxEffect) {
                    ToolUtil.syncForcePrompt("混响已添加");
                    return;
                }
                // Each effect tool gets the current result, so effects chain. Its output comes
                // back as a RecordEffectEvent handled in rxBusEvent.
                mActivity.enter(new SoxEffectFragment(mActivity, transformFile.getAbsolutePath(), transformFile.getName(), 2));
                break;
            case R.string.tool_echo_effect:
                if (this.echoEffect) {
                    ToolUtil.syncForcePrompt("回声已添加");
                    return;
                }
                mActivity.enter(new EchoEffectFragment(mActivity, transformFile.getAbsolutePath(), transformFile.getName(), 2));
                break;
            case R.string.tool_envelope_effect:
                if (this.envelopeEffect) {
                    ToolUtil.syncForcePrompt("音量包络已添加");
                    return;
                }
                mActivity.enter(new EnvelopeEffectFragment(mActivity, transformFile, 2));
                break;
            case R.string.tool_change_channel:
                if (this.changeChannelEffect) {
                    ToolUtil.syncForcePrompt("单声道转双声道已添加");
                    return;
                }
                mActivity.enter(new ChangeChannelAudioFragment(mActivity, transformFile.getAbsolutePath(), transformFile.getName(), 2));
                break;
            // Saving needs at least one applied effect, since before that there is no new file to
            // store.
            case R.string.confirm:
                if (this.currentFile == null) {
                    ToolUtil.syncForcePrompt("请先添加效果");
                    return;
                }
                ConfirmDialog.open(this, "确定要保存当前组合效果吗？", ok -> {
                    if (ok) {
                        beginSave();
                    }
                });
                break;
            case R.string.save_and_add_to_current_lane:
                if (this.haeAudioLane != null) {
                    ConfirmDialog.open(this, "确定要保存并加入到当前轨道中吗？", ok -> {
                        if (ok) {
                            // The result is appended starting at the lane's current end time,
                            // after whatever the lane already holds, and then saved the same way
                            // as the confirm path.
                            this.haeAudioLane.appendAudioAsset(transformFile.getAbsolutePath(), this.haeAudioLane.getEndTime())
                                    .setAudioName(transformFile.getName());
                            beginSave();
                        }
                    });
                }
                break;
            case R.string.record_play:
                PlayUiActivity.intentActivity(mActivity, "组合效果", transformFile.getAbsolutePath(), 0);
                break;
            default:
                super.onCmdItemClicked(item);
                break;
        }
    }

    /**
     * Saves in this order: refreshes the media gallery for the file, records it as a
     * combination-effect export with null as the last argument, prompts, then leaves the screen.
     */
    private void beginSave() {
        File transformFile = getTransformFile();
        FileUtils.updateGallery(mActivity, transformFile.getAbsolutePath());
        ProjectExportService.insertExport(ProjectExportType.COMBINATION_EFFECT, transformFile, null);
        ToolUtil.syncForcePrompt("保存成功！");
        back();
    }

    /**
     * Always consumes the back press and asks first. Choosing not to save deletes the file
     * returned by getTransformFile before leaving.
     */
    @Override
    public boolean onBackPressed() {
        ConfirmDialog.open(mActivity, "生成的作品未保存，是否需要保存？", ok -> {
            if (ok) {
                beginSave();
            } else {
                FileUtils.deleteFile(getTransformFile());
                ToolUtil.syncForcePrompt("文件已删除！");
                back();
            }
        });
        return true;
    }

    @Override
    public String getPromptText() {
        return "添加组合效果";
    }
}
