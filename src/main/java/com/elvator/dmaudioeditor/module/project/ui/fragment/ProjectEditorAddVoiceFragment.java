/*
 * Builds the screen that adds one audio resource to a lane, either mixed in at a chosen time
 * position or appended at the lane's end. The user picks a source. A resource then arrives either
 * as a file path from file-selection or recording events, or as the copied asset list from the
 * clipboard, and is kept in currentResourceItem. On confirm, a path goes through the resource
 * import with a loading dialog, while a list goes straight to the paste calls. Each then branches
 * on joinMode and on whether mixLaneId names a separate mix lane, and each successful add speaks a
 * notice, goes back and asks the handler to refresh.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.ProjectEditItem;
import com.elvator.dmaudioeditor.bean.project.DMResourceItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.ResourceFileManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ai.ProjectAiFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.materials.MusicMaterialsManageFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.MakeSilentFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ProjectOnlineAiFragment;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.rx.events.RecordFinishEvent;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选择音频文件添加到时间轴，需要设置插入位置
 */
public class ProjectEditorAddVoiceFragment extends AEFragment {
    /**
     * These texts are shown as the description of the join-mode row: the first for mix mode (0),
     * the second for append mode.
     */
    private static final String JOIN_MODE_MIX_TIP = "允许同一轨道下，多个音频素材的时间重叠或交叉";
    private static final String JOIN_MODE_INSERT_TIP = "将音频添加到当前音轨时间轴尾部";
    // 当前插入位置
    private long current_insert_pos;
    /**
     * Holds a string resource id, the same id the source picker returns. It drives both the
     * select-file label and which picker addVoiceBySource opens, and defaults to the file source.
     */
    private int voice_source_type = R.string.editor_add_voice_file;
    /**
     * The lane being edited. Its end time, mute flag and index feed the add paths, and when there
     * is no mix lane it is also the target.
     */
    private final HAEAudioLane haeAudioLane;

    /**
     * Name plus entity of the resource to add. The entity is a file path String for file and
     * record results, or the copied HAEAudioAsset list for the clipboard, and beginAddVoice
     * branches on that type. It stays null until something is chosen.
     */
    private BaseListItem currentResourceItem;
    //0是混合模式，1是追加模式
    private int joinMode = 0;
    //混合时目标轨道ID，不大于0时使用当前轨道
    private final long mixLaneId;

    /**
     * When set, the voice-source row ignores clicks, so the source given at construction stays
     * fixed.
     */
    private boolean fromPaste;

    /**
     * Starts the insert position at the timeline's current time. A clipboard type with no copied
     * assets falls back to the file source; otherwise the clipboard list becomes the resource at
     * once, named after its first asset.
     */
    public ProjectEditorAddVoiceFragment(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler requestHandler, HAEAudioLane haeAudioLane, int type, long laneId, int joinMode, boolean fromPaste) {
        super(mActivity, requestHandler);
        this.haeAudioLane = haeAudioLane;
        current_insert_pos = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        this.voice_source_type = type;
        if (type == R.string.editor_add_voice_clipboard) {
            List<HAEAudioAsset> copyHaeAudioAssets = HAEAudioManager.getInstance().getCopyHaeAudioAssets();
            if (Fusion.isEmpty(copyHaeAudioAssets)) {
                this.voice_source_type = R.string.editor_add_voice_file;
            } else {
                currentResourceItem = new BaseListItem(copyHaeAudioAssets.get(0).getAudioName(), copyHaeAudioAssets);
            }
        }
        this.mixLaneId = laneId;
        this.joinMode = joinMode;
        this.fromPaste = fromPaste;
    }

