/*
 * Holds the operations for one lane: add a file or recording, mute, solo, delete, export, rename
 * and paste. Imported audio arrives as FileSelectEvents or RecordFinishEvent and goes through
 * addOrUpdateItem. That method imports it with ResourceFileManager behind a loading dialog,
 * appends it at the lane's end time, then goes back. Mute and solo share the lane's single mute
 * value (2 mute, 3 solo, 0 neither), so enabling one shows the other as off. Both event handlers
 * check the inherited currentSelectResId, so they act only after the matching command was chosen.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.AEAudioLane;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.bean.ProjectEditItem;
import com.elvator.dmaudioeditor.bean.project.DMResourceItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.ResourceFileManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ai.ProjectAiFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.export.ProjectExportFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.MakeSilentFragment;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordFinishEvent;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.io.File;
import java.util.List;

public class ProjectEditorToolFragment extends AEFragment {

    /**
     * The lane being edited; its SDK lane is re-read from this item on each use instead of being
     * cached.
     */
    private final HAEAudioItem haeAudioItem;

    public ProjectEditorToolFragment(CommonListActivity mActivity, HAEAudioItem haeAudioItem) {
        super(mActivity);
        this.haeAudioItem = haeAudioItem;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(RecordFinishEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        // File events are acted on only when currentSelectResId is one of the three file-adding
        // commands; anything else is dropped.
        if (object instanceof FileSelectEvents) {
            if ((currentSelectResId != R.string.editor_add_voice) &&
                    (currentSelectResId != R.string.editor_add_ai) &&
                    (currentSelectResId != R.string.editor_add_silence)) {
                return;
            }
            FileSelectEvents selectEvent = (FileSelectEvents) object;
            // Code 0 means a usable file; for any other code the file name field is spoken as the
            // message.
            if (selectEvent.getCode() == 0) {
                File autoFile = new File(selectEvent.getFilePath());
                addOrUpdateItem(new ProjectEditItem(autoFile,
                        selectEvent.getTime(),
                        1,
                        -1, selectEvent.getFileName()));
            } else {
                Fusion.syncForceTTS(selectEvent.getFileName());
            }
        } else if (object instanceof RecordFinishEvent) {
            // Recordings are accepted only after the record command was chosen.
            if (currentSelectResId != R.string.editor_add_record) {
                return;
            }
            RecordFinishEvent recordEvents = (RecordFinishEvent) object;
            File recordFile = new File(recordEvents.getFilePath());
            addOrUpdateItem(new ProjectEditItem(recordFile,
                    recordEvents.getTime(),
                    0,
                    -1, null));
        }
    }

    /**
     * Only the file of editItem is read here; the import runs with a callback, so the lane is
     * changed later, not on return.
     */
    private void addOrUpdateItem(ProjectEditItem editItem) {
        final File autoFile = editItem.getFile();

        // The dialog is dismissed in both callbacks, on success and on failure.
        LoadingDialog dialog = new LoadingDialog(getActivity(), true);
        dialog.setProgressDefaultText("正在加载音频");
        dialog.show();

        HAEAudioManager.getInstance().model.resourceFileManager
                .importResource(getActivity(), autoFile.getAbsolutePath(),
                        new ResourceFileManager.OnImportResourceCallback() {
                            @Override
                            public void onSuccess(DMResourceItem item) {
                                dialog.dismiss();
                                // A null item closes the dialog but appends nothing and stays on
                                // this screen.
                                if (item != null) {
                                    HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();
                                    // The asset starts at the lane's current end time, e.g. a lane
                                    // ending at 30000 starts the new clip at 30000, after all
                                    // existing clips.
                                    HAEAudioAsset audioAsset = haeAudioLane.appendAudioAsset(
                                            item.getResourcePath(HAEAudioManager.getInstance().model),
                                            haeAudioLane.getEndTime());
                                    audioAsset.setAudioName(item.fileName);

                                    // Returns to the previous screen only after a successful
                                    // append.
                                    ProjectEditorToolFragment.this.back();
                                }
                            }

                            @Override
                            public void onFailed(String info) {
                                dialog.dismiss();
                                Fusion.syncForceTTS(info);
                            }
                        });
    }

    @Override
    public void fillListView(List<ListItem> mListModel) {
        // Row descriptions are computed from the lane's state at build time; the toggles below
        // update them in place.
        HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();

        addPlayItem(mListModel);

        mListModel.add(new CmdListItem(R.string.editor_add_voice, mActivity.getString(R.string.editor_add_voice)));

        mListModel.add(new CmdListItem(R.string.editor_add_record, mActivity.getString(R.string.editor_add_record)));

        // 静音状态为 2，独奏状态为 3
        mListModel.add(new CmdListItem(R.string.audio_mute, mActivity.getString(R.string.audio_mute),
                haeAudioLane.getMute() == 2 ? "已开启" : "已关闭"));

        // A solo lane (3) shows mute as off, and a muted lane (2) shows solo as off, because both
        // read the same value.
        mListModel.add(new CmdListItem(R.string.audio_solo, mActivity.getString(R.string.audio_solo),
                haeAudioLane.getMute() == 3 ? "已开启" : "已关闭"));

        mListModel.add(new CmdListItem(R.string.audio_delete, "删除轨道"));

        mListModel.add(new CmdListItem(R.string.export_current_track, mActivity.getString(R.string.export_current_track)));

        // The name comes from the manager's AEAudioLane with the same index, not from the SDK
        // lane.
        AEAudioLane aeAudioLane = HAEAudioManager.getInstance().findLaneByIndex(haeAudioLane.getIndex());
        mListModel.add(new CmdListItem(R.string.update_lane_name, "修改轨道名称", aeAudioLane.getName()));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // The lane is fetched before delegating to the superclass; every case below uses this one
        // reference.
        HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();

        super.onCmdItemClicked(item);

        int cmdId = item.cmdStrId;
        switch (cmdId) {
            case R.string.editor_add_voice:
                mActivity.enter(new ProjectEditorAddVoiceFragment(mActivity,
                        result -> ProjectEditorToolFragment.this.back(), haeAudioLane, 0L, 1));
                break;
            case R.string.editor_add_record:
                mActivity.enter(new RecordStartFragment(mActivity, null, haeAudioLane.getIndex()));
                break;
            case R.string.export_current_track:
                // The lane index is widened to long and passed to ProjectExportFragment along with
                // the item's underlying item.
                long repeatTime = haeAudioLane.getIndex();
                mActivity.enter(new ProjectExportFragment(mActivity, repeatTime, haeAudioItem.getItem()));
                break;
            case R.string.play:
                onClickPlayItem();
                break;
            case R.string.editor_paste:
                // Copied assets come from the manager; after adding them, the copy buffer is
                // cleared and this row is removed, so a second paste is not offered.
                List<HAEAudioAsset> haeAudioAssets = HAEAudioManager.getInstance().getCopyHaeAudioAssets();

                HAEAudioManager.getInstance().addAssetToLane(haeAudioLane, haeAudioAssets);

                Fusion.syncForceTTS("粘贴成功");
                HAEAudioManager.getInstance().clearCopyHaeAudioAssets();

                getListModel().remove(item);
                refreshModel();
                break;
            case R.string.audio_mute:
                // Toggles on the current value: 2 turns mute off, while 0 or 3 sets 2, e.g. a solo
                // lane becomes muted and the solo row is then set to off.
                boolean isMute = haeAudioLane.getMute() != 2;
                mute(isMute);
                item.cmdDes = isMute ? "已开启" : "已关闭";
                refreshModel();
                Fusion.syncForceTTS("静音" + item.cmdDes);

                if (isMute) {
                    int soloId = R.string.audio_solo;
                    updateItem(soloId, "已关闭");
                }
                break;
            case R.string.audio_solo:
                // Same toggle for solo: 3 clears it, while any other value calls the manager's
                // setSolo and sets 3, and the mute row is then shown as off.
                boolean add = haeAudioLane.getMute() != 3;
                solo(add);
                item.cmdDes = add ? "已开启" : "已关闭";
                refreshModel();

                Fusion.syncForceTTS("独奏" + item.cmdDes);

                if (add) {
                    int muteId = R.string.audio_mute;
                    updateItem(muteId, "已关闭");
                }
                break;
            case R.string.editor_add_ai:
                mActivity.enter(new ProjectAiFragment(mActivity, haeAudioLane));
                break;
            case R.string.audio_delete:
                // Runs only after confirmation: deletes the lane, resets mute and solo on all
                // remaining lanes, and calls back twice to close this screen and the one below it.
                ConfirmDialog.open(mActivity, "确定要删除该轨道吗？", isConfirmed -> {
                    if (isConfirmed) {
                        HAEAudioManager.getInstance().deleteLane(haeAudioLane.getIndex(), true);
                        recoveryMute();
                        Fusion.syncForceTTS("轨道删除成功");
                        back();
                        back();
                    }
                });
                break;
            case R.string.editor_add_silence:
                mActivity.enter(new MakeSilentFragment(mActivity, true));
                break;
            case R.string.update_lane_name:
                updateLineName();
                break;
            default:
                break;
        }
    }

    /**
     * The new name is written to the item, to the manager's AEAudioLane and to the row, so all
     * three stay the same.
     */
    private void updateLineName() {
        HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();

        AEAudioLane aeAudioLane = HAEAudioManager.getInstance().findLaneByIndex(haeAudioLane.getIndex());
        InputDialog.openInput(this, "请输入轨道名称", aeAudioLane.getName(), 1, new Validator() {

            @Override
            public String isValid(String content) {
                // Empty input is rejected before the length check.
                if (Fusion.isEmpty(content)) {
                    return "输入内容不可为空!";
                }

                // With the limit of 10, an 11-character name is rejected with the "最多可输入10个字符"
                // message.
                if (content.length() > getMaxLength()) {
                    return "最多可输入" + getMaxLength() + "个字符";
                }
                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不可为空，最多可输入" + getMaxLength() + "个字符";
            }

            @Override
            public int getMaxLength() {
                return 10;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        }, s -> {
            haeAudioItem.setName(s);
            aeAudioLane.setName(s);
            updateItem(R.string.update_lane_name, s);
            Fusion.syncForceTTS("轨道名称修改成功");
        });
    }

    /**
     * Every lane whose value is 2 or 3 is reset to 0 and other values are kept, so after a
     * deletion no lane is left muted or soloed.
     */
    private void recoveryMute() {
        List<HAEAudioLane> allLanes = HAEAudioManager.getInstance().getAllLanes();
        for (HAEAudioLane haeAudioLane : allLanes) {
            if (haeAudioLane.getMute() == 2) {
                haeAudioLane.setMute(0);
            } else if (haeAudioLane.getMute() == 3) {
                haeAudioLane.setMute(0);
            }
        }
    }

    /**
     * With no lanes it only speaks a message and changes nothing; otherwise turning solo on goes
     * through the manager's setSolo before this lane is set to 3.
     */
    private void solo(boolean add) {
        HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();

        List<HAEAudioLane> allLanes = HAEAudioManager.getInstance().getAllLanes();
        if (Fusion.isEmpty(allLanes)) {
            Fusion.syncForceTTS("当前轨道列表为空");
            return;
        }

        if (add) {
            HAEAudioManager.getInstance().setSolo();
            haeAudioLane.setMute(3);
        } else {
            // Turning solo off clears it on the timeline for this lane's index, then sets the lane
            // back to 0.
            HAEAudioManager.getInstance().getTimeLine().clearSolo(haeAudioLane.getIndex());
            haeAudioLane.setMute(0);
        }
    }

    /**
     * Mute changes only this lane's value; no other lane or timeline call is involved.
     */
    private void mute(boolean add) {
        HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();

        List<HAEAudioLane> allLanes = HAEAudioManager.getInstance().getAllLanes();
        if (Fusion.isEmpty(allLanes)) {
            Fusion.syncForceTTS("当前轨道列表为空");
            return;
        }

        if (add) {
            haeAudioLane.setMute(2);
        } else {
            haeAudioLane.setMute(0);
        }
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    public boolean isBackConfirm() {
        return super.isBackConfirm();
    }

    @Override
    public String getPromptText() {
        return "轨道操作界面";
    }
}
