/*
 * Runs a gesture-driven recording screen. The launcher packs the file path, the echo flag and the
 * background options into an Intent, and the screen reads them back, keeps the display on and
 * holds a partial wake lock. Once every listed permission is granted, taps and flings on the
 * recording view start, pause, resume, save or discard. The AudioRecorder reports back through the
 * RecorderCallback methods, which set three state flags and drive a background file or a project
 * lane alongside the voice. Phone calls pause the recording, and stopping either opens
 * RecordMoreActivity or deletes the file before the screen closes.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.broadcast.PhoneEarPhoneReceiver;
import com.elvator.dmaudioeditor.databinding.ActivityRecordingBinding;
import com.elvator.dmaudioeditor.module.project.impl.AudioPlayManager;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.service.AudioRecorder;
import com.elvator.dmaudioeditor.module.project.service.RecorderContract;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.rx.events.PhoneEarHeadSetEvent;
import com.elvator.dmaudioeditor.rx.events.PhoneStateEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.PermissionChecker;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;

import java.io.File;
import java.util.Locale;

/**
 * 录音界面
 */
public class RecorderNewActivity extends BaseActivity implements RecorderContract.RecorderCallback {

  /**
   * 录音参数-文件路径
   */
  public static final String KEY_FILEPATH = "filePath";
  /**
   * 录音参数-是否回显
   */
  public static final String RECORD_ECHO = "record_echo";
  /**
   * 录音参数-背景音频路径
   */
  public static final String RECORD_BG_FILEPATH = "record_bg_filepath";
  /**
   * 录音参数-与声道一起录音的背景音声道下标
   */
  public static final String RECORD_BG_WITH_LANE = "record_bg_with_lane";
  /**
   * 录音参数-是否与声道一起录音
   */
  public static final String RECORD_WITH_LANE = "record_with_lane";
  /**
   * 录音权限
   */
  private static final String[] PERMISSIONS = new String[] {
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.VIBRATE,
  };
  /**
   * {@link #checkPermissions()}中申请权限的请求码
   */
  private static final int REQUEST_PERMISSION_CODE = 1;
  /**
   * WakeLock的标签
   */
  private static final String WAKE_LOCK_TARGET = "RecordingService.class:Recording";
  private ActivityRecordingBinding binding;
  /**
   * 录音参数
   */
  private String filePath;
  /**
   * Read with true as the default; unplugging a headset sets it to false, and it is later passed
   * on to RecordMoreActivity.
   */
  private boolean echo;
  /**
   * Set only when the given path names an existing file; when non-null it takes precedence over
   * lane playback in every callback and in onDestroy.
   */
  private File bgFile;
  /**
   * A value of -1 means no lane; lane playback runs only when this is at least 0, recordWithLane
   * is true and bgFile is null.
   */
  private int recordWithLaneIndex = -1;
  private boolean recordWithLane = false;
  /**
   * 手势已初始化
   */
  private boolean gestureInitialized;
  /**
   * 录音时间
   */
  private long duration;
  /**
   * 录音机
   */
  private AudioRecorder audioRecorder;
  /**
   * These flags mirror the states reported by the callbacks: recording is (true, false, false),
   * paused is (false, true, false) and never started is (false, false, true). After onStopRecord
   * all three are false, so a tap reaches restartRecording, which returns at once.
   */
  private boolean recordingBegan;
  private boolean recordingPause;
  private boolean recordingReleased = true;
  /**
   * Returned by registerReceiver in onCreate and handed back to unregisterReceiver in onDestroy.
   */
  private PhoneEarPhoneReceiver phoneEarPhoneReceiver;
  // 系统休眠管理器
  private PowerManager.WakeLock wakeLock;

  /**
   * 打开该界面
   *
   * @param filePath 录音文件路径
   * @param echo     是否回显
   */
  public static void enter(Context context, String filePath, boolean echo) {
    // Passes no background file, lane index -1 and lane recording off, which match the defaults
    // parserRecordParam uses for absent extras.
    RecorderNewActivity.enter(context, filePath, echo, null, -1, false);
  }

