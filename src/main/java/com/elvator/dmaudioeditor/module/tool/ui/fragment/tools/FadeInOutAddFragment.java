/*
 * Adds, edits or deletes one fade-in or fade-out entry for an audio file and returns it through
 * the RefreshRequestHandler. A null info in the constructor means add mode; otherwise the caller's
 * object is edited in place. The start time arrives as a PosSelectEvent on the rx bus after the
 * play screen is opened. The duration comes from a numeric dialog limited to the audio's length.
 * The audio asset is loaded in the constructor through HAELaneManager and released on back press.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.FadeInAndOutInfo;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.io.File;
import java.util.List;

public class FadeInOutAddFragment extends BaseFragment {

    /**
     * In update mode this is the caller's own object, so type, start and duration changes reach it
     * even before the confirm item is pressed.
     */
    private final FadeInAndOutInfo info;
    private final boolean update;
    /**
     * Set by testPlay and nulled by release; addFadeDuration reads its duration, so it must be
     * loaded when that dialog opens.
     */
    protected HAEAudioAsset audioAsset;
    private final String filePath;

    public FadeInOutAddFragment(CommonListActivity activity,
                                CommonListFragment.RefreshRequestHandler handler,
                                FadeInAndOutInfo fadeInOutInfo, String filePath) {
        super(activity, handler);
        this.filePath = filePath;
        // 无传入信息时为新增，否则为修改
        if (fadeInOutInfo == null) {
            update = false;
            info = new FadeInAndOutInfo();
        } else {
            update = true;
            info = fadeInOutInfo;
        }
        // Clears any earlier delete flag so a reused object is not sent back marked for deletion.
        info.setDelete(false);
        // Loads the asset during construction so maxDuration can be computed when the duration
        // item is clicked.
        testPlay();
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // 注册rxbus
        addObservable(PosSelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof PosSelectEvent) {
            // 选择时间之后，将时间填入到音效中
            PosSelectEvent event = (PosSelectEvent) object;
            // The event position is divided by 1000 and truncated, so 65,800 becomes a start of
            // 65.
            info.setStart((int) (event.getPosition() / 1000));
            updateItem(R.string.add_fade_in_out_time,
                    TimeUtil.formatTimeTask(info.getStart()), true);
        }
    }

    @Override
    public void fillListView(final List<ListItem> list) {
        // 音效种类
        list.add(new CmdListItem(R.string.fade_in_out_type,
                mActivity.getString(R.string.fade_in_out_type), info.getType() == 0 ? "淡入" : "淡出"));
        // 音效时间
        list.add(new CmdListItem(R.string.add_fade_in_out_time,
                mActivity.getString(R.string.add_fade_in_out_time),
                info.getStart() == -1 ? "未设置" : TimeUtil.formatTimeTask(info.getStart())));
        // 音效时长
        list.add(new CmdListItem(R.string.add_fade_in_out_duration,
                mActivity.getString(R.string.add_fade_in_out_duration), info.getDuration() + "秒"));
        // 设置按钮
        list.add(new CmdListItem(R.string.add_fade_in_out,
                update ? "修改" : mActivity.getString(R.string.add_fade_in_out)));
        // 删除
        if (update) {
            list.add(new CmdListItem(R.string.audio_delete, mActivity.getString(R.string.audio_delete)));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.fade_in_out_type:
                // 更改淡入淡出类型
                int type = info.getType();
                // Type is a two-state toggle: 0 is fade in, 1 is fade out.
                type = type == 0 ? 1 : 0;
                info.setType(type);
                item.cmdDes = type == 0 ? "淡入" : "淡出";
                refreshModel();
                ToolUtil.syncForcePrompt("已设置为" + item.cmdDes);
                break;
            case R.string.add_fade_in_out_time:
                // 打开播放界面选择开始时间
                HAESinglePlayUiActivity.intentActivity(getBaseActivity(), true, false);
                break;
            case R.string.add_fade_in_out_duration:
                // 只输入数字即可
                addFadeDuration(info.getType(), item);
                break;
            case R.string.add_fade_in_out:
                // A start of -1 means not yet set, and a duration of 0 or less means unset, so
                // neither incomplete case reaches the handler.
                if (info.getStart() == -1) {
                    Fusion.syncForceTTS("请先设置淡入或淡出开始时间");
                    return;
                }
                if (info.getDuration() <= 0) {
                    Fusion.syncForceTTS("请先设置淡入或淡出持续时间");
                    return;
                }
                // 添加淡入淡出
                handler.onRefreshRequest(info);
                back();
                break;
            case R.string.audio_delete:
                // Delete uses the same handler call as add, so the receiver must check the delete
                // flag to tell them apart.
                info.setDelete(true);
                handler.onRefreshRequest(info);
                back();
                break;
            default:
                super.onCmdItemClicked(item);
        }
    }

    private void addFadeDuration(int type, CmdListItem item) {
        // Asset duration divided by 1000 and truncated gives the upper limit, e.g. 185,400 gives
        // 185.
        final int maxDuration = (int) (audioAsset.getDuration() / 1000);
        InputDialog.openInput(this,
                "请输入" + (type == 0 ? "淡入" : "淡出") + "持续时间，单位：秒",
                info.getDuration() == 0 ? "" : String.valueOf(info.getDuration()),
                2, new Validator() {
                    @Override
                    public String isValid(String inputString) {
                        // Returns null to accept the input, or a message to reject it; with
                        // maxDuration 185, only 1 to 185 passes.
                        if (Fusion.isEmpty(inputString)) {
                            return "输入内容不可为空!";
                        }
                        int value = Integer.parseInt(inputString);
                        if (value < 1 || value > maxDuration) {
                            return "持续时间必须在1到" + maxDuration + "秒之间";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "输入内容不可为空，持续时间在1到" + maxDuration + "秒之间";
                    }

                    @Override
                    public int getMaxLength() {
                        // Limits typing to the digit count of the maximum, e.g. 3 characters for
                        // 185.
                        return String.valueOf(maxDuration).length();
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, inputString -> {
                    // 设置淡入淡出持续时间
                    int inputDuration = Integer.parseInt(inputString);
                    // Runs only after isValid accepts, so the parse sees digits within range.
                    item.cmdDes = inputString + "秒";
                    info.setDuration(inputDuration);
                    refreshModel();
                });
    }

    protected void testPlay() {
        audioAsset = HAELaneManager.getInstance()
                .initialize(getBaseActivity(), filePath, new File(filePath).getName());
    }

    @Override
    public boolean onBackPressed() {
        // Frees the HAELaneManager resources before leaving the screen by back press.
        release();
        return super.onBackPressed();
    }


    protected void release() {
        HAELaneManager.getInstance().release();
        audioAsset = null;
    }

    @Override
    public String getPromptText() {
        return "淡入淡出添加界面";
    }
}
