/*
 * Shows the "more operations" list for playback: a play/pause switch, a jump-to-time entry, a link
 * to the position screen, the single-finger trim step, the two-finger normal step, and the
 * edit-cursor lock. The three settings are read from AppConfig in the constructor and written back
 * whenever they change. `type` picks the player: 1 uses HAELaneManager, any other value uses
 * HAEAudioManager. Play-state events from the bus keep the switch row's text current. Toggling the
 * lock and jumping to a time both post a PlayTagOpenEvent.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.LanePlayStateEvent;
import com.elvator.dmaudioeditor.rx.events.PlayTagOpenEvent;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 播放更多操作界面
 */
public class PlayUiEditFragment extends BaseFragment {
    public final static String TRIM_ADJUST_TIME_KEY = "trim_adjust_time"; //微调进度
    public final static String NORMAL_ADJUST_TIME_KEY = "normal_adjust_time"; //普通调整进度
    public final static String PLAY_TIME_POS_LOCK = "play_time_pos_lock"; //编辑光标是否锁定（不跟随播放位置）

    /**
     * Text shown on the switch row; it starts from the caller and is replaced by each non-null
     * play state received from the bus.
     */
    private String state;
    private final String name;
    /**
     * The code treats duration as whole seconds: it is compared directly with the parsed seek
     * seconds.
     */
    private final int duration;
    /**
     * The code divides the range bounds by 1000 before comparing them with seconds, so they are in
     * milliseconds; -1 on either bound means no range is set.
     */
    private final long duration_start;
    private final long duration_end;
    /**
     * Equal to 1 routes play and seek calls to HAELaneManager; any other value routes them to
     * HAEAudioManager.
     */
    private final int type;
    private int trim_adjust_time;
    private int normal_adjust_time;
    private boolean openTag;

