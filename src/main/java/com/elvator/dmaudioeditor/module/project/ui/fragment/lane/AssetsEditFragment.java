/*
 * Edit screen for one audio asset on a lane: fillListView builds the command list, and
 * onCmdItemClicked sends each command to an inline edit, a dialog, a sub-screen or a selector
 * activity. Volume, speed and pitch go out to SelectorWidgetActivity as integer slider values and
 * come back through onActivityResult, which converts them back to the asset's float values. The
 * lane and the current asset reference are shared by all handlers; the reference is re-read from
 * the lane after splitting or repositioning. Moving to another lane goes through the nested
 * TrackSelectFragment, whose callback pastes a copy into the target and deletes the original only
 * if the paste succeeds.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.bean.AEAudioLane;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.bean.MixAudioLaneItem;
import com.elvator.dmaudioeditor.enums.LaneBaseType;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorAddVoiceFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 轨道的资源编辑界面
 */
public class AssetsEditFragment extends AEFragment {

    /**
     * The three request codes are distinct, so onActivityResult can tell which selector returned a
     * result.
     */
    public static final int PITCH_REQUEST_CODE = 104;//音调
    public static final int SPEED_REQUEST_CODE = 103;//音速
    private static final int VOLUME_REQUEST_CODE = 102;//音量
    /**
     * The lane that holds the asset; split, remove, insert and delete all address the asset by its
     * index within this lane.
     */
    private final com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane haeAudioLane;
    /**
     * Not final: after a split or a reposition, this is set to whatever asset the lane then holds
     * at the relevant index.
     */
    private HAEAudioAsset audioAsset;
    /**
     * MessageFormat pattern taking four arguments in order: formatted duration, volume, speed and
     * pitch; shared by fillListView and updateBasicInfo.
     */
    private static final String description1 = "\u65f6\u957f\uff1a{0}\uff0c\u97f3\u91cf\uff1a{1}db\uff0c\u97f3\u901f\uff1a{2}\uff0c\u97f3\u8c03\uff1a{3}";
    /**
     * MessageFormat pattern taking the formatted start and end times of the asset on the timeline.
     */
    private static final String description2 = "\u65f6\u95f4\u7ebf\u4e0a\u4f4d\u7f6e\uff1a{0}\u81f3{1}";
    /**
     * When true, the change-position command is left out of the list.
     */
    private boolean isMix = false;

