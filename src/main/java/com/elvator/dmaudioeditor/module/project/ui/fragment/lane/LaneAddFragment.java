/*
 * Builds a small form for a new lane: a name, a type that toggles between normal and mix, and a
 * confirm row. The name is edited through an input dialog that accepts 1 to 10 characters. On
 * confirm, addLine creates the lane through the shared HAEAudioManager and raises its last index
 * by one. For a mix lane the index is raised before the lane is appended. For a normal lane it is
 * raised only after appendEmptyLane returns a lane.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.enums.LaneBaseType;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 轨道添加类
 * 1、仅轨道名称
 * 2、轨道类型选择
 */
public class LaneAddFragment extends AEFragment {

    /**
     * The default name lets the user confirm without ever opening the name dialog.
     */
    private String name = "轨道";

    private LaneBaseType type = LaneBaseType.normal;

    public LaneAddFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.lane_name, mActivity.getString(R.string.lane_name), Fusion.isEmpty(name) ? "未填写，点击填写" : name));
        list.add(new CmdListItem(R.string.lane_type, mActivity.getString(R.string.lane_type), type.getDescription()));
        list.add(new CmdListItem(R.string.confirm, "确定添加"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.lane_name:
                updateLineName();
                break;
            case R.string.lane_type:
                // Flips between normal and mix only. Any other LaneBaseType value would turn into
                // normal here.
                type = type == LaneBaseType.normal ? LaneBaseType.mix : LaneBaseType.normal;
                // Sets the row's description directly, then refreshModel redraws the list, so no
                // full rebuild is needed.
                item.cmdDes = type.getDescription();
                refreshModel();
                Fusion.syncForceTTS("已切换为" + type.getDescription());
                break;
            case R.string.confirm:
                addLine();
                break;
        }
    }

    private void addLine() {
        if (Fusion.isEmpty(name)) {
            Fusion.syncForceTTS("混合轨道名称不可为空！");
            return;
        }
        // The mix branch raises the last index before calling appendMixLane and does not look at
        // that call's result.
        if (type == LaneBaseType.mix) {
            HAEAudioManager.getInstance().setLastIndex(HAEAudioManager.getInstance().getLastIndex() + 1);
            HAEAudioManager.getInstance().appendMixLane(name);
            Fusion.syncForceTTS("混合轨道添加成功");
            back();
            return;
        }
        // A null return means no lane was added. In that case the last index stays where it was
        // and the screen stays open.
        if (HAEAudioManager.getInstance().appendEmptyLane(name, true) == null) {
            Fusion.syncForceTTS("轨道添加失败！");
            return;
        }
        HAEAudioManager.getInstance().setLastIndex(HAEAudioManager.getInstance().getLastIndex() + 1);
        Fusion.syncForceTTS("轨道添加成功");
        back();
    }

    private void updateLineName() {
        // The validator rejects empty input and input longer than 10 characters. getMaxLength
        // gives the same limit of 10 to the dialog.
        InputDialog.openInput(this, "请输入轨道名称", name, 1, new Validator() {
            @Override
            public String isValid(String input) {
                if (Fusion.isEmpty(input)) {
                    return "输入内容不可为空!";
                } else if (input.length() > 10) {
                    return "最多可输入10个字符";
                } else {
                    return null;
                }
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
        }, n -> {
            this.name = n;
            updateItem(R.string.lane_name, n);
            Fusion.syncForceTTS("轨道名称修改成功");
        });
    }

    /**
     * Opens a list of all LaneBaseType values, using each value's ordinal as the row's command id.
     * A click sends that ordinal to the handler, which turns it back into a type and returns.
     */
    private void updateLineType() {
        mActivity.enter(new CommonListFragment(mActivity, o -> {
            if (o instanceof Integer) {
                // Mapping the ordinal back through values() relies on the row ids being ordinals,
                // as fillListView below sets them.
                type = LaneBaseType.values()[(Integer) o];
                mActivity.back();
            }
        }) {
            @Override
            public void fillListView(List<ListItem> list) {
                list.addAll(Arrays.stream(LaneBaseType.values()).map(n -> new CmdListItem(n.ordinal(), n.getDescription())).collect(Collectors.toList()));
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                handler.onRefreshRequest(item.cmdStrId);
            }

            @Override
            public String getPromptText() {
                return "轨道类型选择界面";
            }
        });
    }

    @Override
    public String getPromptText() {
        return "轨道添加界面";
    }
}