    public PlayUiEditFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler refreshRequestHandler, String state, String name,
                              int duration, int type, long duration_start, long duration_end) {
        super(activity, refreshRequestHandler);
        this.state = state;
        this.name = name;
        this.duration = duration;
        this.duration_start = duration_start;
        this.duration_end = duration_end;
        // With nothing stored, the trim step starts at 20 ms, the normal step at 1 s, and the lock
        // is off.
        this.trim_adjust_time = AppConfig.getInstance().getValue(PreferencesKeys.intKey(TRIM_ADJUST_TIME_KEY), 20);
        this.normal_adjust_time = AppConfig.getInstance().getValue(PreferencesKeys.intKey(NORMAL_ADJUST_TIME_KEY), 1);
        this.openTag = AppConfig.getInstance().getValue(PreferencesKeys.booleanKey(PLAY_TIME_POS_LOCK), false);
        this.type = type;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Both lane and project state events are observed, so the switch row follows whichever
        // player is active.
        addObservable(LanePlayStateEvent.class);
        addObservable(ProjectPlayStateEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        super.rxBusEvent(object);
        if (object instanceof LanePlayStateEvent) {
            PlayState laneState = ((LanePlayStateEvent) object).getState();
            // A null state is ignored, and the row keeps its last text.
            if (laneState != null) {
                state = laneState.getDescription();
                updateItem(R.string.play_ui_switch, laneState.getDescription());
            }
        } else if (object instanceof ProjectPlayStateEvent) {
            PlayState projectState = ((ProjectPlayStateEvent) object).getState();
            if (projectState != null) {
                state = projectState.getDescription();
                updateItem(R.string.play_ui_switch, projectState.getDescription());
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // The switch row uses the current play state as its title and the name as its extra text.
        list.add(new CmdListItem(R.string.play_ui_switch, state, name));
        list.add(new CmdListItem(R.string.play_ui_time_intent, mActivity.getString(R.string.play_ui_time_intent)));
        list.add(new CmdListItem(R.string.play_ui_position_intent, mActivity.getString(R.string.play_ui_position_intent)));
        list.add(new CmdListItem(R.string.play_ui_trim_adjust_time, mActivity.getString(R.string.play_ui_trim_adjust_time), trim_adjust_time + "毫秒"));
        list.add(new CmdListItem(R.string.play_ui_normal_adjust_time, mActivity.getString(R.string.play_ui_normal_adjust_time), normal_adjust_time + "秒"));
        list.add(new CmdListItem(R.string.play_ui_open_tag, mActivity.getString(R.string.play_ui_open_tag), openTag ? "已开启" : "已关闭", "锁定后，编辑光标将不跟随播放位置，仅手动更改播放位置，如快进快退、时间跳转后，编辑光标才会跟随。"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.play_ui_time_intent:
                setUiTimeIntent();
                break;
            case R.string.play_ui_switch:
                if (type == 1) {
                    HAELaneManager.getInstance().switchPlay();
                } else {
                    HAEAudioManager.getInstance().switchPlay();
                }
                break;
            case R.string.play_ui_position_intent:
                mActivity.enter(new PlayUiPositionIntentEditFragment(mActivity, null, duration, type, duration_start, duration_end));
                break;
            case R.string.play_ui_trim_adjust_time:
                setTrimAdjustTime();
                break;
            case R.string.play_ui_normal_adjust_time:
                setNormalAdjustTime();
                break;
            case R.string.play_ui_open_tag:
                // Steps run in this order: flip the flag, set the row text before refreshModel
                // redraws the list, persist the value, then broadcast the new lock state.
                openTag = !openTag;
                item.cmdDes = openTag ? "已开启" : "已关闭";
                ToolUtil.syncPrompt(openTag ? "已开启" : "已关闭");
                refreshModel();
                AppConfig.getInstance().setValue(PreferencesKeys.booleanKey(PLAY_TIME_POS_LOCK), openTag);
                RxBus.getInstance().post(PlayTagOpenEvent.class, new PlayTagOpenEvent(openTag));
                break;
            default:
                break;
        }
    }

    /**
     * 设置普通调整进度
     */
    private void setNormalAdjustTime() {
        // Accepts a whole number of seconds from 1 to 10; the dialog starts with the current
        // value.
        InputDialog.openInput(this, "请输入每次双指调整进度，单位：秒", String.valueOf(normal_adjust_time), 2, new Validator() {
            @Override
            public String getLimitString() {
                return "输入内容不可为空，最小1秒，最大10秒";
            }

            @Override
            public int getMaxLength() {
                return 2;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public String isValid(String s) {
                if (Fusion.isEmpty(s)) return "输入内容不可为空!";
                // Parsing happens only after the empty check has passed.
                int time = Integer.parseInt(s);
                if (time < 1 || time > 10) {
                    return "最小1秒，最大10秒";
                }
                return null;
            }
        }, (s) -> {
            // Stores the value in memory and in AppConfig, then updates only its own row.
            normal_adjust_time = Integer.parseInt(s);
            AppConfig.getInstance().setValue(PreferencesKeys.intKey(NORMAL_ADJUST_TIME_KEY), normal_adjust_time);
            updateItem(R.string.play_ui_normal_adjust_time, normal_adjust_time + "秒");
            ToolUtil.syncForcePrompt("设置成功");
        });
    }

    /**
     * 微调进度设置
     */
    private void setTrimAdjustTime() {
        // Accepts milliseconds from 10 to 1000; the maximum length of 4 is what allows the value
        // 1000.
        InputDialog.openInput(this, "请输入每次单指微调进度，单位：毫秒", String.valueOf(trim_adjust_time), 2, new Validator() {
            @Override
            public String getLimitString() {
                return "输入内容不可为空，最小10毫秒，最大1000毫秒";
            }

            @Override
            public int getMaxLength() {
                return 4;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public String isValid(String s) {
                if (Fusion.isEmpty(s)) return "输入内容不可为空!";
                int time = Integer.parseInt(s);
                if (time < 10 || time > 1000) {
                    return "最小10毫秒，最大1000毫秒";
                }
                return null;
            }
        }, (s) -> {
            trim_adjust_time = Integer.parseInt(s);
            AppConfig.getInstance().setValue(PreferencesKeys.intKey(TRIM_ADJUST_TIME_KEY), trim_adjust_time);
            updateItem(R.string.play_ui_trim_adjust_time, trim_adjust_time + "毫秒");
            ToolUtil.syncForcePrompt("设置成功");
        });
    }

    @Override
    public String getPromptText() {
        return "更多操作界面";
    }

    /**
     * 设置播放页面时间意图
     */
    private void setUiTimeIntent() {
        // Without a range, the prompt shows the total duration. With a range, it shows the start,
        // the end and the span, each millisecond bound converted to seconds.
        String message = "请输入要跳转的时间，时两位，分两位，秒两位。总时长为" + TimeUtil.formatTimeTask(duration);
        if (duration_start != -1 && duration_end != -1) {
            message = "请输入要跳转的时间，时两位，分两位，秒两位。当前开始于" + TimeUtil.formatTimeTask(duration_start / 1000) + "到" + TimeUtil.formatTimeTask(duration_end / 1000) + "总时长为" + TimeUtil.formatTimeTask((duration_end - duration_start) / 1000);
        }
        InputDialog.openInput(this, message, null, 2, new Validator() {
            @Override
            public String getLimitString() {
                return "输入内容不可为空";
            }

            @Override
            public int getMaxLength() {
                return 6;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public String isValid(String s) {
                if (Fusion.isEmpty(s)) return "输入内容不可为空!";
                // Only the length is checked here: the input must be exactly six characters,
                // HHMMSS.
                if (s.length() != 6) {
                    return "跳转时间必须满足时两位，分两位，秒两位";
                }
                return null;
            }
        }, (s) -> {
            // Splits HHMMSS into seconds; for example "013005" gives 1*3600 + 30*60 + 5 = 5405.
            int seekSecond = Integer.parseInt(s.substring(0, 2)) * 60 * 60 + Integer.parseInt(s.substring(2, 4)) * 60 + Integer.parseInt(s.substring(4, 6));
            // With a range set, the seek must fall within start/1000 to end/1000 seconds. Without
            // a range, it must be at most the duration; in that case no lower bound is checked.
            if (duration_start != -1 && duration_end != -1) {
                if (seekSecond > duration_end / 1000) {
                    ToolUtil.syncForcePrompt("跳转时间不能大于结束时间");
                    return;
                }
                if (seekSecond < duration_start / 1000) {
                    ToolUtil.syncForcePrompt("跳转时间不能小于开始时间");
                    return;
                }
            } else {
                if (seekSecond > duration) {
                    ToolUtil.syncForcePrompt("跳转时间不能大于总时长");
                    return;
                }
            }
            if (type == 1) {
                // The managers take milliseconds, so 5405 s becomes 5405000.
                HAELaneManager.getInstance().seekToAndPlay(seekSecond * 1000L);
            } else {
                HAEAudioManager.getInstance().seekToAndPlay(seekSecond * 1000L);
            }
            ToolUtil.syncForcePrompt("跳转成功");
            // Broadcasts the new position in milliseconds, using the same event class as the lock
            // toggle.
            RxBus.getInstance().post(PlayTagOpenEvent.class, new PlayTagOpenEvent(seekSecond * 1000L));
        });
    }
}