    public AssetsEditFragment(CommonListActivity context, CommonListFragment.RefreshRequestHandler handler, com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane haeAudioLane, HAEAudioAsset audioAsset, Boolean isMix) {
        super(context, handler);
        this.audioAsset = audioAsset;
        this.haeAudioLane = haeAudioLane;
        // The Boolean argument is unboxed here, so a null isMix throws a NullPointerException.
        this.isMix = isMix;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribing here is what makes rxBusEvent receive PosSelectEvent instances.
        addObservable(PosSelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (!(object instanceof PosSelectEvent)) {
            return;
        }
        PosSelectEvent obj = (PosSelectEvent) object;
        // The position is on the timeline, in the same units as the asset's start and end times.
        long position = obj.getPosition();
        int type = obj.getType();
        // Only type 1 triggers a split. A position outside the asset's own start..end range (both
        // ends exclusive) is dropped, so events aimed at other assets do nothing here.
        if (type == 1) {
            if (position <= audioAsset.getStartTime() || position >= audioAsset.getEndTime()) {
                return;
            }
            //执行分割操作
            haeAudioLane.splitAsset(audioAsset.getIndex(), position - audioAsset.getStartTime());
            // Example: an asset spanning 2000..9000 with position 5000 is split 3000 into itself;
            // the reference is then re-read from the same index, so later edits act on the asset
            // the lane now holds there.
            audioAsset = (HAEAudioAsset) haeAudioLane.getAssetByIndex(audioAsset.getIndex());
            refreshListView();
            // The spoken message is built from the timeline position, not from the offset inside
            // the asset.
            Fusion.syncForceTTS(TimeUtil.formatTimeTaskForMs(position) + "\u5206\u5272\u6210\u529f");
        }
    }

    @Override
    public void fillListView(List<ListItem> listItemList) {
        // Order matters: the info item added next must stay at list position 1, because
        // updateBasicInfo rewrites that position.
        listItemList.add(new CmdListItem(R.string.audio_split, "\u7f16\u8f91"));
        String des1 = MessageFormat.format(description1, TimeUtil.formatTimeTaskForMs(audioAsset.getDuration()), audioAsset.getVolume(), audioAsset.getSpeed(), audioAsset.getPitch());
        String des2 = MessageFormat.format(description2, TimeUtil.formatTimeTaskForMs(audioAsset.getStartTime()), TimeUtil.formatTimeTaskForMs(audioAsset.getEndTime()));
        BaseListItem defaultItem = new BaseListItem(audioAsset.getAudioName(), des1, des2, audioAsset);
        listItemList.add(defaultItem);
        listItemList.add(new CmdListItem(R.string.audio_rename, mActivity.getString(R.string.audio_rename), "\u70b9\u51fb\u4fee\u6539"));
        listItemList.add(new CmdListItem(R.string.editor_add_voice, "\u5728\u5f53\u524d\u8d44\u6e90\u7ed3\u5c3e\u8ffd\u52a0\u97f3\u9891"));
        if (!isMix) {
            // The asset index is 0-based, so the label adds 1; index 2 is shown as position 3.
            listItemList.add(new CmdListItem(R.string.audio_change_pos, mActivity.getString(R.string.audio_change_pos), "\u5f53\u524d\u4f4d\u4e8e\u8f68\u9053\u7b2c" + (audioAsset.getIndex() + 1) + "\u4e2a\u4f4d\u7f6e"));
        }
        listItemList.add(new CmdListItem(R.string.audio_move_to_track, mActivity.getString(R.string.audio_move_to_track), "\u70b9\u51fb\u9009\u62e9\u76ee\u6807\u8f68\u9053"));
        listItemList.add(new CmdListItem(R.string.audio_reduce_noise, mActivity.getString(R.string.audio_reduce_noise), audioAsset.isReduceNoise() ? "\u5df2\u5f00\u542f" : "\u5df2\u5173\u95ed"));
        listItemList.add(new CmdListItem(R.string.audio_delete, "\u5220\u9664\u8d44\u6e90"));
        // Volume is shown on the 0..190 slider scale, not as the SDK float; 1.0 is shown as 100.
        listItemList.add(new CmdListItem(R.string.audio_volume, mActivity.getString(R.string.audio_volume), String.valueOf(volumeToInt(audioAsset.getVolume()))));
        listItemList.add(new CmdListItem(R.string.audio_speed, mActivity.getString(R.string.audio_speed), String.format("%.1f", audioAsset.getSpeed())));
        // Pitch is shown as a slider step from -10 to 10; pitch 1.0 is shown as 0.
        listItemList.add(new CmdListItem(R.string.audio_tone, "\u534a\u97f3\u79fb\u8c03", String.valueOf(pitchToInt())));
        int fadeInTime = audioAsset.getFadeInTimeMs();
        int fadeOutTime = audioAsset.getFadeOutTimeMs();
        // Fade times are read in milliseconds and shown in seconds with one decimal, such as 1500
        // shown as 1.5.
        listItemList.add(new CmdListItem(R.string.audio_fade_in_out, mActivity.getString(R.string.audio_fade_in_out), MessageFormat.format("\u6de1\u5165{0}\uff0c\u6de1\u51fa{1}", getFadeTimeMsDesc(fadeInTime), getFadeTimeMsDesc(fadeOutTime))));
        listItemList.add(new CmdListItem(R.string.audio_copy, mActivity.getString(R.string.audio_copy)));
        listItemList.add(new CmdListItem(R.string.audio_clone, mActivity.getString(R.string.audio_clone), "\u70b9\u51fb\u8f93\u5165\u514b\u9686\u6b21\u6570\uff0c\u9ed8\u8ba41"));
        listItemList.add(new CmdListItem(R.string.audio_effect, mActivity.getString(R.string.audio_effect)));
    }

    /**
     * Divides by 1000.0 so the result stays fractional; 250 gives 0.3 after %.1f rounding.
     */
    private String getFadeTimeMsDesc(long time_ms) {
        return String.format("%.1f", time_ms / 1000.0) + "\u79d2";
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.play:
                onClickPlayItem(audioAsset.getStartTime(), audioAsset.getEndTime(), 1);
                break;
            case R.string.audio_split:
                // Only the lane index, asset index and time range are handed to the inherited
                // overload; the split itself runs in rxBusEvent when a type 1 PosSelectEvent
                // arrives.
                onClickPlayItem(haeAudioLane.getIndex(), audioAsset.getIndex(), audioAsset.getStartTime(), audioAsset.getEndTime());
                break;
            case R.string.audio_change_pos:
                moveAssertPosition();//移动资源位置
                break;
            case R.string.audio_move_to_track:
                moveAssetToTrack();
                break;
            case R.string.audio_delete:
                // Deletion runs only when the dialog returns true, and back() then leaves this
                // screen because its asset is gone.
                ConfirmDialog.open(this, "\u786e\u5b9a\u8981\u5220\u9664\u8be5\u8d44\u6e90\u5417\uff1f", ret -> {
                    if (ret) {
                        HAEAudioManager.getInstance().deleteAsset(haeAudioLane, audioAsset.getIndex());
                        Fusion.syncForceTTS("\u5220\u9664\u6210\u529f");
                        back();
                    }
                });
                break;
            case R.string.audio_rename:
                InputDialog.openInput(mActivity, "\u8bf7\u8f93\u5165\u8d44\u6e90\u540d\u79f0", null, null, 1, new Validator() {
                    @Override
                    public String isValid(String value) {
                        // A null return means the value is accepted; any other string is the
                        // message shown for the rejected input.
                        if (Fusion.isEmpty(value)) {
                            return "\u5185\u5bb9\u4e0d\u53ef\u4e3a\u7a7a\uff01";
                        } else if (value.length() > 20) {
                            return "\u6700\u591a\u53ef\u8f93\u516520\u4e2a\u5b57\u7b26\uff01";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "\u8f93\u5165\u5185\u5bb9\u4e0d\u53ef\u4e3a\u7a7a\uff0c\u6700\u591a\u53ef\u8f93\u516520\u4e2a\u5b57\u7b26";
                    }

                    @Override
                    public int getMaxLength() {
                        return 20;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }

                }, ret -> {
                    // Only the name changes, so only the info row at position 1 is rewritten
                    // instead of the whole list.
                    audioAsset.setAudioName(ret);
                    updateBasicInfo();
                });
                break;
            case R.string.audio_reduce_noise://降噪
                // Reads the state before toggling so that the description and announcement reflect
                // the new state, the inverse of origStatus.
                boolean origStatus = audioAsset.isReduceNoise();
                audioAsset.reduceNoise(!origStatus);
                // The clicked item is changed in place and refreshModel redraws it, with no need
                // to rebuild the list.
                item.cmdDes = (!origStatus) ? "\u5df2\u5f00\u542f" : "\u5df2\u5173\u95ed";
                refreshModel();
                Fusion.syncForceTTS("\u964d\u566a" + item.cmdDes);
                break;
            case R.string.audio_volume://音量
                setVolume();
                break;
            case R.string.audio_effect://音效
                this.mActivity.enter(new AssetsEffectTypeFragment(this.mActivity, audioAsset));
                break;
            case R.string.audio_speed:
                setSpeed();
                break;
            case R.string.audio_tone://音调
                setPitch();
                break;
            case R.string.audio_fade_in_out://淡入淡出设置页面
                this.mActivity.enter(new AssetsFadeSettingFragment(this.mActivity, null, haeAudioLane, audioAsset));
                break;
            case R.string.audio_copy://复制资源
                this.mActivity.enter(new AssetsCopyFragment(this.mActivity, null, audioAsset));
                break;
            case R.string.audio_clone:
                cloneAssetWithCount();
                break;
            case R.string.editor_add_voice:
                // The lane wrapper is found by the SDK lane's index; a mix-type wrapper passes its
                // id to the add-voice screen, any other type passes 0L.
                AEAudioLane aeAudioLane = HAEAudioManager.getInstance().findLaneByIndex(haeAudioLane.getIndex());
                mActivity.enter(new ProjectEditorAddVoiceFragment(mActivity, o -> {
                    // After the add-voice screen reports back, this screen is also closed.
                    back();
                }, haeAudioLane, aeAudioLane.getType() == LaneBaseType.mix ? aeAudioLane.getId() : 0L, 1));
                break;
        }
    }

    /**
     * Moves the asset to another slot in the same lane by removing it and inserting it at the
     * chosen index.
     */
    private void moveAssertPosition() {
        int size = haeAudioLane.getAssets().size();
        // Needs at least two assets, since a lone asset has no other slot to move to.
        if (size <= 1) {
            ToolUtil.syncPrompt("\u5f53\u524d\u8d44\u6e90\u5df2\u662f\u8f68\u9053\u4e2d\u552f\u4e00\u8d44\u6e90\uff0c\u65e0\u6cd5\u79fb\u52a8");
            return;
        }

        List<ListItem> listItems = new ArrayList<>();
        // Example: with 3 assets and the current one at index 1, the choices are labelled
        // positions 1 and 3 and carry entities 0 and 2.
        for (int i = 0; i < size; i++) {
            if (i == audioAsset.getIndex()) {
                continue;
            }
            listItems.add(new BaseListItem("\u7b2c" + (i + 1) + "\u4e2a\u4f4d\u7f6e", i));
        }
        mActivity.enter(new BaseListCommonFragment(mActivity, o -> {
            int targetIndex = (int) ((BaseListItem) o).getEntity();
            // The target index was chosen from the list before removal and is applied to the
            // shorter lane; moving index 0 to choice 2 in a lane of 3 inserts at 2 in a lane of 2,
            // at the end.
            haeAudioLane.removeAsset(audioAsset.getIndex(), true);

            HAEAudioManager.getInstance().insertAssetToLane(haeAudioLane, targetIndex, Collections.singletonList(audioAsset));
            // Re-reads the asset from the target slot, since the reference is used for later
            // edits.
            audioAsset = (HAEAudioAsset) haeAudioLane.getAssetByIndex(targetIndex);
            Fusion.syncForceTTS("\u5f53\u524d\u8d44\u6e90\u5df2\u79fb\u52a8\u81f3\u7b2c" + (targetIndex + 1) + "\u4e2a\u4f4d\u7f6e");
            mActivity.back();
        }, listItems, "\u4f4d\u7f6e\u9009\u62e9\u754c\u9762"));
    }

    /**
     * Opens a single slider from 0 to 190 whose value is mapped back through volumeToFloat in
     * onActivityResult.
     */
    private void setVolume() {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 0);
        intent.putExtra("Selectors", 1);//只有一个滑动选择器
        intent.putExtra("StartValue1", 0);//音量不允许为负数
        intent.putExtra("EndValue1", 190);
        intent.putExtra("CurrentValue1", volumeToInt(audioAsset.getVolume()));
        intent.putExtra("CounterPrompt1", ",\u8bf7\u8bbe\u7f6e\u97f3\u91cf\uff0c\u5f53\u524d\u97f3\u91cf\u4e3a");

        mActivity.startActivityForResult(intent, VOLUME_REQUEST_CODE);
    }

