/*
 * Drives a full-screen audio player that is controlled by voice feedback, touch gestures and
 * hardware keys. It starts and binds a foreground AudioPlayService, then starts or toggles
 * playback through the AudioPlayManager singleton. RxBus play events come back into rxBusEvent,
 * which updates the seek bar and time labels. Gestures and keys all end in adjustDuration, the
 * volume handlers or handleTapGesture. The isSeeking flag keeps incoming progress events from
 * overwriting a position the user is moving. When opened with selectPos, a right fling or a double
 * '#' press posts the current position as a PosSelectEvent and closes the screen.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.common2.KeyEventObserver;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.enums.AudioPlayState;
import com.elvator.dmaudioeditor.module.project.impl.AudioPlayManager;
import com.elvator.dmaudioeditor.module.project.service.AudioPlayService;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.AudioPlayStateEvent;
import com.elvator.dmaudioeditor.rx.events.PhoneStateEvent;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.support.Fusion;

public class PlayUiActivity extends BaseActivity implements KeyEventObserver.OnKeyEventPressedListener {
  /**
   * Shared by all three volume handlers: any volume change within 1000 ms of the previous accepted
   * one is dropped.
   */
  private long lastVolumeChangeTime = 0;

  private TextView currentTimeTv, durationTv, playParamsTv;
  private SeekBar seekbar;
  /**
   * Last total length in ms from notifyInfoChange; onTouchActionPerformed uses it to scale fine
   * seeks.
   */
  private int duration;
  private final KeyEventObserver keyEventObserver = new KeyEventObserver();

  /**
   * The name, path and online extras are read back in handleTapGesture when playback first starts.
   */
  public static void intentActivity(Activity activity, String musicName, String path, int online) {
    activity.startActivity(new Intent(activity, PlayUiActivity.class)
        .putExtra("name", musicName)
        .putExtra("path", path)
        .putExtra("online", online));
  }

  /**
   * 可选择点进入界面播放
   */
  public static void intentActivity(Activity activity, String musicName, String path, int online, boolean isSelectPos) {
    // selectPos lets onRightClick return the current position to the caller instead of doing
    // nothing.
    activity.startActivity(new Intent(activity, PlayUiActivity.class)
        .putExtra("name", musicName)
        .putExtra("path", path)
        .putExtra("online", online)
        .putExtra("selectPos", isSelectPos));
  }

  /**
   * 可选择点进入界面播放
   */
  public static void intentActivity(Activity activity, String musicName, String path, int online, long startTime, boolean isSelectPos) {
    // startTime becomes initialStartTime; without it the default -1 means playback starts from the
    // manager's default position.
    activity.startActivity(new Intent(activity, PlayUiActivity.class)
        .putExtra("name", musicName)
        .putExtra("path", path)
        .putExtra("online", online)
        .putExtra("startTime", startTime)
        .putExtra("selectPos", isSelectPos));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_playing);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    mEnterString = "音乐播放界面，" + getString(R.string.play_help_str).replace("\n", ",");

    final TextView musicName = findViewById(R.id.songName);
    seekbar = findViewById(R.id.volume_seekbar);
    // The bar is not driven by touch or focus; its position changes through adjustDuration and
    // notifyInfoChange.
    seekbar.setEnabled(false);
    seekbar.setClickable(false);
    seekbar.setFocusable(false);

    currentTimeTv = findViewById(R.id.current_time);
    durationTv = findViewById(R.id.duration);

    playParamsTv = findViewById(R.id.tv_play_params);

    TextView helpTv = findViewById(R.id.help_str);
    helpTv.setText(getString(R.string.play_help_str));

    // One volume step or anchor move per tenth of the screen width, e.g. 108 px on a 1080 px wide
    // screen.
    xstep = SessionManager.getInstance().getScreenWidth() / 10;
    ystep = xstep;

    registerGestureObserver();

    keyEventObserver.setOnKeyLongPressedListener(this);

    Intent intent = getIntent();
    // The "musicName" extra is checked first; the intentActivity helpers only set "name", which is
    // the fallback.
    String name = intent.getStringExtra("musicName");
    if (name == null) {
      name = intent.getStringExtra("name");
    }
    musicName.setText(name);
    selectPos = intent.getBooleanExtra("selectPos", false);
    initialStartTime = intent.getLongExtra("startTime", -1); // 获取传入的初始开始时间
    seekbar.setOnSeekBarChangeListener(onSeekBarChanged);

    // The service is started before it is bound, so it keeps running after an unbind until
    // onDestroy stops it.
    startAudioPlayService();

    // The first call finds no play state and begins playback; later taps go through the gesture
    // and key paths.
    handleTapGesture();
  }

  private void startAudioPlayService() {
    Intent intent = new Intent(this, AudioPlayService.class);
    startForegroundService(intent);
    // bindService returns whether binding was requested; onServiceConnected sets the flag again
    // once connected.
    isServiceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE); // 绑定Service
  }

  // 定义ServiceConnection
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      AudioPlayService.AudioPlayBinder binder = (AudioPlayService.AudioPlayBinder) service;
      // Until this runs, audioPlayService is null and notification updates elsewhere are skipped.
      audioPlayService = binder.getService(); // 获取Service实例
      isServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioPlayService = null; // 释放Service实例
    }
  };

  @Override
  protected void initUIConfig() {
    super.initUIConfig();

    addObservable(AudioPlayStateEvent.class); // 订阅播放事件
    addObservable(PhoneStateEvent.class); // 订阅电话状态
  }

  @Override
  public void rxBusEvent(Object event) {
    // Events with a state only refresh the speed and state text; events without a state carry
    // duration and current position.
    if (event instanceof AudioPlayStateEvent) {
      AudioPlayStateEvent audioPlayEvent = (AudioPlayStateEvent) event;
      AudioPlayState state = audioPlayEvent.getState();
      if (state != null) {
        String playParam = "播放倍速：" + String.format("%.1f", AudioPlayManager.getInstance().getPlaySpeed()) + "，" + state.getDescription();
        playParamsTv.setText(playParam);
        // isFinishing is set in onDestroy, so late events do not touch a service that is being
        // stopped.
        if (audioPlayService != null && !isFinishing) { // 如果已经退出了当前activity,就不要执行了
          audioPlayService.updateNotification("正在播放音频", state.getDescription());
        }
      } else if (!isSeeking) {
        AudioPlayState playState = AudioPlayManager.getInstance().getPlayState();
        if (playState == null || playState == AudioPlayState.PREPARE) {
          return;
        }
        int duration = (int) audioPlayEvent.getDuration();
        int current = (int) audioPlayEvent.getCurrent();
        notifyInfoChange(duration, current);
      }
    } else if (event instanceof PhoneStateEvent) { // 有电话进入或来电，则暂停播放
      int state = ((PhoneStateEvent) event).getState();
      // Both ringing and an active call pause playback; the idle state does nothing, so playback
      // is not resumed automatically.
      if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
        AudioPlayManager.getInstance().pause();
      }
    }
  }

  private final SeekBar.OnSeekBarChangeListener onSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Runs for programmatic changes too, so the current-time label follows notifyInfoChange and
      // adjustDuration.
      currentTimeTv.setText(Util.getDurationTimeString(progress));
      if (fromUser) {
        AudioPlayState playState = AudioPlayManager.getInstance().getPlayState();
        if (playState == null || playState == AudioPlayState.PREPARE) {
          return;
        }
        // Progress changes from the user are ignored until playback has left PREPARE, the same
        // guard used for progress events.
        isSeeking = true;
        AudioPlayManager.getInstance().seekTo(progress);
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { // 拖动结束后稍等片刻再结束拖动状态
      // The 300 ms delay lets the progress events from before the seek pass without moving the bar
      // back.
      handler.postDelayed(() -> isSeeking = false, 300);
    }
  };

  /**
   * -1 means no start time was given; it is cleared after the first playback that uses it.
   */
  private long initialStartTime = -1; // 外部初始化时的时间
  private boolean isSeeking, selectPos = false;
  private boolean isServiceBound = false;
  private boolean isFinishing = false;
  private AudioPlayService audioPlayService;

  /**
   * Messages use a key code as their 'what'; a pending '#' message marks a single tap still
   * waiting for a possible second tap.
   */
  private final Handler handler = new Handler(Looper.myLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case KeyEvent.KEYCODE_POUND:
          // No second '#' arrived within 1000 ms, so the single tap seeks forward 2000 ms.
          adjustDuration(2000);
          break;
        default:
          break;
      }
    }
  };

  private final Runnable reportDurationRunnable = new Runnable() {
    @Override
    public void run() {
      // Speaks the bar position at the time the delayed task runs, after the seeking has stopped.
      Fusion.syncForceTTS("[n2]" + Util.getReportDurationTimeString(seekbar.getProgress()));
    }
  };

  private final Runnable seekCompleteRunnable = new Runnable() {
    @Override
    public void run() {
      isSeeking = false;
    }
  };

  private int xstep, ystep;
  /**
   * Anchor of the current single-finger scroll, reset whenever a finger leaves the screen.
   */
  private float myStartX, myStartY;
  private boolean isMotionEventStart;

  private void registerGestureObserver() {
    TouchActionObserver touchActionObserver = new TouchActionObserver(this, findViewById(R.id.play_view));
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_TAP, (mEvent, tInfo) -> {
      if (!checkPlayState()) {
        return;
      }
      handleTapGesture();
    });
    // Mapping: a left fling goes back, a right fling may return a position, and two-finger flings
    // seek 500 ms in either direction.
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, (mEvent, tInfo) -> PlayUiActivity.this.onBackPressed());
    touchActionObserver.setIsLongPressEnabled(true);
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_LONG_PRESS, (mEvent, tInfo) -> pushMenu());
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_SCROLL, this::onTouchActionPerformed);
    // Forces the next single scroll to take a fresh anchor instead of measuring from the previous
    // gesture.
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_FINGER_LEAVING, (mEvent, tInfo) -> isMotionEventStart = true);
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_L, (mEvent, tInfo) -> adjustDuration(-500));
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_R, (mEvent, tInfo) -> adjustDuration(500));
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_RIGHT, (mEvent, tInfo) -> onRightClick());
    touchActionObserver.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_SCROLL, (mEvent, tInfo) -> {
      // The first scroll event after a finger lifts only records the anchor and changes nothing.
      if (isMotionEventStart) {
        isMotionEventStart = false;
        myStartX = mEvent.getX();
        myStartY = mEvent.getY();
        return;
      }
      int dx = (int) (mEvent.getX() - myStartX);
      int dy = (int) (mEvent.getY() - myStartY);
      if (Math.abs(dx) < Math.abs(dy)) {
        // Volume steps by whole ystep units, e.g. dy = 250 with ystep 108 gives yx = 2, which is
        // one volume-down call because of the 1 s throttle.
        int yx = dy / ystep;
        if (yx != 0) {
          // Skips the anchor (0, 0) that is in place before any finger has lifted, so a first
          // scroll cannot change the volume from a false origin.
          if (Math.abs(myStartY) > 1) {
            if (yx > 0) {
              handleMusicVolumeDown();
            } else {
              handleMusicVolumeUp();
            }
          }
          // The anchor moves only after a full step, so small movements add up until they reach
          // ystep.
          myStartX = mEvent.getX();
          myStartY = mEvent.getY();
        }
      } else {
        // A full-width swipe spans the whole track, e.g. 54 px on a 1080 px screen with a 200000
        // ms track seeks 10000 ms.
        adjustDuration((int) (tInfo.getDistanceX() / SessionManager.getInstance().getScreenWidth() * seekbar.getMax()));
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Clears queued speech so the screen announcement is heard at once on return.
    SessionManager.getInstance().clearRemainSpeakItems();
    Fusion.syncForceTTS("[p100]");

    Fusion.syncForceTTS("音乐播放界面");
  }

  /**
   * Sets max before progress so the SeekBar does not clamp the new position against an old,
   * shorter max.
   */
  public void notifyInfoChange(int duration, int current) {
    this.duration = duration;
    durationTv.setText(Util.getDurationTimeString(duration));
    seekbar.setMax(this.duration);
    seekbar.setProgress(current);

    currentTimeTv.setText(Util.getDurationTimeString(current));
  }

  private void handleTapGesture() {
    final Intent intent = getIntent();
    String musicName = intent.getStringExtra("musicName");
    if (musicName == null) {
      musicName = intent.getStringExtra("name");
    }
    SessionManager.getInstance().clearRemainSpeakItems();
    Fusion.syncForceTTS("[p100]");
    final String path = intent.getStringExtra("path");
    final int online = intent.getIntExtra("online", 0);

    // A null play state means nothing is loaded yet, so the source is appended and played;
    // otherwise the tap toggles play and pause.
    if (AudioPlayManager.getInstance().getPlayState() == null) {
      if (initialStartTime > -1) { // 是否指定了起始时间
        AudioPlayManager.getInstance().appendSourceAndPlay(online, musicName, path, true, initialStartTime);
        // Cleared so the start time is applied only to the first playback.
        initialStartTime = -1;
      } else {
        AudioPlayManager.getInstance().appendSourceAndPlay(online, musicName, path, true);
      }

      if (audioPlayService != null) {
        audioPlayService.updateNotification("正在播放", musicName);
      }
    } else {
      AudioPlayManager.getInstance().switchPlay();
    }
  }

  private void handleMusicVolumeUp() {
    // Same 1000 ms throttle as the other volume handlers; the spoken percentage is whatever the
    // manager returns.
    if (System.currentTimeMillis() - lastVolumeChangeTime < 1000) {
      return;
    }
    lastVolumeChangeTime = System.currentTimeMillis();
    SessionManager.getInstance().speakNow("音乐音量设置为百分之" + AudioPlayManager.getInstance().setVolumeUp());
  }

  private void handleMusicVolumeDown() {
    if (System.currentTimeMillis() - lastVolumeChangeTime < 1000) {
      return;
    }
    lastVolumeChangeTime = System.currentTimeMillis();

    SessionManager.getInstance().speakNow("音乐音量设置为百分之" + AudioPlayManager.getInstance().setVolumeDown());
  }

  private void handleMusicVolumeSet(int volume) {
    if (System.currentTimeMillis() - lastVolumeChangeTime < 1000) {
      return;
    }
    lastVolumeChangeTime = System.currentTimeMillis();

    SessionManager.getInstance().speakNow("音乐音量设置为百分之" + AudioPlayManager.getInstance().setVolumePercent(volume));
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back and volume keys keep their default handling; every other key goes to keyEventObserver,
    // which has this activity as its listener.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      return super.onKeyUp(keyCode, event);
    } else {
      keyEventObserver.onKeyUp(keyCode, event);
      return true;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      return super.onKeyDown(keyCode, event);
    } else {
      keyEventObserver.onKeyDown(keyCode, event);
      return true;
    }
  }

  @Override
  public boolean onKeyTap(int keyCode) {
    // A pending message with this key code means the same key was tapped shortly before; it is
    // removed in all cases.
    boolean isDoubleTap = handler.hasMessages(keyCode);
    handler.removeMessages(keyCode);
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        if (checkPlayState()) {
          handleTapGesture();
        }
        break;
      case KeyEvent.KEYCODE_STAR:
        adjustDuration(-2000);
        break;
      case KeyEvent.KEYCODE_POUND:
        // A second '#' within 1000 ms returns the position; a first tap only schedules the delayed
        // forward seek.
        if (isDoubleTap) {
          onRightClick();
        } else {
          handler.sendEmptyMessageDelayed(keyCode, 1000);
        }
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // Left and right step by the bar's own key increment, in ms like the rest of the bar.
        final int progressIncrement = seekbar.getKeyProgressIncrement();
        adjustDuration(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -progressIncrement: progressIncrement);
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        handleMusicVolumeDown();
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        handleMusicVolumeUp();
        break;
      default:
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
          // Digit keys set the volume in tens of percent, e.g. KEYCODE_7 gives 70, KEYCODE_0 gives
          // 0.
          handleMusicVolumeSet((keyCode - KeyEvent.KEYCODE_0) * 10);
        }
        break;
    }
    return true;
  }

  private void onRightClick() {
    // Without selectPos a right fling or double '#' does nothing.
    if (selectPos) { // 选择编辑点进入，单击返回上级
      saveEditOps(seekbar.getProgress());
    }

  }

  private void saveEditOps(long selectTime) {
    // The chosen time in ms goes out as a PosSelectEvent before this screen closes.
    RxBus.getInstance().post(PosSelectEvent.class, new PosSelectEvent(0, selectTime, 0));
    finish();
  }

  /**
   * 检查音乐播放状态
   * @return 是否已准备好且未出错
   */
  private boolean checkPlayState() {
    AudioPlayState playState = AudioPlayManager.getInstance().getPlayState();
    // PREPARE and a missing state are treated alike; both announce that playback is not ready and
    // block the action.
    if (playState == null || playState == AudioPlayState.PREPARE) {
      Fusion.syncTTS("播放准备中，请稍后");
      return false;
    } else if (playState == AudioPlayState.ERROR) {
      Fusion.syncTTS("播放错误");
      return false;
    }

    return true;
  }

  private void pushMenu() {

  }

  /**
   *
   * @param delta 单位:毫秒
   */
  private void adjustDuration(int delta) {

    if (!checkPlayState()) {
      return;
    }
    // Set before the seek so progress events from before it cannot move the bar back.
    isSeeking = true;

    int progress = seekbar.getProgress() + delta;
    int max = seekbar.getMax();

    // Clamped to [0, max], e.g. progress 1000 with delta -2000 gives -1000, which becomes 0.
    if (progress > max) {
      progress = max;
    } else if (progress < 0) {
      progress = 0;
    }

    seekbar.setProgress(progress);
    AudioPlayManager.getInstance().seekTo(progress);

    // Rescheduling both tasks on every call means fast repeated seeks speak only the final
    // position and clear isSeeking 300 ms after the last one.
    handler.removeCallbacks(reportDurationRunnable);
    handler.postDelayed(reportDurationRunnable, 250);

    handler.removeCallbacks(seekCompleteRunnable);
    handler.postDelayed(seekCompleteRunnable, 300);

  }

  private void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo) {

    // Only small two-finger movements (|dx| from above 0 up to 20) seek; larger or zero movement
    // is ignored.
    float realDx = tInfo.getDistanceX();

    //第二个简单手势滑动单位长度不超过20
    if (Math.abs(realDx) > 20 || realDx == 0) {
      return;
    }
    // The scale is capped at 300000 ms per screen width, e.g. dx 10 on a 1080 px screen gives
    // about 2777 ms for any track of 5 minutes or longer.
    adjustDuration((int) (realDx / SessionManager.getInstance().getScreenWidth() * Math.min(duration, 300000)));

  }

  @Override
  public void onBackPressed() {

    Fusion.syncForceTTS("返回");
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Set before the manager is released so pending play events no longer update the notification.
    isFinishing = true;
    handler.removeCallbacksAndMessages(null);
    // Playback is released on leaving the screen, so it does not continue in the background.
    AudioPlayManager.getInstance().release();

    if (isServiceBound) {
      unbindService(serviceConnection); // 解绑Service
      isServiceBound = false;
    }

    // Stopping after unbinding ends the started foreground service as well.
    stopService(new Intent(this, AudioPlayService.class));
  }
}