  /**
   * 打开该界面
   *
   * @param filePath   录音文件路径
   * @param echo       是否回显
   * @param bgFilePath 背景音频路径
   */
  public static void enter(Context context, String filePath, boolean echo, String bgFilePath, int recordWithLaneIndex, boolean recordWithLane) {
    // Each extra written here is read back under the same key by parserRecordParam.
    Intent intent = new Intent(context, RecorderNewActivity.class);
    intent.putExtra(KEY_FILEPATH, filePath);
    intent.putExtra(RECORD_ECHO, echo);
    intent.putExtra(RECORD_BG_FILEPATH, bgFilePath);
    intent.putExtra(RECORD_BG_WITH_LANE, recordWithLaneIndex);
    intent.putExtra(RECORD_WITH_LANE, recordWithLane);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Inflated before setContentView and before registerGestureObserver attaches listeners to
    // binding.viewRecording.
    binding = ActivityRecordingBinding.inflate(getLayoutInflater());
    // 保持屏幕亮着
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // 进入界面的提示语，包含手势说明
    mEnterString = "录音主界面，" + getString(R.string.record_help_str).replace("\n", ",");
    // 设置屏幕内容
    setContentView(binding.getRoot());
    // 解析录音参数
    parserRecordParam(getIntent());
    // 只有拥有这个权限才能使用WakeLock
    if (getApplicationContext().checkSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
      // 拿到WakeLock，防止系统休眠
      if (wakeLock == null) {
        // If the service is not a PowerManager, wakeLock stays null.
        PowerManager powerManager = getSystemService(Context.POWER_SERVICE) instanceof PowerManager
            ? (PowerManager) getSystemService(Context.POWER_SERVICE) : null;
        if (powerManager != null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TARGET);
      }
      // The timeout of Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the lock
      // ends in onStopRecord or onDestroy, and both null the field after releasing it.
      wakeLock.acquire(Integer.MAX_VALUE);
    }
    // 注册耳机上下线广播
    phoneEarPhoneReceiver = PhoneEarPhoneReceiver.registerReceiver(this);
  }

  @Override
  protected void initUIConfig() {
    super.initUIConfig();
    // These subscriptions decide which objects reach rxBusEvent.
    addObservable(PhoneStateEvent.class);
    addObservable(PhoneEarHeadSetEvent.class);
  }