    private void setSpeed() {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        // Slider values are ten times the speed: the 5..100 range becomes 0.5..10.0 in
        // onActivityResult, and speed 1.0 starts at 10.
        intent.putExtra("multiplier", 10);
        intent.putExtra("Selectors", 1);//只有一个滑动选择器
        intent.putExtra("StartValue1", 5);
        intent.putExtra("EndValue1", 100);
        intent.putExtra("CurrentValue1", (int) (audioAsset.getSpeed() * 10));
        intent.putExtra("CounterPrompt1", ",\u8bf7\u8bbe\u7f6e\u901f\u5ea6\uff0c\u5f53\u524d\u901f\u5ea6\u4e3a");

        mActivity.startActivityForResult(intent, SPEED_REQUEST_CODE);
    }

    private void setPitch() {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        // Slider values are semitone steps from -10 to 10, turned into pitch by intToPitch in
        // onActivityResult.
        intent.putExtra("multiplier", 1);
        intent.putExtra("Selectors", 1);//只有一个滑动选择器
        intent.putExtra("StartValue1", -10);
        intent.putExtra("EndValue1", 10);
        intent.putExtra("CurrentValue1", pitchToInt());
        intent.putExtra("CounterPrompt1", ",\u8bf7\u8bbe\u7f6e\u97f3\u8c03\uff0c\u5f53\u524d\u97f3\u8c03\u4e3a");

        mActivity.startActivityForResult(intent, PITCH_REQUEST_CODE);
    }

