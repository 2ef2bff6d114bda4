/*
 * Base activity for auditioning and editing audio: it turns touch gestures on the play area, a
 * grid of buttons, and key presses into seeking, volume, play/pause and edit actions, while
 * subclasses supply the player, lane and asset through the abstract methods. The SeekBar progress,
 * in milliseconds, is the shared position state. Scrolls, key repeats and buttons move it through
 * adjustDuration, which clamps it, pauses playback once and sets isAdjustAudio; the move is
 * committed with seekTo when the gesture ends in onScrollEnd and onScrollEndAction. playEditModel
 * picks the step size and whether moves drag the optional locked tag time along; button handlers
 * switch it only for the duration of one action. Split and trim buttons go through
 * performEditOperation, which splits the asset at the playhead, removes pieces, and then calls
 * refreshPlayResource.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.common2.KeyEventObserver;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.rx.events.PhoneStateEvent;
import com.elvator.dmaudioeditor.rx.events.PlayTagOpenEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.List;

public abstract class BasePlayUiActivity extends BaseActivity implements KeyEventObserver.OnKeyEventPressedListener {
    
    /**
     * Column count declared for the three-per-row button layout; getButtonTextIds lists its twelve
     * labels row by row.
     */
    private static final int BUTTON_GRID_COLUMNS = 3;
    /** 按钮区域手指滑动触发焦点切换的阈值（像素） */
    private static final int BUTTON_SCROLL_THRESHOLD = 60;

    protected TextView helpView;
    /**
     * Origin of the current single-finger scroll on the play view; it is reset after every volume
     * step, so each step is measured from the last one.
     */
    private float myStartY;
    private float myStartX;
    /**
     * True while no scroll or D-pad long-press repeat is in progress. The first scroll event uses
     * it to capture the origin, and onKeyLongPress uses it so that only one repeat chain starts.
     */
    private boolean isMotionEventStart = true;
    /**
     * Pixels of vertical drag per volume step, set in onCreate to a tenth of the screen width.
     * xstep is assigned but the shown code reads only ystep.
     */
    private int xstep, ystep;
    private final KeyEventObserver keyEventObserver = new KeyEventObserver();
    private TextView playButton;

    /**
     * Whether the position lock is on. currentTagTime holds the locked position in milliseconds,
     * or -1 when there is none.
     */
    protected boolean openTag = false;
    protected long currentTagTime = -1;
    /**
     * Set by adjustDuration once a silent move has paused playback. It tells onScrollEnd that a
     * seek still has to be committed, and it stops later moves in the same gesture from pausing
     * again.
     */
    protected boolean isAdjustAudio = false;
    protected SeekBar seekbar;
    protected TextView currentTimeTv, durationTv, playParamsTv;
    /**
     * normal_adjust_time is a step in seconds (multiplied by 1000 before use) and trim_adjust_time
     * a step in milliseconds; subclasses are expected to fill both, and duration, in initData.
     */
    protected int duration, normal_adjust_time, trim_adjust_time;
    protected long duration_start_time = -1;
    protected long duration_end_time = -1;
    protected int playEditModel = ModelSelector.MODEL_NORMAL;
    /**
     * Snapshot of the playing state taken when a scroll or a material-move button starts, so
     * onScrollResumePlay can restart playback after the seek.
     */
    private boolean isPlayingBeforeScroll = false;
    protected long scrollBeforePlayPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buttonGrid must be assigned before initButtonGrid, which sets the adapter on it, and
        // ystep before registerGestureObserver installs the scroll handler that divides by it.
        setContentView(R.layout.activity_playing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mEnterString = "音频试听界面，" + getString(R.string.play_help_str).replace("\n", ",");
        seekbar = findViewById(R.id.volume_seekbar);
        // The bar is only a display driven by code; all position changes come from gestures, keys
        // and buttons.
        seekbar.setEnabled(false);
        seekbar.setClickable(false);
        seekbar.setFocusable(false);
        currentTimeTv = findViewById(R.id.current_time);
        durationTv = findViewById(R.id.duration);
        playParamsTv = findViewById(R.id.tv_play_params);
        // 显示按钮九宫格
        findViewById(R.id.button_grid).setVisibility(View.VISIBLE);
        helpView = findViewById(R.id.help_str);
        helpView.setText(getString(R.string.play_help_str));
        buttonGrid = findViewById(R.id.button_grid);
        initButtonGrid();
        // Example: a 1080 px wide screen gives 108 px of vertical drag per volume step.
        xstep = ystep = SessionManager.getInstance().getScreenWidth() / 10;
        registerGestureObserver();
        keyEventObserver.setOnKeyLongPressedListener(this);
        // Preference value defaulting to false; it decides whether a tag position is set up on
        // entry.
        openTag = (boolean) AppConfig.getInstance().getValue(PreferencesKeys.booleanKey("play_time_pos_lock"), false);
        // Runs before the tag check below because the subclass fills duration_start_time and
        // duration_end_time there. If the lock is on but either bound is still negative, neither
        // branch runs and currentTagTime stays -1.
        initData();
        seekbar.setOnSeekBarChangeListener(onSeekBarChanged);
        if (duration_start_time >= 0 && duration_end_time >= 0 && openTag) {
            setCurrentTagTime(duration_start_time);
        } else if (!openTag) {
            setCurrentTagTime(-1);
        }
        // 进入界面播放音频
        handleTapGesture(true);
    }

    /**
     * 获取按钮文本数组，子类可重写以自定义按钮列表
     */
    protected int[] getButtonTextIds() {
        // Twelve labels laid out as four rows of three. Clicks are dispatched by text id, so a
        // subclass can reorder them, as long as getPlayButtonPosition still points at the play
        // label.
        return new int[]{
            R.string.btn_fine_tune_left, R.string.btn_to_start, R.string.btn_fine_tune_right,
            R.string.btn_material_left, R.string.play, R.string.btn_material_right,
            R.string.btn_rewind, R.string.btn_to_end, R.string.btn_fast_forward,
            R.string.btn_trim_to_start, R.string.split, R.string.btn_trim_to_end
        };
    }

    private void initButtonGrid() {
        final int[] buttonTextIds = getButtonTextIds();
        final int playButtonPos = getPlayButtonPosition();
        // Inline adapter over the label ids; each cell is a focusable TextView whose focus
        // listener records buttonFocusPos and announces the label.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return buttonTextIds.length;
            }

            @Override
            public Object getItem(int position) {
                return getString(buttonTextIds[position]);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv;
                if (convertView == null) {
                    tv = (TextView) getLayoutInflater().inflate(R.layout.item_play_button, parent, false);
                } else {
                    tv = (TextView) convertView;
                }
                // A recycled view may have been the play button for another position. The
                // reference is cleared in that case so updatePlayButtonState never relabels the
                // wrong cell.
                tv.setText(buttonTextIds[position]);
                if (position == playButtonPos) {
                    playButton = tv;
                    updatePlayButtonState();
                } else if (playButton == tv) {
                    playButton = null;
                }
                final TextView textView = tv;
                tv.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        buttonFocusPos = position;
                        // Reads the text at focus time, so the play cell announces its current
                        // label, play or pause.
                        speakButtonWithDebounce(textView.getText().toString());
                    }
                });
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                return tv;
            }
        };
        buttonGrid.setAdapter(adapter);
    }

    /**
     * 获取播放按钮在按钮数组中的位置，子类可重写
     * 默认为第5个（索引4）
     */
    protected int getPlayButtonPosition() {
        return 4;
    }

    /**
     * Switches the play cell label between play and pause to match the player. It does nothing
     * while that cell has no bound view.
     */
    protected void updatePlayButtonState() {
        if (playButton != null) {
            if (isPlaying()) {
                playButton.setText(R.string.project_operation_pause);
            } else {
                playButton.setText(R.string.play);
            }
        }
    }

    /**
     * 获取当前正在播放/编辑的音轨，子类必须实现
     */
    protected abstract HAEAudioLane getCurrentAudioLane();

    /**
     * 获取当前正在播放/编辑的音频素材，可能为null
     */
    protected abstract HAEAudioAsset getCurrentAudioAsset();

    /**
     * 刷新播放器资源
     */
    protected abstract void refreshPlayResource();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * Maps a grid index to its label id. Out-of-range indices, including -1 for no focus, are
     * ignored.
     */
    protected void onButtonClick(int buttonPos) {
        int[] buttonTextIds = getButtonTextIds();
        if (buttonPos >= 0 && buttonPos < buttonTextIds.length) {
            int textId = buttonTextIds[buttonPos];
            onButtonClickByTextId(textId);
        }
    }

    /**
     * 根据文本资源ID触发按钮操作
     */
    protected void onButtonClickByTextId(int textId) {
        // Every branch that changes playEditModel saves it in old_model first and restores it
        // afterwards, so a button press never leaves the user's chosen mode changed.
        int old_model = playEditModel;
        if (textId == R.string.btn_fine_tune_left) {
            // 微调：左移
            playEditModel = ModelSelector.MODEL_TRIM;
            stepByButton(true);
            ToolUtil.syncPrompt(TimeUtil.formatTimeTaskInMs(seekbar.getProgress()));
            playEditModel = old_model;
        } else if (textId == R.string.btn_to_start) {
            // 到开头：定位到音频起始位置
            HAEAudioAsset currentAsset = getCurrentAudioAsset();
            // Falls back to time 0 when the subclass has no current asset.
            final int position = (int) (currentAsset != null ? currentAsset.getStartTime() : 0);
            seekTo(position, false);
            seekbar.setProgress(position);
            // Moves the lock to the new position when the lock is on.
            resetLockTime(position);
            ToolUtil.syncPrompt("已到开头:" + TimeUtil.formatTimeTaskInMs(seekbar.getProgress()));
        } else if (textId == R.string.btn_fine_tune_right) {
            // 微调：右移
            playEditModel = ModelSelector.MODEL_TRIM;
            stepByButton(false);
            ToolUtil.syncPrompt(TimeUtil.formatTimeTaskInMs(seekbar.getProgress()));
            playEditModel = old_model;
        } else if (textId == R.string.btn_material_left) {
            // 素材：左移
            isPlayingBeforeScroll = isPlaying();
            scrollBeforePlayPos = seekbar.getProgress();
            // In material-move mode the step uses trim_adjust_time, and resetLockTime leaves the
            // tag where it is.
            playEditModel = ModelSelector.MODEL_MATERIAL_MOVE;
            onKeySingleScroll(true);
            onScrollEndAction();
            playEditModel = old_model;
        } else if (textId == R.string.play) {
            // 播放/暂停
            handleTapGesture(false);
        } else if (textId == R.string.btn_material_right) {
            // 素材：右移
            isPlayingBeforeScroll = isPlaying();
            scrollBeforePlayPos = seekbar.getProgress();
            playEditModel = ModelSelector.MODEL_MATERIAL_MOVE;
            onKeySingleScroll(false);
            onScrollEndAction();
            playEditModel = old_model;
        } else if (textId == R.string.btn_rewind) {
            // 快退
            playEditModel = ModelSelector.MODEL_NORMAL;
            stepByButton(true);
            ToolUtil.syncPrompt(TimeUtil.formatTimeTaskInMs(seekbar.getProgress()));
            playEditModel = old_model;
        } else if (textId == R.string.btn_to_end) {
            // 到结尾：定位到音频结束位置
            HAEAudioAsset currentAsset = getCurrentAudioAsset();
            // Falls back to the whole duration when there is no current asset.
            final int position = currentAsset != null ? (int) currentAsset.getEndTime() : duration;
            seekTo(position, false);
            seekbar.setProgress(position);
            resetLockTime(position);
            ToolUtil.syncPrompt("已至结尾:" + TimeUtil.formatTimeTaskInMs(seekbar.getProgress()));
        } else if (textId == R.string.btn_fast_forward) {
            // 快进
            playEditModel = ModelSelector.MODEL_NORMAL;
            stepByButton(false);
            playEditModel = old_model;
            ToolUtil.syncPrompt(TimeUtil.formatTimeTaskInMs(seekbar.getProgress()));
        } else if (textId == R.string.btn_trim_to_start) {
            // 截取音频起始位置到播放头
            trimToStart();
        } else if (textId == R.string.split) {
            // 从播放位置分割
            splitAtCurrentPosition();
        } else if (textId == R.string.btn_trim_to_end) {
            // 截取播放头到音频结束位置
            trimToEnd();
        }
    }

    @Override
    protected void initUIConfig() {
        super.initUIConfig();
        // Subscribes to phone state and tag events, which arrive in rxBusEvent.
        addObservable(PhoneStateEvent.class);
        addObservable(PlayTagOpenEvent.class);
    }

    @Override
    public void rxBusEvent(Object obj) {
        if (obj instanceof PhoneStateEvent) {
            int phoneState = ((PhoneStateEvent) obj).getState();
            // States 1 and 2 pause playback without a spoken prompt; other states are ignored.
            if (phoneState == 1 || phoneState == 2) {
                pauseNoSpeaker();
            }
        } else if (obj instanceof PlayTagOpenEvent) {
            // A non-negative time moves the tag, but only while the lock is on. A negative time
            // marks a toggle event that carries the new lock state in isOpen.
            long time = ((PlayTagOpenEvent) obj).getTime();
            if (time >= 0) {
                if (openTag) {
                    setCurrentTagTime(time);
                }
            } else {
                openTag = ((PlayTagOpenEvent) obj).isOpen();
                if (openTag) {
                    // When the lock is turned on, an existing tag is kept; otherwise the current
                    // bar position becomes the tag.
                    if (currentTagTime == -1) {
                        setCurrentTagTime(seekbar.getProgress());
                    }
                } else {
                    setCurrentTagTime(-1);
                }
            }
        }
        // Runs for every event, because a pause above changes the play label.
        updatePlayButtonState();
    }

    /**
     * 设置当前时间标记位置，子类可重写以添加额外功能
     */
    public void setCurrentTagTime(long tagTime) {
        // -1 clears the tag. The value is handed to the subclass through lockPlayPos either way.
        currentTagTime = tagTime;
        lockPlayPos(currentTagTime);
    }

    /**
     * 锁定播放位置，子类实现具体的锁定逻辑
     */
    protected abstract void lockPlayPos(long currentTagTime);

    /**
     * 处理点击手势（播放/暂停）
     */
    protected abstract void handleTapGesture(boolean isEnter);

    private void registerGestureObserver() {

        // Gestures on the play area. A single tap toggles playback, a left fling goes back, a long
        // press opens the menu, and lifting the finger ends a scroll.
        TouchActionObserver gestureObserver = new TouchActionObserver(this, findViewById(R.id.play_view));
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_TAP, (e, t) -> handleTapGesture(false));
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, (e, t) -> onBackPressed());
        gestureObserver.setIsLongPressEnabled(true);
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_LONG_PRESS, (e,t) -> pushMenu());
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_FINGER_LEAVING, (e,t) -> onScrollEnd());
        // 双指上划手势
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_U, (e, t) -> onDoubleFlingUp());
        // 双指二连击
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_TWO_FINGER_DOUBLE_TAP, (e, t) -> onTwoFingerDoubleTap());
        // 双指下划手势
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_D, (e, t) -> onDoubleFlingDown());
        // 双指左划手势
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_L, (e, t) -> onDoubleFlingLeft());
        // 双指右划手势
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_R, (e, t) -> onDoubleFlingRight());
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_RIGHT, (e,t) -> onRightClick());
        // 手势操作
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_SCROLL, (e, t) -> {
            // The first scroll event only records the origin and the playback snapshot. Later
            // events compare against that origin.
            if (isMotionEventStart) {
                isMotionEventStart = false;
                myStartX = e.getX();
                myStartY = e.getY();
                isPlayingBeforeScroll = isPlaying();
                scrollBeforePlayPos = seekbar.getProgress();
            } else {
                int disX = (int) (e.getX() - myStartX);
                int disY = (int) (e.getY() - myStartY);
                // A mostly vertical drag changes volume and a mostly horizontal drag seeks.
                if (Math.abs(disX) < Math.abs(disY)) {
                    // Whole ystep units of drag since the origin. Example: with ystep 108, a 250
                    // px drag down gives my = 2 and still only one volume-down call, because the
                    // origin is then reset.
                    int my = disY / ystep;
                    if (my != 0) {
                        // Volume changes only when the origin's y is more than 1 px from the top.
                        if (Math.abs(myStartY) > 1) {
                            if (my > 0) {
                                this.handleMusicVolumeDown();
                            } else {
                                this.handleMusicVolumeUp();
                            }
                        }
                        myStartX = e.getX();
                        myStartY = e.getY();
                    }
                } else {
                    // Horizontal distance as a fraction of the screen width, turned into a time
                    // offset by onSingleScroll.
                    onSingleScroll(t.getDistanceX() / SessionManager.getInstance().getScreenWidth());
                }
            }
        });
        // 按钮区域触摸监听
        TouchActionObserver buttonGestureObserver = new TouchActionObserver(this, findViewById(R.id.button_grid));
        // 按钮区域轻触：将焦点设到触摸处的按钮
        buttonGestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_TAP, (e, t) -> {
            int buttonPos = getButtonPositionAtTouch(e.getX(), e.getY());
            if (buttonPos >= 0) {
                setButtonFocus(buttonPos);
            }
        });
        // 按钮区域：触发焦点按钮的点击
        buttonGestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_TAP, (e, t) -> {
            // 获取当前焦点位置并触发点击
            if (buttonFocusPos >= 0) {
                onButtonClick(buttonFocusPos);
            }
        });
        buttonGestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, (e, t) -> onBackPressed());
        // 按钮区域：焦点上移
        buttonGestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_UP, (e, t) -> {
            moveButtonFocusUp();
        });
        // 按钮区域：焦点下移
        buttonGestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_DOWN, (e, t) -> {
            moveButtonFocusDown();
        });
        // 按钮区域单指MOVE事件：根据手指位置切换焦点
        buttonGestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_SCROLL, (e, t) -> {
            if (isButtonScrollStart) {
                isButtonScrollStart = false;
                buttonScrollLastX = e.getX();
                buttonScrollLastY = e.getY();
            } else {
                float currentX = e.getX();
                float currentY = e.getY();
                // Straight-line distance from the last anchor. Example: a move from (0,0) to
                // (40,50) is about 64 px, which passes the 60 px threshold.
                float moveDistance = (float) Math.sqrt(Math.pow(currentX - buttonScrollLastX, 2) + Math.pow(currentY - buttonScrollLastY, 2));
                // 只有移动足够距离才触发焦点切换
                if (moveDistance > BUTTON_SCROLL_THRESHOLD) {
                    // Re-anchors only after a switch, so small jitters below the threshold add up
                    // until they cross it.
                    buttonScrollLastX = e.getX();
                    buttonScrollLastY = e.getY();
                    int buttonPos = getButtonPositionAtTouch(currentX, currentY);
                    if (buttonPos >= 0) {
                        setButtonFocus(buttonPos);
                    }
                }
            }
        });
        // 按钮区域手指抬起：重置状态
        buttonGestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_FINGER_LEAVING, (e, t) -> {
            // Clears the anchor so the next drag starts fresh on its first event.
            isButtonScrollStart = true;
            buttonScrollLastX = 0;
            buttonScrollLastY = 0;
        });
    }

    // 按钮区域滑动状态
    private boolean isButtonScrollStart = true;
    private float buttonScrollLastX;
    private float buttonScrollLastY;

    protected void onTwoFingerDoubleTap() {
        // Jumps to the locked position and plays; does nothing when no tag is set.
        if (currentTagTime != -1) {
            seekTo((int) currentTagTime, true);
        }
    }

    /**
     * 双指上划
     */
    protected void onDoubleFlingUp() {

    }

    /**
     * 双指下划
     */
    protected void onDoubleFlingDown() {

    }

    /**
     * 单指滑动结束
     */
    protected void onScrollEnd() {
        // Always ends the gesture. It commits a seek only if a move actually paused playback
        // through adjustDuration.
        isMotionEventStart = true;
        if (isAdjustAudio) {
            isAdjustAudio = false;
            onScrollEndAction();
        }
    }

    protected void onScrollEndAction() {
        // Seeks paused to the bar position, announces the time, then restarts playback if it was
        // playing when the gesture began.
        seekTo(seekbar.getProgress(), false);
        ToolUtil.syncPrompt(TimeUtil.formatTimeTaskInMs(seekbar.getProgress()));
        onScrollResumePlay();
    }

    protected void onScrollResumePlay() {
        if (isPlayingBeforeScroll && !isPlaying()) {
            seekTo(seekbar.getProgress(), true);
        }
    }

    /**
     * 双指MOVE滑动：快进快退
     */
    protected void onDoubleScroll(MotionEvent event, TouchEventInfoTracker.TouchEventInfo touchEventInfo) {
        float distanceX = touchEventInfo.getDistanceX();
        // Ignores events whose distanceX is zero or more than 20.
        if (touchEventInfo.getDistanceX() > 20 || distanceX == 0) {
            return;
        }
        onDoubleScrollAction(distanceX / SessionManager.getInstance().getScreenWidth());
    }

    /**
     * 双指MOVE滑动的动作：快进快退
     */
    protected void onDoubleScrollAction(float x) {
        // The fraction is applied to the duration capped at 300000 ms and truncated to int before
        // multiplying by normal_adjust_time. Example: x = 0.1, duration 600000 and
        // normal_adjust_time 2 give 30000 * 2 = 60000 ms.
        adjustDuration(((int) (x * Math.min(duration, 300000)) * (normal_adjust_time)), false);
    }

    protected void onSingleScroll(float x) {
        if (this.playEditModel != ModelSelector.MODEL_NORMAL) {
            // Outside normal mode the offset scales with the full duration. Example: x = 0.1,
            // duration 60000 and trim_adjust_time 100 give 0.1 * 60000 * 0.1 = 600 ms.
            adjustDuration((int) (x * duration * (trim_adjust_time / 1000.0)), false);
        } else {
            onDoubleScrollAction(x);
        }
    }

    /**
     * One fixed step per call, used by buttons and by D-pad repeats: trim_adjust_time ms outside
     * normal mode, normal_adjust_time seconds in normal mode.
     */
    protected void onKeySingleScroll(boolean left) {
        if (this.playEditModel != ModelSelector.MODEL_NORMAL) {
            adjustDuration(left ? - trim_adjust_time :  trim_adjust_time,false);
        } else {
            adjustDuration(left ? - normal_adjust_time * 1000 :  normal_adjust_time * 1000, false);
        }
    }

    private void stepByButton(boolean left) {
        // The playing state is read before the step, because adjustDuration pauses playback.
        boolean wasPlaying = isPlaying();
        onKeySingleScroll(left);
        // Clearing the flag stops a later onScrollEnd from committing the seek a second time.
        isAdjustAudio = false;
        seekTo(seekbar.getProgress(), wasPlaying);
    }

    /**
     * 右击手势
     */
    protected abstract void onRightClick();

    /**
     * Called by the player side to report a new duration and position. setMax runs before
     * setProgress so the position is not clamped to the old maximum.
     */
    public void notifyInfoChange(int duration, int currentIndex) {
        this.duration = duration;
        durationTv.setText(Util.getDurationTimeString(duration));
        seekbar.setMax(this.duration);
        seekbar.setProgress(currentIndex);
        currentTimeTv.setText(Util.getDurationTimeString(currentIndex));
    }

    protected void onDoubleFlingRight() {
        // A full normal step, committed at once by a paused seek inside adjustDuration.
        adjustDuration(normal_adjust_time * 1000, true);
    }

    protected void onDoubleFlingLeft() {
        adjustDuration(- normal_adjust_time * 1000, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and volume keys keep the system behaviour. Other keys go to keyEventObserver, which
        // reports taps and long presses back through this listener.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return super.onKeyUp(keyCode, event);
            default:
                keyEventObserver.onKeyUp(keyCode, event);
                // D-pad up and down move grid focus instead of seeking.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // 九宫格模式：方向键上
                    moveButtonFocusUp();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // 九宫格模式：方向键下
                    moveButtonFocusDown();
                    return true;
                }
                // Releasing a key while a long-press repeat runs stops the repeat messages for
                // that key and commits the moved position through onScrollEnd.
                if (!isMotionEventStart) {
                    isMotionEventStart = true;
                    onScrollEnd();
                    handler.removeMessages(keyCode);
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return super.onKeyDown(keyCode, event);
            default:
                keyEventObserver.onKeyDown(keyCode, event);
                // Also consumes the matching down events so the system does not move focus on its
                // own.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // 拦截方向键DOWN事件，防止系统移动焦点
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int i, KeyEvent keyEvent) {
        switch (i) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                pushMenu();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Starts one repeating step chain 250 ms after the long press; the flag keeps a
                // second long press from starting another chain.
                if (isMotionEventStart) {
                    isMotionEventStart = false;
                    handler.sendEmptyMessageDelayed(i, 250);
                }
                break;
            default:
                break;
        }
        return super.onKeyLongPress(i, keyEvent);
    }

    /**
     * Bound to the looper of the thread that creates the activity. It drives D-pad repeats and the
     * debounced button speech.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each message moves one step and reposts itself every 20 ms until onKeyUp removes it.
            // With normal_adjust_time 1 that is 1000 ms of audio per tick.
            if (msg.what == KeyEvent.KEYCODE_DPAD_RIGHT) {
                onKeySingleScroll(false);
                handler.sendEmptyMessageDelayed(msg.what, 20);
            } else if (msg.what == KeyEvent.KEYCODE_DPAD_LEFT) {
                onKeySingleScroll( true);
                handler.sendEmptyMessageDelayed(msg.what, 20);
            }
        }
    };

    /**
     * 弹出菜单，子类实现具体的菜单逻辑
     */
    protected abstract void pushMenu();

    @Override
    public boolean onKeyTap(int i) {
        // Enter or center activates the focused grid button, or toggles playback when nothing is
        // focused. All taps are reported as consumed.
        if (i == KeyEvent.KEYCODE_DPAD_CENTER || i == KeyEvent.KEYCODE_ENTER) {
            // 检查焦点是否在按钮上
            if (buttonFocusPos >= 0) {
                onButtonClick(buttonFocusPos);
            } else {
                // 焦点不在按钮上，执行默认播放/暂停逻辑
                handleTapGesture(false);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The parameter is a signed offset in milliseconds, not the field of the same name.
     */
    protected void adjustDuration(int duration, boolean showCurrentTime) {
        int currentPos = seekbar.getProgress();
        int keyPos;
        currentPos += duration;
        int max = seekbar.getMax();
        // Clamps to the bar range. Example: progress 2000 with offset -5000 gives 0, and progress
        // max - 100 with offset +5000 gives max.
        if (currentPos > max) {
            keyPos = max;
        } else if (currentPos < 0) {
            keyPos = 0;
        } else {
            keyPos = currentPos;
        }
        seekbar.setProgress(keyPos);
        recoveryTime();
        resetLockTime(keyPos);
        // true commits at once with a paused seek. Otherwise the first move of a gesture pauses
        // quietly, and later moves only update the bar until onScrollEndAction seeks.
        if (showCurrentTime) {
            seekTo(keyPos, false);
        } else {
            if (!isAdjustAudio) {
                pauseNoSpeaker();
            }
            isAdjustAudio = true;
        }
    }

    /**
     * Hook run after every bar move; empty here.
     */
    protected void recoveryTime() {
        
    }

    protected void resetLockTime(long keyPos) {
        // The tag follows moves while the lock is on, except in material-move mode.
        if (openTag && this.playEditModel != ModelSelector.MODEL_MATERIAL_MOVE) {
            setCurrentTagTime(keyPos);
        }
    }

    @Override
    public void onBackPressed() {
        // Speaks the prompt before finishing, then pauses the player.
        Fusion.syncForceTTS("返回");
        super.onBackPressed();
        pause();
    }

    /**
     * 切换编辑模式
     * @param step 切换步长
     * @param all 模式总数
     */
    protected void changePlayModel(int step, int all) {
        // Cycles through the modes with wrap-around; adding all keeps the sum non-negative.
        // Example: mode 0, step -1, all 3 gives (0 - 1 + 3) % 3 = 2.
        playEditModel = (playEditModel + step + all) % all;
        switch (playEditModel) {
            case ModelSelector.MODEL_NORMAL:
                ToolUtil.syncForcePrompt(getString(R.string.play_edit_model_change_speed));
                break;
            case ModelSelector.MODEL_TRIM:
                ToolUtil.syncForcePrompt(getString(R.string.play_edit_model_change_speed_sm));
                break;
            case ModelSelector.MODEL_MATERIAL_MOVE:
                ToolUtil.syncForcePrompt(getString(R.string.play_edit_model_change_speed_move));
                break;
        }
    }

    // 播放器接口方法，子类必须实现
    /**
     * 是否正在播放
     */
    protected abstract boolean isPlaying();

    /**
     * 暂停播放
     */
    protected abstract void pause();

    /**
     * 暂停播放（不语音提示）
     */
    protected abstract void pauseNoSpeaker();

    /**
     * 恢复播放，子类必须实现
     */
    protected abstract void resumePlay();

    /**
     * 跳转到指定位置，子类必须实现
     * @param position 跳转位置（毫秒）
     * @param isPlay 跳转后是否播放
     */
    protected abstract void seekTo(int position, boolean isPlay);

    /**
     * 降低音量
     */
    protected abstract void handleMusicVolumeDown();

    /**
     * 提高音量
     */
    protected abstract void handleMusicVolumeUp();

    @SuppressWarnings("SpellCheckingInspection")
    interface ModelSelector {
        int MODEL_NORMAL = 0;
        int MODEL_TRIM = 1;
        int MODEL_MATERIAL_MOVE = 2;
    }

    /**
     * 获取播放头当前位置，子类可重写
     * 默认返回当前seekbar的进度，子类可重写此方法返回自己的播放头位置
     */
    protected long getCurrentTimeForEdit() {
        // Default playhead for edits is the bar position in milliseconds.
        return seekbar.getProgress();
    }

    /**
     * 编辑操作类型
     */
    private enum EditOperation {
        TRIM_TO_END,    // 保留起始位置到当前位置
        TRIM_TO_START,  // 保留当前位置到结束位置
        SPLIT           // 从当前位置分割
    }

    /**
     * 执行编辑操作的核心方法
     * @param operation 编辑操作类型
     */
    private void performEditOperation(EditOperation operation) {
        // Aborts with a spoken prompt when there is no lane. Every early return below also skips
        // refreshPlayResource.
        HAEAudioLane audioLane = getCurrentAudioLane();
        if (audioLane == null) {
            Fusion.syncForceTTS("当前轨道没有音频");
            return;
        }
        
        // 获取当前播放头位置
        long playerHeadTime = getCurrentTimeForEdit();
        HAEAudioAsset audioAsset = getCurrentAudioAsset();

        if (audioAsset != null) {
            long startTime = audioAsset.getStartTime();
            // The playhead must lie strictly inside the asset, so the split never makes an empty
            // piece.
            if (playerHeadTime <= startTime) {
                Fusion.syncForceTTS("当前位置必须大于音频的开始时间");
                return;
            }
            if (playerHeadTime >= audioAsset.getEndTime()) {
                Fusion.syncForceTTS("当前位置必须小于音频的结束时间");
                return;
            }
            
            int assetIndex = audioAsset.getIndex();
            // The split offset is relative to the asset start. Example: an asset spanning 10000 to
            // 30000 with the playhead at 18000 splits 8000 ms in.
            long relativeTime = playerHeadTime - startTime;
            audioLane.splitAsset(assetIndex, relativeTime);
            
            // 根据操作类型分派事件和提示
            switch (operation) {
                case TRIM_TO_END:
                    // After the split, index assetIndex holds the part before the playhead and
                    // assetIndex + 1 the part after it; this mode removes the part after.
                    audioLane.removeAsset(assetIndex + 1, true);
                    updateCurrentAudioAssetAfterEdit(audioLane.getAssetByIndex(assetIndex));
                    Fusion.syncForceTTS("修剪成功");
                    break;
                case TRIM_TO_START:
                    // Removes the part before the playhead, then reads back whatever asset now
                    // sits at assetIndex.
                    audioLane.removeAsset(assetIndex, true);
                    updateCurrentAudioAssetAfterEdit(audioLane.getAssetByIndex(assetIndex));
                    Fusion.syncForceTTS("修剪成功");
                    break;
                case SPLIT:
                    // Hands the part after the playhead to the subclass as the new current asset.
                    updateCurrentAudioAssetAfterEdit(audioLane.getAssetByIndex(assetIndex + 1));
                    Fusion.syncForceTTS("分割成功");
                    break;
            }
        } else {
            if (playerHeadTime <= audioLane.getStartTime()) {
                Fusion.syncForceTTS("当前位置必须大于轨道的开始时间");
                return;
            }
            List<HAEAsset> assets = audioLane.getAssets();
            HAEAudioAsset hitAsset = null;
            if (assets != null && !assets.isEmpty()) {
                for (HAEAsset asset : assets) {
                    // Takes the first asset whose range contains the playhead, with both ends
                    // included.
                    if (asset.getStartTime() <= playerHeadTime && asset.getEndTime() >= playerHeadTime) {
                        hitAsset = (HAEAudioAsset) asset;
                        break;
                    }
                }
            }
            if (hitAsset == null) {
                Fusion.syncForceTTS("当前位置没有音频");
                return;
            }
            int assetIndex = hitAsset.getIndex();
            long relativeTime = playerHeadTime - hitAsset.getStartTime();
            audioLane.splitAsset(assetIndex, relativeTime);
            switch (operation) {
                case TRIM_TO_END:
                    // Walks from the last index of the list read before the split down to
                    // assetIndex + 1. Removing from the top means any shifting only touches
                    // indices already handled.
                    for (int i = assets.size() - 1; i >= 0; i--) {
                        if (i > assetIndex) {
                            audioLane.removeAsset(i, true);
                        }
                    }
                    Fusion.syncForceTTS("修剪成功");
                    break;
                case TRIM_TO_START:
                    // Removes the hit asset's front piece and every earlier asset, highest index
                    // first.
                    for (int i = assetIndex; i >= 0; i--) {
                        audioLane.removeAsset(i, true);
                    }
                    Fusion.syncForceTTS("修剪成功");
                    break;
                case SPLIT:
                    Fusion.syncForceTTS("分割成功");
                    break;
            }
        }
        // Reloads the player after any successful edit.
        refreshPlayResource();
    }

    /**
     * 根据当前播放头位置，修剪音频的结束位置
     */
    protected void trimToEnd() {
        performEditOperation(EditOperation.TRIM_TO_END);
    }

    /**
     * 根据当前播放头位置，修剪音频的起始位置
     */
    protected void trimToStart() {
        performEditOperation(EditOperation.TRIM_TO_START);
    }

    /**
     * 在当前播放位置分割音频
     */
    protected void splitAtCurrentPosition() {
        performEditOperation(EditOperation.SPLIT);
    }

    /**
     * 编辑完成后回调，传入编辑后的当前素材
     */
    protected void updateCurrentAudioAssetAfterEdit(HAEAsset haeAsset) {

    }

    // 按钮相关字段
    protected GridView buttonGrid;
    /**
     * Index into getButtonTextIds; kept in step with real view focus by each cell's focus
     * listener.
     */
    protected int buttonFocusPos = -1; // 当前焦点位置，-1表示未在按钮上
    /**
     * Pending announcement, replaced by every new focus change.
     */
    private Runnable buttonSpeakRunnable;
    /**
     * Debounce window in milliseconds for button announcements.
     */
    private static final int BUTTON_TAP_DELAY = 50;
    private final SeekBar.OnSeekBarChangeListener onSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time label follows every progress change, including those made by code.
            currentTimeTv.setText(Util.getDurationTimeString(progress));

            if (fromUser) {
                seekTo(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * 移动按钮焦点到上一个
     */
    private void moveButtonFocusUp() {
        // Moves focus one index back with wrap-around; with no focus it starts at the last button.
        // Example with twelve buttons: 0 goes to 11.
        int buttonCount = getButtonTextIds().length;
        if (buttonFocusPos < 0) {
            // 未在按钮上时，从底部开始
            buttonFocusPos = buttonCount - 1;
        } else {
            // 向上移动一个位置，循环到底部
            buttonFocusPos--;
            if (buttonFocusPos < 0) {
                buttonFocusPos = buttonCount - 1;
            }
        }
        updateButtonFocusState();
    }

    /**
     * 移动按钮焦点到下一个
     */
    private void moveButtonFocusDown() {
        // Moves focus one index forward with wrap-around; with no focus it starts at 0, and 11
        // goes to 0.
        int buttonCount = getButtonTextIds().length;
        if (buttonFocusPos < 0) {
            // 未在按钮上时，从顶部开始
            buttonFocusPos = 0;
        } else {
            // 向下移动一个位置，循环到顶部
            buttonFocusPos++;
            if (buttonFocusPos >= buttonCount) {
                buttonFocusPos = 0;
            }
        }
        updateButtonFocusState();
    }

    /**
     * 设置按钮焦点到指定位置
     */
    private void setButtonFocus(int position) {
        int[] buttonTextIds = getButtonTextIds();
        // Out-of-range positions are ignored.
        if (position >= 0 && position < buttonTextIds.length) {
            buttonFocusPos = position;
            updateButtonFocusState();
        }
    }

    /**
     * 更新按钮区域焦点状态，设置视图的 focusable 属性并请求焦点
     */
    private void updateButtonFocusState() {
        if (buttonGrid == null) {
            return;
        }
        int buttonCount = getButtonTextIds().length;
        // 确保所有可见项都可获取焦点
        for (int i = 0; i < buttonGrid.getChildCount(); i++) {
            View childView = buttonGrid.getChildAt(i);
            if (childView instanceof TextView) {
                TextView tv = (TextView) childView;
                tv.setFocusable(true); // 保持可获取焦点
                tv.setFocusableInTouchMode(true);
            }
        }
        // 为当前焦点位置设置焦点
        if (buttonFocusPos >= 0 && buttonFocusPos < buttonCount) {
            // 滚动到焦点位置
            int firstVisible = buttonGrid.getFirstVisiblePosition();
            int lastVisible = buttonGrid.getLastVisiblePosition();
            if (buttonFocusPos >= firstVisible && buttonFocusPos <= lastVisible) {
                // GridView children are indexed from the first visible position, so the offset is
                // subtracted.
                View focusedView = buttonGrid.getChildAt(buttonFocusPos - firstVisible);
                if (focusedView instanceof TextView) {
                    ((TextView) focusedView).requestFocus();
                }
            } else {
                // 滚动到该位置，滚动完成后再设置焦点
                buttonGrid.smoothScrollToPosition(buttonFocusPos);
                // 使用 Handler 延迟设置焦点，等待滚动完成
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    int newFirstVisible = buttonGrid.getFirstVisiblePosition();
                    int newLastVisible = buttonGrid.getLastVisiblePosition();
                    if (buttonFocusPos >= newFirstVisible && buttonFocusPos <= newLastVisible) {
                        View focusedView = buttonGrid.getChildAt(buttonFocusPos - newFirstVisible);
                        if (focusedView instanceof TextView) {
                            ((TextView) focusedView).requestFocus();
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * 带防抖的按钮语音播报（滑动时使用）
     */
    private void speakButtonWithDebounce(String text) {
        if (buttonSpeakRunnable != null) {
            // Cancels the pending announcement, so focus changes less than 50 ms apart speak only
            // the last label.
            handler.removeCallbacks(buttonSpeakRunnable);
        }
        buttonSpeakRunnable = () -> {
            // Plays a switch sound, then speaks the label when it is not empty.
            Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            if (!Fusion.isEmpty(text)) {
                Fusion.syncTTS(text);
            }
            buttonSpeakRunnable = null;
        };
        handler.postDelayed(buttonSpeakRunnable, BUTTON_TAP_DELAY);
    }

    /**
     * 根据触摸坐标获取所在的按钮位置
     * @param x 触摸点X坐标
     * @param y 触摸点Y坐标
     * @return 按钮位置索引，-1表示未找到
     */
    private int getButtonPositionAtTouch(float x, float y) {
        if (buttonGrid == null) {
            return -1;
        }
        // 遍历可见子项，查找触摸点所在的按钮
        for (int i = 0; i < buttonGrid.getChildCount(); i++) {
            View childView = buttonGrid.getChildAt(i);
            if (childView == null) {
                continue;
            }
            // 获取子项在父容器中的位置
            float childLeft = childView.getX();
            float childTop = childView.getY();
            float childRight = childLeft + childView.getWidth();
            float childBottom = childTop + childView.getHeight();
            // 检查触摸点是否在该子项区域内
            if (x >= childLeft && x <= childRight && y >= childTop && y <= childBottom) {
                int firstVisible = buttonGrid.getFirstVisiblePosition();
                // Turns the child index into an adapter position, and then checks it against the
                // label count.
                int position = firstVisible + i;
                int[] buttonTextIds = getButtonTextIds();
                if (position >= 0 && position < buttonTextIds.length) {
                    return position;
                }
            }
        }
        return -1;
    }
}