  @Override
  public void rxBusEvent(Object object) {
    if (object instanceof PhoneStateEvent) {
      int phoneState = ((PhoneStateEvent) object).getState();
      // Both a ringing call and an off-hook call pause the recording. An idle state does nothing,
      // so the recording stays paused after the call until the user taps.
      if (phoneState == TelephonyManager.CALL_STATE_OFFHOOK
          || phoneState == TelephonyManager.CALL_STATE_RINGING) {
        pauseRecording();
      }
    } else if (object instanceof PhoneEarHeadSetEvent) {
      // State 0 counts as unplugged. Echo is switched off for the rest of this screen and is not
      // turned back on when a headset reconnects.
      if (((PhoneEarHeadSetEvent) object).getState() == 0) { // 拔出耳机
        echo = false;
        AEApplication.getInstance().setHeadsetOn(false);
      } else {
        AEApplication.getInstance().setHeadsetOn(true);
      }
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // onStart runs each time the screen becomes visible. Registration waits until every entry in
    // PERMISSIONS is granted, and the permission result callback retries it.
    if (checkPermissions()) {
      registerGestureObserver();
    }
  }

  /**
   * 权限授权结果回调
   *
   * @param requestCode  请求码
   * @param permissions  请求的权限
   * @param grantResults 授权结果
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Only the code used by checkPermissions is handled, so the WAKE_LOCK request made with code 0
    // falls to default. grantResults is not read because checkPermissions queries the current
    // state again.
    switch (requestCode) {
      case REQUEST_PERMISSION_CODE:
        if (checkPermissions()) {
          registerGestureObserver();
        }
        break;
      default:
        break;
    }
  }

  /**
   * 检查权限
   *
   * @return true表示权限已授权，false表示权限有未授权
   */
  private boolean checkPermissions() {
    String[] needAuthPermissions = PermissionChecker.unauthorized(this, PERMISSIONS);
    // Permissions that must be granted in system settings are handled first. Confirming opens this
    // app's details page and declining finishes the activity.
    if (PermissionChecker.needSettingPermission(this, needAuthPermissions).length > 0) {
      ConfirmDialog.open(this, String.format(
          Locale.CHINA,
          "下述权限(%s)已被拒绝，请手动允许这些权限，以确保录音功能能够正常使用，是否立即跳转" +
              "到应用配置界面进行配置？",
          PermissionChecker.permissionDisplay(needAuthPermissions)), state -> {
         if (state) {
           Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
           intent.setData(Uri.parse("package:" + getPackageName()));
           startActivity(intent);
         } else {
           finish();
         }
      });
      return false;
    }
    // Otherwise the remaining permissions go to the system prompt. True is returned only when
    // nothing is left to grant.
    if (needAuthPermissions.length > 0) {
      ActivityCompat.requestPermissions(this, needAuthPermissions, REQUEST_PERMISSION_CODE);
      return false;
    }
    return true;
  }

  /**
   * 注册手势监听器
   */
  private void registerGestureObserver() {
    // Both onStart and the permission callback can reach this method, so the flag keeps the
    // listeners and the AudioRecorder from being created twice.
    if (gestureInitialized) {
      return;
    }
    // 申请权限
    if (!PermissionChecker.authorized(this, Manifest.permission.WAKE_LOCK)) {
      // This request is not awaited, and registration continues whatever its result.
      requestPermissions(new String[] {Manifest.permission.WAKE_LOCK}, 0);
    }
    // 注册手势识别
    TouchActionObserver touchActionObserver = new TouchActionObserver(this, binding.viewRecording);
    // Each listener id maps one gesture to one action. A left fling discards the recording without
    // asking, and a right fling asks before saving.
    touchActionObserver.registerOnTouchActionListener(
        TouchActionObserver.TA_SINGLE_TAP, (view, touchEventInfo) -> handleTapGesture()
    );
    touchActionObserver.registerOnTouchActionListener(
        TouchActionObserver.TA_GES_FLING_UP, (view, touchEventInfo) -> replay()
    );
    touchActionObserver.registerOnTouchActionListener(
        TouchActionObserver.TA_GES_FLING_DOWN, (view, touchEventInfo) -> switchEcho()
    );
    touchActionObserver.registerOnTouchActionListener(
        TouchActionObserver.TA_GES_FLING_LEFT, (view, touchEventInfo) -> stopRecording(true)
    );
    touchActionObserver.registerOnTouchActionListener(
        TouchActionObserver.TA_GES_FLING_RIGHT, (view, touchEventInfo) -> stopRecording(false)
    );
    touchActionObserver.registerOnTouchActionListener(
        TouchActionObserver.TA_SINGLE_SCROLL, this::handleScrollGesture
    );
    // audioRecorder stays null until this point, which is why onDestroy checks it for null.
    gestureInitialized = true;
    // 初始化录音机
    audioRecorder = new AudioRecorder();
    // Setting this activity as the callback routes onStartRecord, onPauseRecord, onResumeRecord,
    // onRecordProgress, onStopRecord and onError back here.
    audioRecorder.setRecorderCallback(this);
  }

  /**
   * 释放资源
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    PhoneEarPhoneReceiver.unregisterReceiver(this, phoneEarPhoneReceiver);
    // The lock may already be null if onStopRecord released it.
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
    // 停止仍在进行或暂停中的录音，释放录音机
    if (audioRecorder != null && (recordingBegan || recordingPause)) audioRecorder.stopRecording(true);
    // 释放播放器
    if (bgFile != null) AudioPlayManager.getInstance().release();
    else if (recordWithLaneIndex >= 0 && recordWithLane) HAEAudioManager.getInstance().recordFinishWithRecoveryLane();
  }

  /**
   * 解析录音参数
   */
  private void parserRecordParam(Intent intent) {
    // When extras are absent, echo defaults to on, the lane index to -1 and lane recording to off.
    this.filePath = intent.getStringExtra(KEY_FILEPATH);
    this.echo = intent.getBooleanExtra(RECORD_ECHO, true);
    String bgAudioFilePath = intent.getStringExtra(RECORD_BG_FILEPATH);
    // A background path that is empty or names no existing file is ignored, which leaves bgFile
    // null so lane playback can apply instead.
    if (!Fusion.isEmpty(bgAudioFilePath)) {
      File file = new File(bgAudioFilePath);
      if (file.exists()) {
        this.bgFile = file;
      }
    }
    this.recordWithLaneIndex = intent.getIntExtra(RECORD_BG_WITH_LANE, -1);
    this.recordWithLane = intent.getBooleanExtra(RECORD_WITH_LANE, false);
  }

  private void beganRecording() {
    // A forced synchronous TTS call runs before the start tone.
    Fusion.syncForceTTS("[p100]");
    // 播放提示音
    AudioPlayManager.getInstance().playAuditory(R.raw.start_tone);
    // 延迟一段时间开始录音，等待提示音播放完毕
    interval(500, 500, 1, aLong -> {
      // 获取录音参数
      int channelCount = AppConfig.getInstance().getValue(PreferencesKeys.intKey("record_channel"), 2);
      // record_channel is used directly as the channel count (default 2). record_sample_rate_hz
      // and record_bit hold indexes into RecordStartFragment's option arrays, with defaults 2 and
      // 0.
      int index = AppConfig.getInstance().getValue(PreferencesKeys.intKey("record_sample_rate_hz"), 2);
      // The Hz suffix is stripped before parsing, so an entry such as 44100Hz gives 44100.
      int sampleRate = Integer.parseInt(RecordStartFragment.sampleRateInHzs[index].replace("Hz", ""));
      // The Kbps suffix is stripped and the number multiplied by 1000, then divided by 1000 again
      // at the call. For example, 128Kbps becomes 128000 and then 128.
      int bitRate = Integer.parseInt(RecordStartFragment.bits[
          AppConfig.getInstance().getValue(PreferencesKeys.intKey("record_bit"), 0)].replace("Kbps", "")) * 1000;
      // Runs once after a 500 ms delay. The state flags change only when onStartRecord is called
      // back.
      audioRecorder.startRecording(filePath, sampleRate, channelCount, bitRate / 1000);
    });
  }

  private void pauseRecording() {
    // Because of this guard, a phone event before starting or while already paused does nothing.
    if (!recordingBegan) return;
    audioRecorder.pauseRecording();
    AudioPlayManager.getInstance().playAuditory(R.raw.end_tone);
  }

  private void restartRecording() {
    if (!recordingPause) return;
    audioRecorder.resumeRecording();
    AudioPlayManager.getInstance().playAuditory(R.raw.start_tone);
  }

  private void seekToPosition(int tabIndex) {
  }

  private void setVolume(int index) {
  }

  private void switchEcho() {

  }

  private void replay() {

  }

  private void setDurationInfo(long duration) {
    // stopRecording compares this stored value with 2000 ms, and onStopRecord passes it to
    // RecordMoreActivity.
    this.duration = duration;
    // Milliseconds become minutes and seconds, so 125000 ms prints as 02 : 05. Minutes do not
    // wrap, so 3600000 ms prints as 60 : 00.
    binding.textDuration.setText(String.format(
        Locale.CHINA,
        "%02d : %02d",
        duration/1000/60, duration/1000%60
    ));
  }

  private void handleTapGesture() {
    // Each tap vibrates for 500 ms, then chooses an action from the flags: start if never started,
    // pause if recording, otherwise resume.
    ToolUtil.vibrate(this,500);
    if (recordingReleased) beganRecording();
    else if (recordingBegan) pauseRecording();
    else restartRecording();
  }

  private void handleScrollGesture(MotionEvent motionEvent, TouchEventInfoTracker.TouchEventInfo touchEventInfo) {
  }

  private void stopRecording(boolean giveUp) {
    if (!giveUp) {
      // The state is captured before pausing, so a declined dialog resumes only a recording that
      // was running; a recording that was already paused stays paused.
      boolean wasRecording = recordingBegan;
      if (recordingBegan) pauseRecording();

      // 录音时间不足2秒时提示此次录音不会保存
      interval(500, 500, 1, aLong -> {
        if (duration < 2000) {
          ConfirmDialog.open(this, "本次录音不足2秒，结束录音将不会保存，是否继续？", confirmed -> {
            // Under 2 seconds, confirming stops with giveUp true, so onStopRecord deletes the file
            // instead of opening the save screen.
            if (confirmed) audioRecorder.stopRecording(true);
            else if (wasRecording) restartRecording();
          });
        } else {
          ConfirmDialog.open(this, "确定要结束录音吗？", confirmed -> {
            // Confirming stops with giveUp false, so onStopRecord opens RecordMoreActivity.
            if (confirmed) audioRecorder.stopRecording(false);
            else if (wasRecording) restartRecording();
          });
        }
      });
    } else {
      // Discarding skips both the pause and the dialog.
      audioRecorder.stopRecording(true);
    }
  }

  @Override
  public void onStartRecord(File file) {
    // Background audio starts from position 0 together with the voice.
    recordingBegan = true;
    recordingPause = false;
    recordingReleased = false;
    if (bgFile != null) {
      AudioPlayManager.getInstance().appendSourceAndPlay(
          0, bgFile.getName(), bgFile.getAbsolutePath(), true
      );
    } else if (recordWithLaneIndex >= 0 && recordWithLane) {
      HAEAudioManager.getInstance().initRecordWithPlayLane(recordWithLaneIndex);
      HAEAudioManager.getInstance().seekToAndPlay(0);
    }
  }

  @Override
  public void onPauseRecord() {
    // The background file or lane pauses together with the voice.
    recordingBegan = false;
    recordingPause = true;
    recordingReleased = false;
    if (bgFile != null) {
      AudioPlayManager.getInstance().pause();
    } else if (recordWithLaneIndex >= 0 && recordWithLane) {
      HAEAudioManager.getInstance().pauseNoSpeaker();
    }
  }

  @Override
  public void onResumeRecord() {
    // Playback of the background file or lane resumes from where onPauseRecord left it.
    recordingBegan = true;
    recordingPause = false;
    recordingReleased = false;
    if (bgFile != null) {
      AudioPlayManager.getInstance().start();
    } else if (recordWithLaneIndex >= 0 && recordWithLane) {
      HAEAudioManager.getInstance().play();
    }
  }

  @Override
  public void onRecordProgress(long mills, int amp) {
    // Only the elapsed time is used; amp is not read.
    setDurationInfo(mills);
  }

  @Override
  public void onStopRecord(File file, boolean giveUp) {
    // 释放电源锁
    if (wakeLock != null) {
      // The lock is released here as well as in onDestroy, and nulling it keeps onDestroy from
      // releasing it a second time.
      wakeLock.release();
      wakeLock = null;
    }
    // 重置录音状态
    recordingBegan = false;
    recordingPause = false;
    recordingReleased = false;
    // 跳转保存录音，放弃时删除录音文件
    if (!giveUp) {
      // The save screen receives the options this screen was started with, plus the last recorded
      // duration.
      RecordMoreActivity.intentActivity(
          this, filePath, duration, echo,
          bgFile == null ? null : bgFile.getAbsolutePath(), recordWithLaneIndex, recordWithLane
      );
    } else FileUtils.deleteFile(file);
    // 暂停背景音播放
    if (bgFile != null) {
      AudioPlayManager.getInstance().pause();
    } else if (recordWithLaneIndex >= 0 && recordWithLane) {
      HAEAudioManager.getInstance().pauseNoSpeaker();
    }
    // The screen closes after either path, and onDestroy then releases the player or recovers the
    // lane.
    finish();
  }

  @Override
  public void onError(String message) {
    // The message is spoken, then the recording stops as discarded, so onStopRecord deletes the
    // file when it is called back.
    Fusion.syncTTS(message);
    stopRecording(true);
  }
}
