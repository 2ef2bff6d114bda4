/*
 * Runs a recording screen that controls a bound RecordPcmService through Messenger messages,
 * driven by touch gestures, phone-call events and headset events. On create it binds the service,
 * reads the recording parameters from the launch intent and registers the phone and headset
 * receiver. Once connected, it hands the service a reply Messenger, and every later command goes
 * out through sendToService. Replies arrive on the main-thread handler, which keeps the began,
 * paused and released flags that decide what a tap does, and which updates the duration shown on
 * screen. Stopping sends a finish command, and the finished reply either opens RecordMoreActivity
 * with the same parameters or simply closes this screen.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.broadcast.PhoneEarPhoneReceiver;
import com.elvator.dmaudioeditor.databinding.ActivityRecordingBinding;
import com.elvator.dmaudioeditor.module.project.impl.AudioPlayManager;
import com.elvator.dmaudioeditor.module.project.service.RecordPcmService;
import com.elvator.dmaudioeditor.rx.events.PhoneEarHeadSetEvent;
import com.elvator.dmaudioeditor.rx.events.PhoneStateEvent;
import com.elvator.dmaudioeditor.utils.PermissionChecker;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;

import java.util.Locale;

public class RecorderActivity extends BaseActivity implements ServiceConnection {
    /**
     * These keys serve both as launch-intent extras read by parserRecordParam and as Bundle keys
     * in the start message sent to the service, so renaming one changes both.
     */
    public static final String KEY_FILEPATH = "filePath";
    public static final String RECORD_ECHO = "record_echo";
    public static final String RECORD_BG_FILEPATH = "record_bg_filepath";
    public static final String RECORD_BG_WITH_LANE = "record_bg_with_lane";
    public static final String RECORD_WITH_LANE = "record_with_lane";

    /**
     * onRequestPermissionsResult reacts only to this code, so the separate WAKE_LOCK request, made
     * with code 0, gets no follow-up.
     */
    private final static int REQUEST_PERMISSION_CODE = 1;
    /**
     * checkPermissions requires every entry here to be granted before gestures are registered.
     */
    private final static String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE,
    };

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendToService drops any
     * message sent while it is null.
     */
    private Messenger recordService;
    /**
     * Holds the result of bindService so onDestroy only unbinds a binding that was actually made.
     */
    private boolean recordServiceBound;

    private ActivityRecordingBinding binding;

    private String filePath;//文件的全路径
    /**
     * Last elapsed time in milliseconds reported by the service; stopRecording uses it for the
     * two-second check, and it is passed on to RecordMoreActivity.
     */
    private long duration;//录音时长
    private boolean echo;//耳机监听
    private String bgFilePath;//底轨文件路径

    /**
     * Guards registerGestureObserver, which can run on every onStart, so listeners are attached
     * only once.
     */
    private boolean gestureInitialized;
    /**
     * Set only by service replies in recordClientHandler; all three start false, so a tap before
     * the first reply neither starts, pauses nor resumes.
     */
    private boolean recordingBegan;
    private boolean recordingReleased;
    private boolean recordingPause;

    private PhoneEarPhoneReceiver phoneEarPhoneReceiver;//电话和耳机的广播

    /**
     * Short form with no backing track: null background path, lane index -1 and lane flag false.
     */
    public static void enter(Context context, String filePath, boolean echo) {
        enter(context, filePath, echo, null, -1, false);
    }

    public static void enter(Context context, String filePath, boolean echo, String bgFilePath, int recordWithLaneIndex, boolean recordWithLane) {
        Intent intent = new Intent(context, RecorderActivity.class);
        intent.putExtra(KEY_FILEPATH, filePath);
        intent.putExtra(RECORD_ECHO, echo);
        intent.putExtra(RECORD_BG_FILEPATH, bgFilePath);
        intent.putExtra(RECORD_BG_WITH_LANE, recordWithLaneIndex);
        intent.putExtra(RECORD_WITH_LANE, recordWithLane);
        context.startActivity(intent);
    }

    @SuppressLint("HandlerLeak")
    private final Handler recordClientHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Each state reply (began, paused, released) sets exactly one of the three flags and
            // clears the others. A finished reply clears all three, so the states stay mutually
            // exclusive.
            switch (msg.what) {
                case RecordPcmService.NOTIFY_RECORDING_BEGAN://开始录音
                    recordingBegan = true;
                    recordingPause = false;
                    recordingReleased = false;
                    break;
                case RecordPcmService.NOTIFY_RECORDING_FINISHED://结束录音
                    recordingBegan = false;
                    recordingPause = false;
                    recordingReleased = false;
                    // The condition holds only when obj is Boolean false; a null or true obj skips
                    // RecordMoreActivity. The screen closes in either case.
                    if ((msg.obj != null && !(boolean) msg.obj ? 0 : 1) == 0) {
                        RecordMoreActivity.intentActivity(RecorderActivity.this,
                                filePath, duration, echo,
                                bgFilePath,
                                recordWithLaneIndex,
                                recordWithLane
                        );
                    }
                    finish();
                    break;
                case RecordPcmService.NOTIFY_RECORDING_PAUSE://暂停录音
                    recordingBegan = false;
                    recordingPause = true;
                    recordingReleased = false;
                    break;
                // The service reports elapsed milliseconds here; an obj that is not a Long is
                // ignored.
                case RecordPcmService.NOTIFY_RECORDING_DURATION://时长
                    if (msg.obj instanceof Long) {
                        setDurationInfo((Long) msg.obj);
                    }
                    break;
                case RecordPcmService.NOTIFY_RECORDING_RELEASED://释放资源
                    recordingBegan = false;
                    recordingPause = false;
                    recordingReleased = true;
                    break;
                // Both error codes discard the current take, the same as the give-up gesture.
                case RecordPcmService.NOTIFY_ERROR_INVALID_PARAM:
                case RecordPcmService.NOTIFY_ERROR_UNRELEASED:
                    // 放弃本次录音
                    stopRecording(true);
                    break;
            }
        }
    };

    /**
     * Both lane fields are overwritten from the intent in onCreate; these defaults match the ones
     * parserRecordParam falls back to.
     */
    private int recordWithLaneIndex = -1;
    private boolean recordWithLane = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = ActivityRecordingBinding.inflate(getLayoutInflater());
        mEnterString = "录音主界面，" + getString(R.string.record_help_str).replace("\n", ",");
        setContentView(binding.getRoot());

        // Binding completes asynchronously; the Messenger only exists after onServiceConnected,
        // and commands sent earlier are dropped by sendToService.
        recordServiceBound = bindService(new Intent(this, RecordPcmService.class), this, Context.BIND_AUTO_CREATE);

        // 这个地方传递进来的参数，可以统一解析
        parserRecordParam(getIntent());

        // 耳机广播注册
        phoneEarPhoneReceiver = PhoneEarPhoneReceiver.registerReceiver(this);
    }

    @Override
    protected void initUIConfig() {
        super.initUIConfig();
        addObservable(PhoneStateEvent.class);
        addObservable(PhoneEarHeadSetEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof PhoneStateEvent) {
            int state = ((PhoneStateEvent) object).getState();
            // A ringing or active call pauses the take; pauseRecording ignores it when nothing is
            // currently recording.
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                pauseRecording();
            }
        } else if (object instanceof PhoneEarHeadSetEvent) {
            // 耳机的插拔状态
            int state = ((PhoneEarHeadSetEvent) object).getState();
            // State 0 means the headset was unplugged. Echo is turned off locally, and the service
            // is told to stop monitoring with OPTION_ECHO_RECORDING and false.
            if (state == 0) {
                // 没有插上的情况
                // 需要停止内录监听
                echo = false;
                Message msg = Message.obtain(null, RecordPcmService.OPTION_ECHO_RECORDING, false);
                sendToService(msg);

                AEApplication.getInstance().setHeadsetOn(false);
            } else {
                AEApplication.getInstance().setHeadsetOn(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on each start, so returning from the settings screen or the permission dialog
        // re-runs the check.
        if (checkPermissions()) {
            registerGestureObserver();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // Only the code used by checkPermissions is handled; a result for the WAKE_LOCK
                // request is ignored.
                if (checkPermissions()) {
                    registerGestureObserver();
                }
                break;
        }
    }

    private boolean checkPermissions() {
        // unauthorized lists every missing permission, and toAppInfo is what needSettingPermission
        // returns for them. If toAppInfo is non-empty, the user is offered the app details screen
        // instead of the runtime dialog.
        String[] unauthorized = PermissionChecker.unauthorized(this, PERMISSIONS);
        String[] toAppInfo = PermissionChecker.needSettingPermission(this, unauthorized);

        if (toAppInfo.length > 0) {
            ConfirmDialog.open(this,
                    String.format(
                            Locale.CHINA,
                            "下述权限(%s)已被拒绝，" +
                                    "请手动允许这些权限，以确保录音功能能够正常使用，" +
                                    "是否立即跳转到应用配置界面进行配置？",
                            PermissionChecker.permissionDisplay(unauthorized)
                    ),
                    agree -> {
                        if (agree) {
                            Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } else {
                            // Declining leaves the screen, because gestures are never registered
                            // without these permissions.
                            finish();
                        }
                    });
            return false;
        } else if (unauthorized.length > 0) {
            // The answer arrives in onRequestPermissionsResult, which calls this method again.
            ActivityCompat.requestPermissions(this, unauthorized, REQUEST_PERMISSION_CODE);
            return false;
        }
        // True only when no listed permission is missing.
        return true;
    }

    private void registerGestureObserver() {
        if (gestureInitialized) {
            return;
        }

        // WAKE_LOCK is requested separately and does not block gesture registration.
        if (!PermissionChecker.authorized(this, Manifest.permission.WAKE_LOCK)) {
            requestPermissions(new String[]{Manifest.permission.WAKE_LOCK}, 0);
        }

        // Gestures are detected on the recording view only. A tap cycles start, pause and resume
        // through handleTapGesture.
        TouchActionObserver observer = new TouchActionObserver(this, binding.viewRecording);
        observer.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_TAP, (event, info) -> handleTapGesture());
        observer.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_UP, (event, info) -> replay());
        observer.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_DOWN, (event, info) -> switchEcho());
        // A left fling discards the take without asking, while a right fling asks for confirmation
        // before stopping.
        observer.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, (event, info) -> stopRecording(true));
        observer.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_RIGHT, (event, info) -> stopRecording(false));
        observer.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_SCROLL, this::handleScrollGesture);

        gestureInitialized = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity unbinds whenever the bind call succeeded, even after
        // onServiceDisconnected has cleared the Messenger.
        if (recordServiceBound) {
            recordServiceBound = false;
            unbindService(this);
            recordService = null;
        }

        // Releases the receiver registered in onCreate.
        PhoneEarPhoneReceiver.unregisterReceiver(this, phoneEarPhoneReceiver);

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        recordService = new Messenger(service);
        // OPTION_BIND_CLIENT hands the service this activity's reply Messenger. No state or
        // duration replies can arrive until this is sent.
        Message clientMessage = Message.obtain(null, RecordPcmService.OPTION_BIND_CLIENT);
        clientMessage.replyTo = new Messenger(recordClientHandler);
        sendToService(clientMessage);

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        recordService = null;
    }

    /**
     * 录音参数接口
     */
    private void parserRecordParam(Intent intent) {
        // echo defaults to true when the extra is absent, while the lane index defaults to -1 and
        // the lane flag to false.
        filePath = intent.getStringExtra(KEY_FILEPATH);
        echo = intent.getBooleanExtra(RECORD_ECHO, true);
        bgFilePath = intent.getStringExtra(RECORD_BG_FILEPATH);
        recordWithLaneIndex = intent.getIntExtra(RECORD_BG_WITH_LANE, -1);
        recordWithLane = intent.getBooleanExtra(RECORD_WITH_LANE, false);
    }

    private void beganRecording() {
        Fusion.syncForceTTS("[p100]");
        // The start tone is queued first, and the start command is sent later from the interval
        // callback instead of immediately.
        AudioPlayManager.getInstance().playAuditory(R.raw.start_tone);
        interval(500, 500, 1, t -> {
            // A fresh start sends OPTION_START_RECORDING with the full parameter bundle. A resume
            // sends it with no bundle.
            Message message = Message.obtain(null, RecordPcmService.OPTION_START_RECORDING);
            // The bundle carries the current field values, so an echo flag turned off by a headset
            // unplug is sent as false here.
            Bundle bundle = new Bundle();
            bundle.putString(RecorderActivity.KEY_FILEPATH, filePath);
            bundle.putBoolean(RecorderActivity.RECORD_ECHO, echo);
            bundle.putString(RecorderActivity.RECORD_BG_FILEPATH, bgFilePath);
            bundle.putInt(RecorderActivity.RECORD_BG_WITH_LANE, recordWithLaneIndex);
            bundle.putBoolean(RecorderActivity.RECORD_WITH_LANE, recordWithLane);
            message.setData(bundle);
            sendToService(message);
        });
    }

    private void pauseRecording() {
        // Only acts while the service has reported a running take; otherwise no pause is sent and
        // no tone is played.
        if (!recordingBegan) {
            return;
        }
        sendToService(Message.obtain(null, RecordPcmService.OPTION_PAUSE_RECORDING));
        AudioPlayManager.getInstance().playAuditory(R.raw.end_tone);
    }

    private void restartRecording() {
        // Only acts after the service has reported a pause.
        if (!recordingPause) {
            return;
        }
        sendToService(Message.obtain(null, RecordPcmService.OPTION_START_RECORDING));
        AudioPlayManager.getInstance().playAuditory(R.raw.start_tone);
    }

    private void setDurationInfo(long duration) {
        this.duration = duration;
        // Milliseconds are truncated to whole seconds and split into minutes and seconds: 125300
        // ms gives 125 s and shows as 02 : 05. Minutes are not wrapped, so 6000000 ms shows as 100
        // : 00.
        long second = duration / 1000;
        String durationStr = String.format(Locale.CHINA, "%02d : %02d", (int) (second / 60), (int) (second % 60));
        binding.textDuration.setText(durationStr);
    }

    private void handleTapGesture() {
        // Every tap vibrates, even when no state applies. Released is checked first and starts a
        // new take, began pauses it, and any other state tries to resume.
        ToolUtil.vibrate(this, 500);
        if (recordingReleased) {
            beganRecording();
        } else if (recordingBegan) {
            pauseRecording();
        } else {
            restartRecording();
        }
    }

    private void handleScrollGesture(MotionEvent event, TouchEventInfoTracker.TouchEventInfo eventInfo) {
    }

    private void replay() {
    }

    private void switchEcho() {
    }

    private void stopRecording(boolean giveup) {
        if (!giveup) {
            // Whether a take was running is captured before pausing, so declining the dialog can
            // resume it. That resume still needs the pause reply to have arrived, since
            // restartRecording checks recordingPause.
            boolean wasRecording = recordingBegan;
            if (recordingBegan) {
                pauseRecording();
            }
            // The dialog opens from the interval callback, after the pause command has gone out.
            // For example, a duration of 1500 ms leads to the short-take dialog.
            interval(500, 500, 1, t -> {
                // The duration comes from the last NOTIFY_RECORDING_DURATION reply. Under 2000 ms
                // the take is treated as a give-up (OPTION_FINISH_RECORDING, true) if the user
                // agrees.
                if (duration < 2000){
                    ConfirmDialog.open(RecorderActivity.this, "本次录音不足2秒，结束录音将不会保存，是否继续？", agree -> {
                        if (agree) {
                            sendToService(Message.obtain(null, RecordPcmService.OPTION_FINISH_RECORDING, true));
                        } else {
                            if (wasRecording){
                                restartRecording();
                            }
                        }
                    });
                }
                else {
                    ConfirmDialog.open(RecorderActivity.this, "确定要结束录音吗？", agree -> {
                        if (agree) {
                            // A confirmed normal stop sends OPTION_FINISH_RECORDING with a null
                            // obj, unlike the give-up path.
                            sendToService(Message.obtain(null, RecordPcmService.OPTION_FINISH_RECORDING, null));
                        } else {
                            if (wasRecording){
                                restartRecording();
                            }
                        }
                    });
                }
            });
        } else {
            // The give-up path sends finish with obj true at once, without a dialog or a pause.
            sendToService(Message.obtain(null, RecordPcmService.OPTION_FINISH_RECORDING, true));
        }
    }

    private void sendToService(Message msg) {
        // Messages sent before the service connects or after it disconnects are silently
        // discarded.
        if (recordService == null) {
            return;
        }
        try {
            recordService.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged. The state flags stay unchanged, since they change only
            // on replies.
            e.printStackTrace();
        }
    }

    private void setVolume(int times) {
    }

    private void seekToPosition(int time) {
    }

}