    /**
     * 克隆资源并追加到轨道
     */
    private void cloneAssetWithCount() {
        // Accepts whole numbers from 1 to 99, at most two characters; anything else is rejected
        // with a message before the result callback runs.
        InputDialog.openInput(this, "\u8bf7\u8f93\u5165\u8981\u514b\u9686\u7684\u6b21\u6570", "", 2, new Validator() {
            @Override
            public String isValid(String value) {
                if (Fusion.isEmpty(value)) {
                    return "\u8bf7\u8f93\u5165\u514b\u9686\u6b21\u6570";
                }
                try {
                    int count = Integer.parseInt(value.trim());
                    if (count < 1) {
                        return "\u514b\u9686\u6b21\u6570\u81f3\u5c11\u4e3a1";
                    } else if (count > 99) {
                        return "\u514b\u9686\u6b21\u6570\u6700\u591a\u4e3a99";
                    }
                    return null;
                } catch (NumberFormatException e) {
                    return "\u8bf7\u8f93\u5165\u6709\u6548\u6570\u5b57";
                }
            }

            @Override
            public String getLimitString() {
                return "\u8f93\u51651-99\u7684\u6574\u6570\uff0c\u9ed8\u8ba41";
            }

            @Override
            public int getMaxLength() {
                return 2;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        }, ret -> {
            int count$ = 1;
            try {
                // Still clamps to 1..99 and falls back to 1 on a null or unparsable value, so the
                // loop below always runs at least once.
                count$ = Integer.parseInt(ret == null ? "1" : ret.trim());
                if (count$ < 1) {
                    count$ = 1;
                }
                if (count$ > 99) {
                    count$ = 99;
                }
            } catch (NumberFormatException e) {
                //ignore
            }
            // Each clone is a separate copy of the current asset, so the copies can be edited
            // independently.
            List<HAEAudioAsset> clonedList = new ArrayList<>();
            for (int i = 0; i < count$; i++) {
                clonedList.add(audioAsset.copy());
            }
            // Copies go in right after the current asset: an asset at index 2 cloned 3 times fills
            // indices 3, 4 and 5.
            int insertIndex = audioAsset.getIndex() + 1;
            HAEAudioManager.getInstance().insertAssetToLane(haeAudioLane, insertIndex, clonedList);
            refreshListView();
            Fusion.syncForceTTS("\u5df2\u514b\u9686" + count$ + "\u6b21\u5e76\u8ffd\u52a0\u5230\u8f68\u9053");
        });
    }

    /**
     * 音调 半音
     */
    private int pitchToInt() {
        // Maps pitch to a step by multiplying by 10, truncating and subtracting 10: 1.0 gives 0,
        // 1.5 gives 5, 2.0 gives 10, 1.25 gives 2.
        return (int) (audioAsset.getPitch() * 10) - 10;
    }

    /**
     * 半音值（-10 ~ 10）转换为音调
     */
    private float intToPitch(int value) {
        // Inverse of pitchToInt: -10 gives 0.0, 0 gives 1.0, 10 gives 2.0.
        return (value + 10) / 10f;
    }

    /**
     * 原生音量转换为 db
     */
    public static float volumeToDb(int value) {
        // Treats 100 as 0 dB: 50 gives about -6.02 dB, and 0 gives negative infinity because log10
        // of 0 is negative infinity.
        return (float) (20.0 * Math.log10(value / 100f));
    }

    /**
     * db 转换为原生音量
     */
    public static int dbToVolume(float db) {
        // Inverse of volumeToDb, truncated to int: 0 dB gives 100, 6 dB gives 199.
        return (int) (100 * Math.pow(10, db / 20));
    }

    /**
     * 原生音量转换为 float :0~ 1 ~ 10
     */
    public static float volumeToFloat(int value) {
        // From 0 to 100 the mapping is linear to 0..1; above 100, every 10 slider steps add 1.0,
        // so 150 gives 6.0 and 190 gives 10.0, capped at 10.
        if (value <= 100) {
            return value / 100f;
        } else {
            float v = (value - 100) / 100f * 10 + 1.0f;
            return (v >= 10.0f) ? 10.0f : v;
        }
    }

    /**
     * float 转换为 原生音量 :0 ~ 100 ~ 190
     */
    public static int volumeToInt(float volume) {
        // Inverse of volumeToFloat: 0.5 gives 50, 6.0 gives 150, and anything at or above 10.0
        // gives 190; values at or below 1.0 are truncated.
        if (volume <= 1.0f) {
            return (int) (volume * 100);
        } else if (volume >= 10.0f) {
            return 190;
        } else {
            // 1~10 映射到 100~190
            float mapped = 100 + (volume - 1) / 10 * 100;
            return (mapped >= 190) ? 190 : (int) mapped;
        }
    }

    /**
     * 更新基本信息条目
     */
    private void updateBasicInfo() {
        // The duration, volume, speed and pitch in the text come from the asset as it is now, so
        // this runs after each setter.
        String des1 = MessageFormat.format(description1, TimeUtil.formatTimeTaskForMs(audioAsset.getDuration()), audioAsset.getVolume(), audioAsset.getSpeed(), audioAsset.getPitch());
        // Position 1 is the info item added second in fillListView.
        updateItemByPosition(1, audioAsset.getAudioName(), des1, null);
    }

    @Override
    public String getPromptText() {
        return "\u8d44\u6e90\u64cd\u4f5c\u754c\u9762";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed selector leaves the asset unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case VOLUME_REQUEST_CODE:
                // If the result extra is missing, the current value is used as the default, so the
                // asset keeps its volume.
                int resultVolume = data.getIntExtra("SelectResult1", volumeToInt(audioAsset.getVolume()));
                float floatVolume = volumeToFloat(resultVolume);
                audioAsset.setVolume(floatVolume);
                updateItem(R.string.audio_volume, String.valueOf(resultVolume));
                updateBasicInfo();
                Fusion.syncForceTTS("\u97f3\u91cf" + resultVolume + "\u8bbe\u7f6e\u6210\u529f");
                break;
            case SPEED_REQUEST_CODE:
                int speedResult = data.getIntExtra("SelectResult1", (int) (audioAsset.getSpeed() * 10));
                float newSpeed = speedResult / 10f;
                // Speed and pitch are set together, so the current pitch is passed to keep it
                // unchanged.
                audioAsset.setSpeed(newSpeed, audioAsset.getPitch());
                String speedDes = String.format("%.1f", newSpeed);
                updateItem(R.string.audio_speed, speedDes);
                updateBasicInfo();
                Fusion.syncForceTTS("\u97f3\u901f" + speedDes + "\u8bbe\u7f6e\u6210\u529f");
                break;
            case PITCH_REQUEST_CODE:
                int pitchResult = data.getIntExtra("SelectResult1", pitchToInt());
                // Example: slider result 3 becomes pitch 1.3, while the current speed is passed
                // back unchanged.
                float newPitch = intToPitch(pitchResult);
                audioAsset.setSpeed(audioAsset.getSpeed(), newPitch);
                updateItem(R.string.audio_tone, String.valueOf(pitchResult));
                updateBasicInfo();
                Fusion.syncForceTTS("\u97f3\u8c03" + pitchResult + "\u8bbe\u7f6e\u6210\u529f");
                break;
            default:
                break;
        }
    }

