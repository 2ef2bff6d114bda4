/*
 * Shows and edits three playback settings stored through `AppConfig` preferences. The first is an
 * edit mode of 0, 1 or 2, chosen from three rows. The second is a single-finger fine-adjust step
 * in milliseconds, and the third is a two-finger adjust step in seconds. The constructor loads all
 * three with defaults of 0, 20 ms and 1 s. Picking a mode saves it and closes the screen. Each
 * step value is typed into a numeric dialog, range-checked, saved, shown in its row and confirmed
 * with a spoken prompt.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import android.text.InputType;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class PlayEditModelChangeFragment extends BaseFragment {
    /**
     * Preference key names. Changing them would leave earlier saved values unread, so the defaults
     * would apply again.
     */
    public final static String PLAY_Edit_MODEL = "PLAY_Edit_MODEL";
    public final static String TRIM_ADJUST_TIME_KEY = "trim_adjust_time";
    public final static String NORMAL_ADJUST_TIME_KEY = "normal_adjust_time";
    /**
     * 0, 1 and 2 match the three mode rows in `fillListView` in order.
     */
    private int playEditModel = 0;
    private int trim_adjust_time;
    private int normal_adjust_time;

    public PlayEditModelChangeFragment(CommonListActivity activity) {
        super(activity);
        playEditModel = AppConfig.getInstance().getValue(PreferencesKeys.intKey(PLAY_Edit_MODEL), 0);
        trim_adjust_time = AppConfig.getInstance().getValue(PreferencesKeys.intKey(TRIM_ADJUST_TIME_KEY), 20);
        normal_adjust_time = AppConfig.getInstance().getValue(PreferencesKeys.intKey(NORMAL_ADJUST_TIME_KEY), 1);
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Only the row matching the stored mode gets the selected label; the others have no
        // description.
        listItems.add(new CmdListItem(R.string.play_edit_model_change_speed,
                mActivity.getString(R.string.play_edit_model_change_speed),
                playEditModel == 0 ? "已选中" : null));
        listItems.add(new CmdListItem(R.string.play_edit_model_change_speed_sm,
                mActivity.getString(R.string.play_edit_model_change_speed_sm),
                playEditModel == 1 ? "已选中" : null));
        listItems.add(new CmdListItem(R.string.play_edit_model_change_speed_move,
                mActivity.getString(R.string.play_edit_model_change_speed_move),
                playEditModel == 2 ? "已选中" : null));
        listItems.add(new CmdListItem(R.string.play_ui_trim_adjust_time, mActivity.getString(R.string.play_ui_trim_adjust_time), trim_adjust_time + "毫秒"));
        listItems.add(new CmdListItem(R.string.play_ui_normal_adjust_time, mActivity.getString(R.string.play_ui_normal_adjust_time), normal_adjust_time + "秒"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.play_edit_model_change_speed:
                // The value is saved before back() so the choice persists once the screen closes.
                playEditModel = 0;
                AppConfig.getInstance().setValue(PreferencesKeys.intKey(PLAY_Edit_MODEL), playEditModel);
                back();
                break;
            case R.string.play_edit_model_change_speed_sm:
                playEditModel = 1;
                AppConfig.getInstance().setValue(PreferencesKeys.intKey(PLAY_Edit_MODEL), playEditModel);
                back();
                break;
            case R.string.play_edit_model_change_speed_move:
                playEditModel = 2;
                AppConfig.getInstance().setValue(PreferencesKeys.intKey(PLAY_Edit_MODEL), playEditModel);
                back();
                break;
            case R.string.play_ui_trim_adjust_time:
                setTrimAdjustTime();
                break;
            case R.string.play_ui_normal_adjust_time:
                setNormalAdjustTime();
                break;
        }
    }

    private void setTrimAdjustTime() {
        // The current value fills the dialog. The number-only input type limits what can be typed.
        InputDialog.openInput(this, "请输入每次单指微调进度，单位：毫秒", String.valueOf(trim_adjust_time), InputType.TYPE_CLASS_NUMBER, new Validator() {
            @Override
            public String isValid(String s) {
                if (Fusion.isEmpty(s)) {
                    return "输入内容不可为空!";
                }
                // After the empty check, the text is parsed and kept between 10 and 1000 ms. For
                // example, 5 is rejected and 1000 is accepted.
                int num = Integer.parseInt(s);

                if (num < 10 || num > 1000) {
                    return "最小10毫秒，最大1000毫秒";
                }
                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不可为空，最小10毫秒，最大1000毫秒";
            }

            @Override
            public int getMaxLength() {
                // Four characters are enough for the largest allowed value, 1000.
                return 4;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        }, text -> {
            // The same text is parsed again for storage. The field, the preference and the row
            // label are updated together so they stay in step.
            this.trim_adjust_time = Integer.parseInt(text);
            AppConfig.getInstance().setValue(PreferencesKeys.intKey(TRIM_ADJUST_TIME_KEY), this.trim_adjust_time);
            updateItem(R.string.play_ui_trim_adjust_time, this.trim_adjust_time + "毫秒");
            ToolUtil.syncForcePrompt("设置成功");
        });
    }

    private void setNormalAdjustTime() {
        InputDialog.openInput(this, "请输入每次双指调整进度，单位：秒", String.valueOf(normal_adjust_time), InputType.TYPE_CLASS_NUMBER, new Validator() {
            @Override
            public String isValid(String s) {
                if (Fusion.isEmpty(s)) {
                    return "输入内容不可为空!";
                }
                // Kept between 1 and 10 seconds. For example, 0 and 11 return the range message.
                int num = Integer.parseInt(s);

                if (num < 1 || num > 10) {
                    return "最小1秒，最大10秒";
                }
                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不可为空，最小1秒，最大10秒";
            }

            @Override
            public int getMaxLength() {
                // Two characters cover the largest allowed value, 10.
                return 2;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        }, text -> {
            // Mirrors the fine-adjust path: field, preference and row label in that order, then a
            // spoken prompt.
            this.normal_adjust_time = Integer.parseInt(text);
            AppConfig.getInstance().setValue(PreferencesKeys.intKey(NORMAL_ADJUST_TIME_KEY), this.normal_adjust_time);
            updateItem(R.string.play_ui_normal_adjust_time, this.normal_adjust_time + "秒");
            ToolUtil.syncForcePrompt("设置成功");
        });
    }

    @Override
    public String getPromptText() {
        return "进度模式调整界面";
    }
}