    /**
     * Leaves the source at the file default, fromPaste false and no resource chosen.
     */
    public ProjectEditorAddVoiceFragment(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler requestHandler, HAEAudioLane haeAudioLane, long laneId, int joinMode) {
        super(mActivity, requestHandler);
        this.haeAudioLane = haeAudioLane;
        current_insert_pos = HAEAudioManager.getInstance().timeLine.getCurrentTime();
        this.mixLaneId = laneId;
        this.joinMode = joinMode;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to the three event types that rxBusEvent handles, which is how file, position
        // and recording results reach this screen.
        addObservable(FileSelectEvents.class);
        addObservable(PosSelectEvent.class);
        addObservable(RecordFinishEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof FileSelectEvents) {
            FileSelectEvents event = (FileSelectEvents) object;
            // Code 0 means a file was chosen; on any other code, the file-name field is spoken as
            // the message.
            if (event.getCode() == 0) {
                File file = new File(event.getFilePath());
                addOrUpdateItem(new ProjectEditItem(file, event.getTime(), 1, -1, event.getFileName()));
            } else {
                Fusion.syncForceTTS(event.getFileName());
            }
        } else if (object instanceof PosSelectEvent) {
            PosSelectEvent event = (PosSelectEvent) object;
            // Only type-1 events move the insert position, and only within 0 to the timeline end
            // time. For example, with an end of 60000, a position of 75000 or -1 is dropped
            // without a message. Both the row and the spoken text then show the new time.
            if (event.getType() == 1) {
                long position = event.getPosition();
                if (position >= 0 && position <= HAEAudioManager.getInstance().timeLine.getEndTime()) {
                    current_insert_pos = position;
                    updateItem(R.string.insert_pos, Util.getDurationTimeString((int) position));
                    Fusion.syncForceTTS(Util.getDurationTimeString((int) (current_insert_pos)));
                }
            }
        } else if (object instanceof RecordFinishEvent) {
            RecordFinishEvent event = (RecordFinishEvent) object;
            File file = new File(event.getFilePath());
            // Recordings get a fixed display name instead of one taken from the event.
            addOrUpdateItem(new ProjectEditItem(file, event.getTime(), 0, -1, "录音文件"));
        }
    }


    /**
     * Replaces any earlier choice, including a clipboard list, with a path entity, so confirming
     * now goes through the import path.
     */
    private void addOrUpdateItem(ProjectEditItem projectEditItem) {
        File file = projectEditItem.getFile();
        currentResourceItem = new BaseListItem(projectEditItem.getAudioName(), file.getAbsolutePath());
        updateItem(R.string.select_file, currentResourceItem.getItem(), null, 3, false);
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // A joinMode of 0 shows the mix label and tip; any other value counts as append.
        String tip = joinMode == 0 ? "混合" : "追加";
        String des = joinMode == 0 ? JOIN_MODE_MIX_TIP : JOIN_MODE_INSERT_TIP;
        listItems.add(new CmdListItem(R.string.join_model, mActivity.getString(R.string.join_model), tip, des));
        listItems.add(new CmdListItem(R.string.voice_source, mActivity.getString(R.string.voice_source), mActivity.getString(voice_source_type)));
        // Shows the chosen resource name, or an empty value before one exists.
        listItems.add(new CmdListItem(R.string.select_file, getSelectFileDesc(), currentResourceItem == null ? "" : currentResourceItem.getItem()));
        // The insert-position row is listed only in mix mode, because append starts at a lane end
        // instead.
        if (joinMode == 0) {
            listItems.add(new CmdListItem(R.string.insert_pos, mActivity.getString(R.string.insert_pos), Util.getDurationTimeString((int) current_insert_pos)));
        }
        listItems.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
    }