    /**
     * 获取所有非当前轨道
     */
    private void moveAssetToTrack() {
        // Builds the target list: plain lanes other than the current one, plus mix lanes that do
        // not contain the current lane.
        List<? extends BaseListItem> listItems = HAEAudioManager.getInstance().transformAllLanes();
        List<HAEAudioItem> allLanes = new ArrayList<>();
        List<MixAudioLaneItem> allMixLanes = new ArrayList<>();
        // Captured before the loop because the local variable declared inside it hides the field
        // of the same name.
        int laneIndex = haeAudioLane.getIndex();
        for (BaseListItem listItem : listItems) {
            if (listItem instanceof HAEAudioItem) {
                HAEAudioItem haeAudioItem = (HAEAudioItem) listItem;
                // Inside this branch the name refers to the listed item's lane, not to the field;
                // lanes without an SDK lane are skipped.
                com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane haeAudioLane = haeAudioItem.getHaeAudioLane();
                if (haeAudioLane != null && haeAudioLane.getIndex() != laneIndex) {
                    allLanes.add(haeAudioItem);
                }
            } else if (listItem instanceof MixAudioLaneItem) {
                MixAudioLaneItem mixAudioLaneItem = ((MixAudioLaneItem) listItem);
                // 检查当前轨道是否在混合轨道中
                List<com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane> haeAudioLanes = mixAudioLaneItem.findAllLanes();
                boolean containsCurrentLane = false;
                // A mix lane with no inner lanes counts as not containing the current lane, so it
                // stays selectable.
                if (!Fusion.isEmpty(haeAudioLanes)) {
                    for (com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane lane : haeAudioLanes) {
                        if (lane.getIndex() == laneIndex) {
                            containsCurrentLane = true;
                            break;
                        }
                    }
                }
                // 如果混合轨道中不包含当前轨道，则添加到可选列表
                if (!containsCurrentLane) {
                    allMixLanes.add(mixAudioLaneItem);
                }
            }
        }
        // 检查是否有可移动的目标轨道
        if (allLanes.isEmpty() && allMixLanes.isEmpty()) {
            Fusion.syncForceTTS("\u6ca1\u6709\u5176\u4ed6\u53ef\u7528\u8f68\u9053");
            return;
        }

        // The callback performs the move, then closes the selection screen and returns here.
        mActivity.enter(new TrackSelectFragment(mActivity, allLanes, allMixLanes, (o) -> {
            moveAssetToSelectedTrack(o);
            mActivity.back(); // 从TrackSelectFragment返回
        }));
    }

