/*
 * Builds the command list for one mixed audio lane item and carries out each command: play, add a
 * voice, mute, solo, delete, export and rename. The `mute` field holds one state code that covers
 * every sub-lane of the item. The code is 0 for off, 2 for muted and 3 for solo. It is seeded from
 * the first sub-lane and drives both the on/off labels in `fillListView` and the values written
 * back to the lanes. Mute and solo share that one field, so turning either on replaces the other.
 * Delete and add-voice go through `HAEAudioManager` and then leave or refresh this screen.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.MixAudioLaneItem;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorAddVoiceFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.export.ProjectExportFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.List;

public class LaneMixToolFragment extends AEFragment {
    /**
     * The item whose sub-lanes are changed. The add-voice callback overwrites its lane list after
     * a new voice is added.
     */
    private final MixAudioLaneItem mixAudioLaneItem;

    /**
     * Only the codes 0, 2 and 3 are written by this class; 2 marks mute and 3 marks solo.
     */
    private int mute;

    public LaneMixToolFragment(CommonListActivity activity, MixAudioLaneItem mixAudioLaneItem) {
        super(activity);
        this.mixAudioLaneItem = mixAudioLaneItem;

        List<HAEAudioLane> findAllLanes = this.mixAudioLaneItem.findAllLanes();
        if (!Fusion.isEmpty(findAllLanes)) {
            // Only the first sub-lane is read, because mute() and solo() always write the same
            // code to every sub-lane. With no sub-lanes the code stays 0.
            mute = findAllLanes.get(0).getMute();
        }
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        addPlayItem(listItems);
        listItems.add(new CmdListItem(R.string.editor_add_voice, mActivity.getString(R.string.editor_add_voice)));
        // The mute row reads on only for code 2 and the solo row only for code 3, so at most one
        // of them reads on.
        listItems.add(new CmdListItem(R.string.audio_mute, mActivity.getString(R.string.audio_mute), mute == 2 ? "已开启" : "已关闭"));
        listItems.add(new CmdListItem(R.string.audio_solo, mActivity.getString(R.string.audio_solo), mute == 3 ? "已开启" : "已关闭"));
        listItems.add(new CmdListItem(R.string.audio_delete, "删除轨道"));
        listItems.add(new CmdListItem(R.string.export_current_track, mActivity.getString(R.string.export_current_track)));
        listItems.add(new CmdListItem(R.string.lane_name, "修改轨道名称", mixAudioLaneItem.getName()));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.editor_add_voice:
                // The new lane takes the current mute code, so a voice added while muted or soloed
                // matches its siblings.
                HAEAudioLane haeAudioLane = HAEAudioManager.getInstance().appendMixAssets(mixAudioLaneItem.getId());

                haeAudioLane.setMute(mute);
                mActivity.enter(new ProjectEditorAddVoiceFragment(mActivity, result -> {
                    // On return from the add-voice screen, the item is looked up again by id in a
                    // fresh transform of all lanes. Its lane list is copied into the held item so
                    // later mute, solo and delete calls see the new lane. If no match is found,
                    // the held item keeps its old lanes.
                    MixAudioLaneItem taskItem = (MixAudioLaneItem) HAEAudioManager.getInstance().transformAllLanes().stream().filter(haeAudioLanes -> {
                        return haeAudioLanes instanceof MixAudioLaneItem && ((MixAudioLaneItem) haeAudioLanes).getId() == mixAudioLaneItem.getId();
                    }).findFirst().orElse(null);


                    if (taskItem != null) {
                        mixAudioLaneItem.setLanes(taskItem.getLanes());
                    }
                    mActivity.back();
                }, haeAudioLane, 0L, 0));

                break;
            case R.string.audio_mute: {
                // The toggle turns mute on unless it is already on. For example, a code of 0 or 3
                // gives true and a code of 2 gives false.
                boolean isMute = mute == 2 ? false : true;
                mute(isMute);
                // mute() returns early on an empty lane list without changing the code, so this
                // check skips the label and speech. For example, if the code is 0 and there are no
                // lanes, it stays 0, which is not 2, so the case breaks.
                if (mute != (isMute ? 2 : 0)) {
                    break;
                }
                item.cmdDes = !isMute ? "已关闭" : "已开启";
                refreshModel();
                Fusion.syncForceTTS("静音" + item.cmdDes);
                // Turning mute on overwrote a code of 3, so the solo row is relabelled off to stay
                // in step.
                if (isMute) {
                    updateItem(R.string.audio_solo, "已关闭");
                }
                break;
            }

            case R.string.audio_solo: {
                boolean isMute = mute == 3 ? false : true;
                solo(isMute);
                // Same guard as mute: the code only equals the target when solo() got past its
                // empty-list return.
                if (mute != (isMute ? 3 : 0)) {
                    break;
                }
                item.cmdDes = !isMute ? "已关闭" : "已开启";
                refreshModel();
                Fusion.syncForceTTS("独奏" + item.cmdDes);
                if (isMute) {
                    updateItem(R.string.audio_mute, "已关闭");
                }

                break;
            }
            case R.string.lane_name:
                updateLineName();
                break;
            case R.string.audio_delete:
                ConfirmDialog.open(mActivity, "确定要删除该轨道吗？", confirmed -> {
                    if (confirmed) {
                        deleteMixLane();
                    }
                });

                break;
            case R.string.play:
                onClickPlayItem();
                break;
            case R.string.export_current_track:
                // The export screen is given this item's id and its wrapped item.
                long index =  this.mixAudioLaneItem.getId();
                mActivity.enter(new ProjectExportFragment(mActivity, index,this.mixAudioLaneItem.getItem()));
                break;
        }
    }

    /**
     * Clears mute (2) and solo (3) on every lane the manager holds, not only this item's lanes,
     * and leaves other codes untouched.
     */
    private void recoveryMute() {
        List<HAEAudioLane> allLanes = HAEAudioManager.getInstance().getAllLanes();
        for (HAEAudioLane lane : allLanes) {
            if (lane.getMute() == 2) {
                lane.setMute(0);
            } else if (lane.getMute() == 3) {
                lane.setMute(0);
            }
        }

    }

    /**
     * Applies solo at manager level with setSolo or resetSolo, then writes code 3 or 0 to each
     * sub-lane. If there are no sub-lanes, it speaks a notice and changes nothing.
     */
    private void solo(boolean isOpen) {
        List<HAEAudioLane> findAllLanes = this.mixAudioLaneItem.findAllLanes();

        if (Fusion.isEmpty(findAllLanes)) {
            Fusion.syncForceTTS("当前轨道列表为空");
            return;
        }
        if (isOpen) {
            HAEAudioManager.getInstance().setSolo();
            mute = 3;
        } else {
            HAEAudioManager.getInstance().resetSolo();
            mute = 0;
        }

        findAllLanes.forEach(lane -> lane.setMute(isOpen ? (3) : 0));

    }

    /**
     * The parameter shadows the field, hence `this.mute` for the stored code.
     */
    private void mute(boolean mute) {
        List<HAEAudioLane> findAllLanes = this.mixAudioLaneItem.findAllLanes();
        if (Fusion.isEmpty(findAllLanes)) {
            Fusion.syncForceTTS("当前轨道列表为空");
            return;
        }
        if (mute) {
            this.mute = 2;
        } else {
            this.mute = 0;
        }

        findAllLanes.forEach(lane -> lane.setMute(mute ? (2) : 0));
    }

    /**
     * With no sub-lanes, only the mix lane entry is removed. Otherwise each sub-lane is deleted by
     * index first, and mute and solo are cleared across all lanes. Both paths call back() twice to
     * leave this screen and the one beneath it.
     */
    private void deleteMixLane() {
        List<HAEAudioLane> findAllLanes = this.mixAudioLaneItem.findAllLanes();

        if (Fusion.isEmpty(findAllLanes)) {
            HAEAudioManager.getInstance().removeMixLane(mixAudioLaneItem.getId());
            Fusion.syncForceTTS("轨道删除成功");
            back();
            back();
            return;
        }
        findAllLanes.forEach(lane -> {
            HAEAudioManager.getInstance().deleteLane(lane.getIndex(),true);
        });
        recoveryMute();
        HAEAudioManager.getInstance().removeMixLane(mixAudioLaneItem.getId());
        Fusion.syncForceTTS("轨道删除成功");
        back();
        back();
    }

    private void updateLineName() {
        InputDialog.openInput(this, "请输入轨道名称", mixAudioLaneItem.getName(), InputType.TYPE_CLASS_TEXT, new Validator() {
            @Override
            public String isValid(String s) {
                // Rejects empty input and anything over 10 characters. For example, an
                // 11-character name returns the length message.
                if (Fusion.isEmpty(s)) {
                    return "输入内容不可为空!";
                } else if (s.length() > 10) {
                    return "最多可输入10个字符";
                }

                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不可为空，最多可输入10个字符";
            }

            @Override
            public int getMaxLength() {
                return 10;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        }, text -> {
            // The new name is stored in the manager first, then mirrored into the held item and
            // the list row so the screen matches.
            HAEAudioManager.getInstance().updateLaneName(mixAudioLaneItem.getId(), text);
            mixAudioLaneItem.setName(text);
            updateItem(R.string.lane_name, text);
            Fusion.syncForceTTS("轨道名称修改成功");
        });
    }

    @Override
    public boolean isBackConfirm() {
        return super.isBackConfirm();
    }

    @Override
    public String getPromptText() {
        return "混合轨道操作界面";
    }
}
