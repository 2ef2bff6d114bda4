/*
 * Lists evenly spaced jump positions across a length of audio and, when one is picked, seeks one
 * of two players to it and starts playback. The length is either the passed duration or, when both
 * start and end are given, the span between them in milliseconds reduced to seconds. The
 * constructor derives the smallest allowed step and uses it as the first spacing. fillListView
 * turns the current spacing into rows, and setPositionIntentInterval replaces it through a number
 * dialog and rebuilds the rows.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.PlayTagOpenEvent;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 位置跳转编辑
 */
public class PlayUiPositionIntentEditFragment extends BaseFragment {

    /**
     * Length in seconds that the rows cover; it is replaced by the span when a range is passed.
     */
    private int duration = 0;
    private final int type;
    /**
     * Range ends in milliseconds; -1 on either end means no range, and rows then count from zero.
     */
    private final long duration_start;
    private final long duration_end;
    private int position_intent_interval = 0;
    private int minInterval = 15;

    public PlayUiPositionIntentEditFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler mHandler, int duration, int type, long duration_start, long duration_end) {
        super(activity, mHandler);
        this.duration = duration;
        this.type = type;
        this.duration_start = duration_start;
        this.duration_end = duration_end;
        if (duration_start != -1 && duration_end != -1) {
            // The millisecond difference is cast to int before the division, and the division
            // truncates, so 5000 to 125500 gives 120 seconds.
            this.duration = (int) (duration_end - duration_start) / 1000;
        }
        // These branches read the duration the rows cover. Up to 60 seconds the step is 1,
        // from 300 it is 15, and in between it is a fifteenth, so 120 gives 8.
        if (this.duration <= 60) {
            this.minInterval = 1;
        } else if (this.duration >= 300) {
            this.minInterval = 15;
        } else {
            this.minInterval = this.duration / 15;
        }
        // Caps the step at the duration the rows cover.
        if (minInterval > this.duration) {
            this.minInterval = this.duration;
        }
        // The list starts at the smallest allowed spacing.
        position_intent_interval = minInterval;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.position_intent_interval, mActivity.getString(R.string.position_intent_interval), position_intent_interval + "秒"));
        // Rows start one step in and stop before the end, so neither zero nor the full length
        // appears; a length of 120 with step 8 gives 8, 16, … 112, which is 14 rows.
        for (int i = position_intent_interval; i < duration; i += position_intent_interval) {
            if (duration_start != -1 && duration_end != -1) {
                // With a range, each offset is shifted by the start in whole seconds and stored as
                // a Long, so step 8 from a 5000 ms start gives 13.
                items.add(new BaseListItem(TimeUtil.formatTimeTask(i + duration_start / 1000), Long.valueOf(i + duration_start / 1000)));
            } else {
                items.add(new BaseListItem(TimeUtil.formatTimeTask(i), i));
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId == R.string.position_intent_interval) {
            setPositionIntentInterval();
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // 跳转到这个位置且播放
        BaseListItem ii = (BaseListItem) item;
        // 条目数据可能是 Integer 或 Long
        int time = ((Number) ii.getEntity()).intValue();
        // Only type 1 seeks the lane manager; any other value seeks the audio manager. The entity
        // is in seconds and the long multiplication turns it into milliseconds.
        if (type == 1) {
            HAELaneManager.getInstance().seekToAndPlay(time * 1000L);
        } else {
            HAEAudioManager.getInstance().seekToAndPlay(time * 1000L);
        }
        ToolUtil.syncForcePrompt("跳转成功");
        // Subscribers receive the same millisecond position that was seeked to.
        RxBus.getInstance().post(PlayTagOpenEvent.class, new PlayTagOpenEvent(time * 1000L));
    }

    private void setPositionIntentInterval() {
        InputDialog.openInput(this, "请输入跳转间距", null, InputType.TYPE_CLASS_NUMBER, new Validator() {
            @Override
            public String isValid(String value) {
                if (Fusion.isEmpty(value)) {
                    return "输入内容不可为空!";
                }
                // The dialog uses the numeric input type and getMaxLength caps the digit count, so
                // the text parsed here stays short.
                int t = Integer.parseInt(value);
                // Accepts only values from the smallest step up to the full length, both ends
                // included.
                if (t < minInterval || t > duration) {
                    return "最小" + minInterval + "秒，最大" + duration + "秒";
                }
                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不可为空，最小" + minInterval + "秒，最大" + duration + "秒";
            }

            @Override
            public int getMaxLength() {
                // Limits input to as many digits as the length has, so a length of 120 allows
                // three digits.
                return String.valueOf(duration).length();
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        }, value -> {
            // The new spacing replaces the old one, and the refresh rebuilds the rows from it.
            position_intent_interval = Integer.parseInt(value);
            refreshListView();
            ToolUtil.syncForcePrompt("设置成功");
        });
    }

    @Override
    public String getPromptText() {
        return "位置跳转界面";
    }

}