    /**
     * 将资源移动到选中的目标轨道
     *
     * @param selectedItem 选中的轨道项（可以是普通轨道或混合轨道）
     */
    private void moveAssetToSelectedTrack(Object selectedItem) {
        if (selectedItem == null) {
            return;
        }
        boolean moveSuccess = false;
        // The copy keeps the original's timeline start; the mix paste below also places it at this
        // time.
        long startTime = audioAsset.getStartTime();
        // 1. 创建资源副本
        HAEAudioAsset assetCopy = audioAsset.copy();
        assetCopy.setStartTime(startTime);
        // Example: start 4000 with duration 2500 gives the copy a range of 4000..6500.
        assetCopy.setEndTime(assetCopy.getDuration() + startTime);
        Log.d("moveAssets", "assetCopy\uff1a" + JSON.toJSONString(assetCopy));

        if (selectedItem instanceof HAEAudioItem) {
            // 移动到普通轨道
            HAEAudioItem targetTrackItem = (HAEAudioItem) selectedItem;
            com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane targetLane = targetTrackItem.getHaeAudioLane();
            // 使用普通追加模式在末尾追加
            if (HAEAudioManager.getInstance().pasteClipboardAssetsByAppendModel(
                    targetLane,
                    Collections.singletonList((assetCopy))
            )) {
                Fusion.syncForceTTS("\u8d44\u6e90\u5df2\u79fb\u52a8\u5230" + targetTrackItem.getItem());
                moveSuccess = true;
            }
        } else if (selectedItem instanceof MixAudioLaneItem) {
            // 移动到混合轨道
            MixAudioLaneItem targetMixLaneItem = (MixAudioLaneItem) selectedItem;
            long mixTrackId = targetMixLaneItem.getId();
            // 获取目标混合轨道的内部轨道
            com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane targetInnerLane = HAEAudioManager.getInstance().appendMixAssets(mixTrackId);
            if (targetInnerLane != null) {
                // The inner lane takes on the source lane's mute state.
                targetInnerLane.setMute(haeAudioLane.getMute());
                if (HAEAudioManager.getInstance().pasteClipboardAssetsByMixModel(
                        targetInnerLane,
                        Collections.singletonList((assetCopy)),
                        startTime
                )) {
                    Fusion.syncForceTTS("\u8d44\u6e90\u5df2\u79fb\u52a8\u5230" + targetMixLaneItem.getItem());
                    moveSuccess = true;
                }
            }
        }

        // The original is deleted only after a successful paste, so a failed move never loses the
        // asset.
        if (moveSuccess) {
            HAEAudioManager.getInstance().deleteAsset(haeAudioLane, audioAsset.getIndex());
            // This screen is closed because its asset no longer exists in the lane.
            back();
        } else {
            Fusion.syncForceTTS("\u79fb\u52a8\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    /**
     * 专门用于显示轨道列表的Fragment
     */
    private static class TrackSelectFragment extends BaseFragment {

        private final List<HAEAudioItem> allNormalLanes;
        private final List<MixAudioLaneItem> allMixLanes;
        private final CommonListFragment.RefreshRequestHandler callback;
        /**
         * Maps the synthetic command ids given to list rows back to the lane item each row stands
         * for.
         */
        private final Map<Integer, Object> cmdIdToTrackMap = new HashMap<>();

        public TrackSelectFragment(CommonListActivity activity,
                                   List<HAEAudioItem> normalLanes,
                                   List<MixAudioLaneItem> mixLanes,
                                   CommonListFragment.RefreshRequestHandler callback) {
            // No refresh handler is passed to the base class; the selection is reported through
            // the callback field instead.
            super(activity, null);
            this.allNormalLanes = normalLanes;
            this.allMixLanes = mixLanes;
            this.callback = callback;
        }

        @Override
        public void fillListView(List<ListItem> listItems) {
            // Cleared on each rebuild so that ids from an earlier fill cannot point at stale
            // items.
            cmdIdToTrackMap.clear();
            int index = 0;
            // 普通轨道
            for (HAEAudioItem lane : allNormalLanes) {
                String trackName = lane.getItem();
                // One counter runs across both loops, so ids are unique: 2 plain lanes and 1 mix
                // lane get 1000 and 1001, then 1002.
                int cmdId = 1000 + index;
                cmdIdToTrackMap.put(cmdId, lane);
                listItems.add(new CmdListItem(cmdId, trackName, "\u666e\u901a\u8f68\u9053"));
                index++;
            }
            // 混合轨道
            for (MixAudioLaneItem mixLane : allMixLanes) {
                String trackName = mixLane.getItem();
                int cmdId = 1000 + index;
                cmdIdToTrackMap.put(cmdId, mixLane);
                listItems.add(new CmdListItem(cmdId, trackName, "\u6df7\u5408\u8f68\u9053"));
                index++;
            }
        }

        @Override
        public void onCmdItemClicked(CmdListItem item) {
            // 通过cmdId关联到之前保存的轨道
            int cmdId = item.cmdStrId;
            // Ids not in the map, such as other list rows, give null and are ignored.
            if (cmdId != R.string.remark) { // 忽略备注项
                Object selectedTrack = cmdIdToTrackMap.get(cmdId);
                if (selectedTrack != null && callback != null) {
                    // Hands back either an HAEAudioItem or a MixAudioLaneItem; the receiver tells
                    // them apart with instanceof.
                    callback.onRefreshRequest(selectedTrack);
                }
            }
        }

        @Override
        public String getPromptText() {
            return "\u9009\u62e9\u76ee\u6807\u8f68\u9053";
        }
    }
}