    /**
     * Three known sources get fixed labels. Any other source id, such as the AI or silent ones,
     * gets a label built from its own string resource.
     */
    private String getSelectFileDesc() {
        String label;
        switch (voice_source_type) {
            case R.string.editor_add_voice_clipboard:
                label = "剪贴板音频";
                break;
            case R.string.editor_add_voice_file:
                label = "选择文件";
                break;
            case R.string.editor_add_voice_record:
                label = "录制音频";
                break;
            default:
                label = "添加" + mActivity.getString(voice_source_type);
                break;
        }
        return label;
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.select_file:
                addVoiceBySource();
                break;
            case R.string.voice_source:
                // With the source locked, this returns before the picker opens.
                if (fromPaste) {
                    return;
                }
                // The picker passes back the chosen row's string id and never passes the clipboard
                // id while the copied list is empty, which is why get(0) below has no check. Any
                // non-clipboard choice clears the resource, so a file picked under the old source
                // is not reused.
                mActivity.enter(new AddVoiceSelectSourceFragment(mActivity, object -> {
                    voice_source_type = (int) object;
                    cmdItem.cmdDes = mActivity.getString(voice_source_type);
                    if (voice_source_type == R.string.editor_add_voice_clipboard) {
                        List<HAEAudioAsset> haeAudioAssets = HAEAudioManager.getInstance().getCopyHaeAudioAssets();
                        currentResourceItem = new BaseListItem(haeAudioAssets.get(0).getAudioName(), haeAudioAssets);
                    } else {
                        currentResourceItem = null;
                    }
                    refreshModel();
                    updateItem(R.string.select_file, cmdItem.cmdDes, currentResourceItem == null ? "" : currentResourceItem.getItem(), 3, true);
                }));
                break;
            case R.string.insert_pos:
                // Opens position picking over the range 0 to the timeline end time; the
                // PosSelectEvent branch applies the same range when a position arrives.
                onClickPlayItem(0, HAEAudioManager.getInstance().timeLine.getEndTime(), 2);
                break;
            case R.string.confirm:
                beginAddVoice();
                break;
        }
    }

    private void addVoiceBySource() {
        switch (voice_source_type) {
            // There is nothing to open here, because the clipboard list was already set as the
            // resource when this source was chosen.
            case R.string.editor_add_voice_clipboard:
                break;
            case R.string.editor_add_voice_file:
                // Chosen files are handled by the FileSelectEvents branch of rxBusEvent.
                ToolUtil.intentActivity(mActivity, FileSelectorActivity.class);
                break;
            case R.string.editor_add_voice_ai:
                mActivity.enter(new ProjectAiFragment(mActivity, haeAudioLane));
                break;
            case R.string.editor_add_voice_material:
                mActivity.enter(new MusicMaterialsManageFragment(mActivity));
                break;
            case R.string.editor_add_voice_record:
                // The recorder is given the current lane's index.
                mActivity.enter(new RecordStartFragment(mActivity, null, haeAudioLane.getIndex()));
                break;
            case R.string.editor_add_voice_silent:
                mActivity.enter(new MakeSilentFragment(mActivity, true));
                break;
            case R.string.ai_spark_tts:
                // In the evaluation version, this source opens nothing and gives no message.
                if (com.elvator.dmaudioeditor.utils.ToolUtil.isEvalVersion()) {
                    return;
                }
                mActivity.enter(new ProjectOnlineAiFragment(mActivity, haeAudioLane));
                break;
        }
    }

    /**
     * 开始添加音频
     */
    private void beginAddVoice() {
        // Confirming with nothing chosen only speaks a prompt.
        if (currentResourceItem == null) {
            Fusion.syncForceTTS("请选择音频文件");
            return;
        }
        Object haeAudioEntity = currentResourceItem.getEntity();
        // A String entity is a file path. It is imported into the project first, and the path the
        // imported resource item reports for the model is what gets added.
        if (haeAudioEntity instanceof String) {
            String path = (String) haeAudioEntity;
            // The dialog stays up until one of the two callbacks dismisses it.
            LoadingDialog dialog = new LoadingDialog(getActivity(), true);
            dialog.setProgressDefaultText("正在加载音频");
            dialog.show();
            ResourceFileManager.OnImportResourceCallback callback = new ResourceFileManager.OnImportResourceCallback() {
                @Override
                public void onSuccess(DMResourceItem resourceItem) {
                    dialog.dismiss();
                    // A success with a null item closes the dialog and adds nothing, with no
                    // message.
                    if (resourceItem != null) {
                        String resourcePath = resourceItem.getResourcePath(HAEAudioManager.getInstance().model);
                        if (joinMode == 0) {
                            addNewAssetByMixModel(new File(resourcePath));
                        } else {
                            addNewAssetsByAppendModel(new File(resourcePath));
                        }
                    }
                }

                @Override
                public void onFailed(String errorMsg) {
                    dialog.dismiss();
                    Fusion.syncForceTTS(errorMsg);
                }
            };
            HAEAudioManager.getInstance().model.resourceFileManager.importResource(getActivity(), path, callback);
        } else {
            // Any other entity is taken as the copied asset list. In this class, the only
            // non-String entity ever stored is the clipboard list.
            List<HAEAudioAsset> haeAudioEntities = (List<HAEAudioAsset>) haeAudioEntity;
            if (joinMode == 0) {
                addCopyAssetByMixModel(haeAudioEntities);
            } else {
                addCopyAssetByAppendModel(haeAudioEntities);
            }
        }
    }

    /**
     * 追加模式从复制Asset中添加
     */
    private void addCopyAssetByAppendModel(List<HAEAudioAsset> haeAudioAssets) {
        if (Fusion.isEmpty(haeAudioAssets)) {
            Fusion.syncForceTTS("剪贴板上没有音频数据");
            return;
        }
        // A positive mixLaneId sends the paste to the lane that appendMixAssets returns, starting
        // at the current lane's end time. That end time is read before the mix lane is fetched,
        // and the target copies the current lane's mute state. Example: if the current lane ends
        // at 30000, the pasted assets start at 30000 on the mix lane.
        if (mixLaneId > 0) {
            long startTime = haeAudioLane.getEndTime();
            HAEAudioLane targetLane = HAEAudioManager.getInstance().appendMixAssets(mixLaneId);
            targetLane.setMute(haeAudioLane.getMute());
            if (HAEAudioManager.getInstance().pasteClipboardAssetsByMixModel(targetLane, haeAudioAssets, startTime)) {
                Fusion.syncForceTTS("音频已追加到混合轨道中");
                back();
                if (handler != null) {
                    handler.onRefreshRequest(null);
                }
            } else {
                Fusion.syncForceTTS("粘贴失败");
            }
        } else {
            // Without a mix lane, the paste goes onto the current lane itself, and only this
            // branch clears the copied assets after success.
            if (HAEAudioManager.getInstance().pasteClipboardAssetsByAppendModel(haeAudioLane, haeAudioAssets)) {
                Fusion.syncForceTTS("音频添加成功");
                HAEAudioManager.getInstance().clearCopyHaeAudioAssets();
                back();
                if (handler != null) {
                    handler.onRefreshRequest(null);
                }
            } else {
                Fusion.syncForceTTS("粘贴失败");
            }
        }
    }

    /**
     * 追加模式从新素材中添加
     */
    private void addNewAssetsByAppendModel(File file) {
        if (!file.exists()) {
            Fusion.syncForceTTS("文件不存在");
            return;
        }
        // This uses the same target choice as the clipboard append. The mix lane gets the file
        // starting at the current lane's end time; otherwise the file is appended to the current
        // lane at its own end. Either way, it is named after the chosen resource.
        if (mixLaneId > 0) {
            HAEAudioLane targetLane = HAEAudioManager.getInstance().appendMixAssets(mixLaneId);
            targetLane.setMute(haeAudioLane.getMute());
            targetLane.appendAudioAsset(file.getAbsolutePath(), haeAudioLane.getEndTime()).setAudioName(currentResourceItem.getItem());
            Fusion.syncForceTTS("音频已追加到混合轨道中");
            back();
            if (handler != null) {
                handler.onRefreshRequest(null);
            }
        } else {
            haeAudioLane.appendAudioAsset(file.getAbsolutePath(), haeAudioLane.getEndTime()).setAudioName(currentResourceItem.getItem());
            Fusion.syncForceTTS("音频添加成功");
            back();
            if (handler != null) {
                handler.onRefreshRequest(null);
            }
        }
    }


    /**
     * 插入模式从复制Asset中添加
     */
    private void addCopyAssetByInsertModel(List<HAEAudioAsset> haeAudioAssets) {
        if (Fusion.isEmpty(haeAudioAssets)) {
            Fusion.syncForceTTS("剪贴板上没有音频数据");
            return;
        }
        if (HAEAudioManager.getInstance().pasteClipboardAssetsByInsertModel(haeAudioLane, haeAudioAssets, current_insert_pos)) {
            Fusion.syncForceTTS("音频插入成功");
            HAEAudioManager.getInstance().clearCopyHaeAudioAssets();
            back();
            if (handler != null) {
                handler.onRefreshRequest(null);
            }
        } else {
            Fusion.syncForceTTS("粘贴失败");
        }
    }

    /**
     * 插入模式从新素材中添加
     */
    private void addNewAssetByInsertModel(File file) {
        if (!file.exists()) {
            Fusion.syncForceTTS("文件不存在");
            return;
        }
        if (current_insert_pos > haeAudioLane.getEndTime()) {
            Fusion.syncForceTTS("插入位置不可大于轨道时长");
            return;
        }
        List<HAEAudioAsset> assets = new ArrayList<>(haeAudioLane.getAssets());
        if (Fusion.isEmpty(assets)) {
            haeAudioLane.appendAudioAsset(file.getAbsolutePath(), haeAudioLane.getEndTime()).setAudioName(currentResourceItem.getItem());
            Fusion.syncForceTTS("音频插入成功");
            back();
            if (handler != null) {
                handler.onRefreshRequest(null);
            }
        } else {
            HAEAudioAsset targetAsset = null;
            boolean isSplit = false;
            int targetIndex = 0;
            for (int i = 0; i < assets.size(); i++) {
                targetAsset = assets.get(i);
                if (Math.abs(targetAsset.getStartTime() - current_insert_pos) < 1000L) {
                    isSplit = false;
                    targetIndex = i;
                    break;
                } else if (Math.abs(targetAsset.getEndTime() - current_insert_pos) < 1000L) {
                    targetIndex = i + 1;
                    isSplit = false;
                    break;
                } else if (targetAsset.getStartTime() < current_insert_pos && targetAsset.getEndTime() > current_insert_pos) {
                    isSplit = true;
                    targetIndex = i + 1;
                    break;
                }
            }
            HAEAudioAsset assetCaches = haeAudioLane.appendAudioAsset(file.getAbsolutePath(), haeAudioLane.getEndTime());
            assetCaches.setAudioName(currentResourceItem.getItem());
            HAEAudioAsset assetCopy = assetCaches.copy();
            haeAudioLane.removeAsset(assetCaches.getIndex(), true);
            if (isSplit) {
                HAEAudioAsset splitAsset = assets.get(targetIndex - 1);
                long pos;
                pos = current_insert_pos - splitAsset.getStartTime();
                haeAudioLane.splitAsset(targetIndex - 1, pos);
            }
            HAEAudioManager.getInstance().insertAssetToLane(haeAudioLane, targetIndex, Collections.singletonList(assetCopy));
            Fusion.syncForceTTS("音频插入成功");
            back();
            if (handler != null) {
                handler.onRefreshRequest(null);
            }
        }
    }

    /**
     * 混合模式从新素材中添加
     */
    private void addNewAssetByMixModel(File file) {
        // Called only from the import success callback; a missing file still stops here with a
        // spoken notice.
        if (!file.exists()) {
            Fusion.syncForceTTS("文件不存在");
            return;
        }
        HAEAudioLane targetLane;
        // A mixLaneId of 0 or below means mixing into the current lane; above 0, the lane that
        // appendMixAssets returns for that id is used. Either way, the target takes the current
        // lane's mute state.
        if (mixLaneId <= 0) {
            targetLane = haeAudioLane;
        } else {
            targetLane = HAEAudioManager.getInstance().appendMixAssets(mixLaneId);
        }
        targetLane.setMute(haeAudioLane.getMute());
        // Placing the file at current_insert_pos rather than at the lane end is what mix mode
        // relies on. For example, with the position at 12000, the file starts at 12000 whatever
        // else the lane holds around that time.
        targetLane.appendAudioAsset(file.getAbsolutePath(), current_insert_pos).setAudioName(currentResourceItem.getItem());
        Fusion.syncForceTTS("音频已插入到混合轨道中");
        back();
        if (handler != null) {
            handler.onRefreshRequest(null);
        }
    }

    /**
     * 混合模式从复制Asset中添加
     */
    private void addCopyAssetByMixModel(List<HAEAudioAsset> haeAudioAssets) {
        if (Fusion.isEmpty(haeAudioAssets)) {
            Fusion.syncForceTTS("剪贴板上没有音频数据");
            return;
        }

        HAEAudioLane targetLane;
        // Chooses the target lane the same way as addNewAssetByMixModel.
        if (mixLaneId <= 0) {
            targetLane = haeAudioLane;
        } else {
            targetLane = HAEAudioManager.getInstance().appendMixAssets(mixLaneId);
        }
        targetLane.setMute(haeAudioLane.getMute());
        // The copied assets are placed starting from current_insert_pos. Unlike the append into
        // the current lane, this path does not clear the clipboard afterwards.
        if (HAEAudioManager.getInstance().pasteClipboardAssetsByMixModel(targetLane, haeAudioAssets, current_insert_pos)) {
            Fusion.syncForceTTS("音频已插入到混合轨道中");
            back();
            if (handler != null) {
                handler.onRefreshRequest(null);
            }
        } else {
            Fusion.syncForceTTS("粘贴失败");
        }
    }

    @Override
    public boolean isBackConfirm() {
        return super.isBackConfirm();
    }

    @Override
    public String getPromptText() {
        return "音频添加界面";
    }
}
