/*
 * Records PCM audio to a file for a bound client, driven by Messenger commands and answering with
 * NOTIFY_* messages. The client binds, sends OPTION_BIND_CLIENT with a replyTo messenger, then
 * sends OPTION_START_RECORDING with a bundle. Start reads saved preferences and the bundle,
 * creates an AudioUtils to record, holds a wake lock, and may play a background file or a project
 * lane alongside. Pause, resume, stop and release keep recordingRunning, recordingPaused, duration
 * and lastBeganTime in step, while a one-second runnable reports elapsed time. All handlers use
 * the constructing thread's looper, so commands and ticks run one at a time.
 */
package com.elvator.dmaudioeditor.module.project.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.dmaudioeditor.module.project.impl.AudioPlayManager;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.module.project.utils.AudioUtils;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.support.Fusion;

import java.io.File;

public class RecordPcmService extends Service {

    /**
     * Set from a started recording until release(); beganRecording refuses to start while it is
     * non-null.
     */
    private AudioUtils audioUtils;
    private boolean recordingRunning;
    private boolean recordingPaused;
    /**
     * duration holds milliseconds banked from finished runs, and lastBeganTime is when the current
     * run began, so elapsed time is duration plus now minus lastBeganTime.
     */
    private long lastBeganTime;
    private long duration;
    private File saveFile;
    private File bgFile;

    private int sampleRateInHz;
    private int bit;
    private int channel;
    private boolean enableProcess;
    private boolean enableEchoCancel;
    private boolean openEcho;

    private Messenger clientMessenger;
    private PowerManager.WakeLock wakeLock;
    private static final String WAKE_LOCK_TARGET = "RecordingService.class:Recording";

    /**
     * 接收客户端发来的录音操作指令
     */
    private final Handler recordService=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what using the OPTION_* codes; any other code is ignored.
            switch(msg.what){
                case OPTION_BIND_CLIENT://绑定对象
                    // Binding stores the reply messenger and then releases any earlier session, so
                    // a rebind stops an active recording and the new client gets
                    // NOTIFY_RECORDING_RELEASED.
                    clientMessenger = msg.replyTo;
                    release();
                    break;
                case OPTION_START_RECORDING://开始录音，需参数配置
                    // A second start while running only resumes a paused recording, and the bundle
                    // is ignored.
                    if(recordingRunning){//已经在录音了 ，更改状态为录音
                        restartRecording();
                    }else {//第一次创建录音
                        Bundle b=msg.getData();
                        if(checkBeganParam(b)){//处理参数配置，将传入的所有录音参数统一处理
                            beganRecording();//开始录音
                        }
                    }
                    break;
                case OPTION_PAUSE_RECORDING://暂停录音
                    pauseRecording();
                    break;
                case OPTION_FINISH_RECORDING://停止录音
                    // Any non-null obj means the recorded file is deleted; a null obj keeps it.
                    stopRecording(msg.obj==null?false:true);
                    break;
                case OPTION_ECHO_RECORDING://回音开关
                    // obj must be a non-null Boolean, since it is unboxed.
                    optionEcho((Boolean) msg.obj);
                    break;
            }
        }
    };

    private int recordWithLaneIndex=-1;//录音轨道
    private boolean recordWithLane=false;//是否用于录音

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps the same recordService handler, so every client's commands reach one
        // session.
        Messenger messenger=new Messenger(recordService);
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Discards an unfinished recording (delete flag true) before releasing the recorder, wake
        // lock and playback.
        stopRecording(true);
        release();
        super.onDestroy();
    }

    /**
     * Loads settings and bundle values into fields; returns false after sending
     * NOTIFY_ERROR_INVALID_PARAM when the bundle or filePath is missing, an existing file cannot
     * be deleted, or the parent directory is absent or cannot be made.
     */
    private boolean checkBeganParam(Bundle b){
        if(b ==null){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_INVALID_PARAM));
            return false;
        }

        // Sample rate and bit settings are stored as indices into RecordStartFragment's arrays,
        // channel as the raw value; the defaults apply when a key is unset.
        int sampleRate=AppConfig.getInstance().getValue(PreferencesKeys.intKey(RECORD_SAMPLE_RATE_HZ), RECORD_DEFAULT_HZ);
        int channelConfig= AppConfig.getInstance().getValue(PreferencesKeys.intKey(RECORD_CHANNEL), RECORD_DEFAULT_CHANNEL);
        int bitConfig= AppConfig.getInstance().getValue(PreferencesKeys.intKey(RECORD_BIT), RECORD_DEFAULT_BIT);
        boolean enableProcessConfig= AppConfig.getInstance().getValue(PreferencesKeys.booleanKey(RECORD_PROCESS), true);
        boolean enableEchoConfig= AppConfig.getInstance().getValue(PreferencesKeys.booleanKey(RECORD_ECHO_CANCEL), true);

        // The unit suffix is stripped before parsing, e.g. an entry "16000Hz" gives 16000; an
        // index outside the array throws.
        sampleRateInHz= Integer.parseInt(RecordStartFragment.sampleRateInHzs[sampleRate].replace("Hz", ""));
        channel=channelConfig;
        bit=Integer.parseInt(RecordStartFragment.bits[bitConfig].replace("Kbps", ""));
        enableProcess=enableProcessConfig;
        enableEchoCancel=enableEchoConfig;

        String filePath =b.getString("filePath", null);

        if(filePath==null){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_INVALID_PARAM));
            return false;
        }

        saveFile=new File(filePath);

        // An existing file at the path is removed so the recording starts from an empty file.
        if(saveFile.exists()&&!saveFile.delete()){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_INVALID_PARAM));
            return false;
        }
        if(saveFile.getParentFile()==null){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_INVALID_PARAM));
            return false;
        }
        if(!saveFile.getParentFile().exists()&&!saveFile.getParentFile().mkdirs()){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_INVALID_PARAM));
            return false;
        }

        String bgFilePath = b.getString("record_bg_filepath", null);
        // Reset on each start so a path from an earlier session cannot linger; an empty or
        // nonexistent path leaves it null, which lets lane playback be chosen instead.
        bgFile=null;
        if(!Fusion.isEmpty(bgFilePath)){
            File f=new File(bgFilePath);
            if(f.exists()){
                bgFile=f;
            }
        }

        // Echo defaults to on, the lane index to -1 and the lane flag to false when the bundle
        // lacks them.
        openEcho = b.getBoolean(RECORD_ECHO, true);
        recordWithLaneIndex = b.getInt("record_bg_with_lane", -1);
        recordWithLane = b.getBoolean("record_with_lane", false);

        return true;
    }

    private void beganRecording(){
        // audioUtils is cleared only by release(), so after a stop a new start is refused until
        // OPTION_BIND_CLIENT or onDestroy has run release().
        if(audioUtils!=null){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_UNRELEASED));
            return;
        }
        //获取设备唤醒锁
        boolean wakeLockEnabled = getApplicationContext().checkSelfPermission(Manifest.permission.WAKE_LOCK)
                == PackageManager.PERMISSION_GRANTED;
        if(wakeLockEnabled){
            if(wakeLock==null){
                Object powerService = getSystemService(Context.POWER_SERVICE);
                if(powerService instanceof PowerManager){
                    wakeLock = ((PowerManager) powerService).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TARGET);
                }
            }
            // The timeout is Integer.MAX_VALUE milliseconds; stopRecording or release() drops the
            // lock earlier.
            wakeLock.acquire(Integer.MAX_VALUE);
        }

        audioUtils=new AudioUtils();
        // Applies the bundle's echo choice to the new AudioUtils before recording begins.
        optionEcho(openEcho);//设置回音开关

        audioUtils.recordAndPlayPCM(enableProcess, enableEchoCancel, sampleRateInHz, bit, 20,
                channel, saveFile.getAbsolutePath());

        // Timing starts here; the first duration tick is sent one second later.
        recordingRunning=true;
        recordingPaused=false;
        duration =0;
        lastBeganTime=System.currentTimeMillis();
        sendToClient(Message.obtain(null, NOTIFY_RECORDING_BEGAN));
        flushDurationHandler.postDelayed(flushDurationRunnable, 1000);

        // A background file takes precedence; lane playback runs only without one, and only when
        // the lane index is non-negative and the lane flag is set. Pause, resume, stop and release
        // repeat the same choice.
        if(bgFile!=null){
            AudioPlayManager.getInstance().appendSourceAndPlay(0, bgFile.getName(), bgFile.getAbsolutePath(), true);
        }else {
            if(recordWithLaneIndex >=0 && recordWithLane){
                HAEAudioManager.getInstance().initRecordWithPlayLane(recordWithLaneIndex);
                HAEAudioManager.getInstance().seekToAndPlay(0);

            }
        }
    }

    private void pauseRecording(){
        if(audioUtils !=null){
            audioUtils.pauseRecord();
        }
        flushDurationHandler.removeCallbacks(flushDurationRunnable);
        recordingPaused=true;
        // Banks the time of the run just paused, e.g. a run begun at 10000 and paused at 13000
        // adds 3000.
        duration += System.currentTimeMillis()-lastBeganTime;

        if(bgFile!=null){
            AudioPlayManager.getInstance().pause();
        }else {
            if(recordWithLaneIndex >=0 && recordWithLane){
                HAEAudioManager.getInstance().pauseNoSpeaker();
            }
        }

        sendToClient(Message.obtain(null, NOTIFY_RECORDING_PAUSE));
    }

    private void restartRecording(){
        // Only a paused recording is resumed; a start while already recording does nothing.
        if(!recordingPaused){
            return;
        }
        recordingPaused=false;
        if(audioUtils !=null){
            audioUtils.restartRecord();
        }
        flushDurationHandler.postDelayed(flushDurationRunnable, 1000);
        // Resetting the start time keeps the paused gap out of getDuration: with 3000 banked, a
        // tick two seconds after resuming reports 5000.
        lastBeganTime=System.currentTimeMillis();

        if(bgFile!=null){
            AudioPlayManager.getInstance().start();
        }else {
            if(recordWithLaneIndex >=0 && recordWithLane){
                HAEAudioManager.getInstance().play();
            }
        }

        sendToClient(Message.obtain(null, NOTIFY_RECORDING_BEGAN));
    }

    private void stopRecording(boolean deleteRecording){
        // Even with nothing recording, the client still receives NOTIFY_RECORDING_FINISHED with
        // the delete flag as obj.
        if(!recordingRunning){//没在录音的时候直接返回给前台录音完成
            sendToClient(Message.obtain(null, NOTIFY_RECORDING_FINISHED, deleteRecording));
            return;
        }
        if(wakeLock!=null){//结束录音 释放设备唤醒锁
            wakeLock.release();
            wakeLock=null;
        }
        if(audioUtils!=null){
            // audioUtils stays set after a stop; only release() clears it and resets duration.
            audioUtils.stopRecordAndPlay();
        }
        flushDurationHandler.removeCallbacks(flushDurationRunnable);
        recordingRunning=false;
        if(deleteRecording&&saveFile.exists()){//删除已终止的pcm
            //noinspection ResultOfMethodCallIgnored
            saveFile.delete();
        }

        if(bgFile!=null){
            AudioPlayManager.getInstance().pause();
        }else {
            if(recordWithLaneIndex >=0 && recordWithLane){
                HAEAudioManager.getInstance().pauseNoSpeaker();
            }
        }

        sendToClient(Message.obtain(null, NOTIFY_RECORDING_FINISHED, deleteRecording));
    }

    /**
     * Stores the flag even when no AudioUtils exists, though checkBeganParam overwrites it from
     * the bundle at each start.
     */
    private void optionEcho(boolean open){
        this.openEcho =open;
        if(audioUtils !=null){
            if(open){
                audioUtils.startEcho();
            }else {
                audioUtils.stopEcho();
            }
        }
    }

    /**
     * 释放资源
     */
    private void release(){
        // After stopRecording, recordingRunning is false, so the recorder is stopped here only
        // when release() interrupts an active recording.
        if(recordingRunning&&audioUtils!=null){
            audioUtils.stopRecordAndPlay();
        }
        audioUtils=null;
        duration =0;
        flushDurationHandler.removeCallbacks(flushDurationRunnable);
        recordingRunning=false;//已录音状态置为false
        if(wakeLock!=null){//释放设备唤醒锁
            wakeLock.release();
            wakeLock=null;
        }
        // Sent even when nothing was recording, e.g. on every OPTION_BIND_CLIENT.
        sendToClient(Message.obtain(null, NOTIFY_RECORDING_RELEASED));

        if(bgFile!=null){
            AudioPlayManager.getInstance().release();
        }else {
            if(recordWithLaneIndex >= 0 && recordWithLane){
                HAEAudioManager.getInstance().recordFinishWithRecoveryLane();
            }
        }
    }

    /**
     * Reports elapsed milliseconds every second and reschedules itself; it is removed on pause,
     * stop and release, so getDuration is called only during a run.
     */
    private final Runnable flushDurationRunnable=new Runnable() {
        @Override
        public void run() {
            sendToClient(Message.obtain(null, NOTIFY_RECORDING_DURATION, getDuration()));
            flushDurationHandler.postDelayed(this, 1000);
        }
    };

    private final Handler flushDurationHandler;

    {
        // Runs during construction, before onBind can deliver any command that posts to this
        // handler.
        flushDurationHandler=new Handler(Looper.myLooper());
    }

    private long getDuration(){
        long dur= duration;
        dur+=(System.currentTimeMillis()-lastBeganTime);
        return dur;
    }

    private void sendToClient(Message msg){
        // Messages are dropped until a client has sent OPTION_BIND_CLIENT; binding alone does not
        // set the messenger.
        if(clientMessenger==null){
            return;
        }
        try {
            clientMessenger.send(msg);//bind对象返回录音状态
        } catch (RemoteException e) {
            // A failed send is printed and dropped, and the service state is left unchanged.
            e.printStackTrace();
        }
    }

    //录音参数的键
    public static final String RECORD_ECHO = "record_echo";
    /**
     * These keys name AppConfig preferences read at each start, while RECORD_ECHO above is a
     * start-bundle key.
     */
    public static final String RECORD_ECHO_CANCEL = "record_echo_cancel";
    public static final String RECORD_PROCESS = "record_process";
    public static final String RECORD_SAMPLE_RATE_HZ = "record_sample_rate_hz";
    public static final String RECORD_CHANNEL = "record_channel";
    public static final String RECORD_BIT = "record_bit";

    /**
     * RECORD_DEFAULT_HZ and RECORD_DEFAULT_BIT are array indices, not values, while
     * RECORD_DEFAULT_CHANNEL is passed to AudioUtils as it is.
     */
    public static final int RECORD_DEFAULT_HZ = 2;//采样频率
    public static final int RECORD_DEFAULT_CHANNEL = 2;
    public static final int RECORD_DEFAULT_BIT = 0;//录音存储率 bit

    /**
     * OPTION_* are msg.what codes the client sends to recordService.
     */
    public static final int OPTION_BIND_CLIENT = 0;


    public static final int OPTION_START_RECORDING = 1;
    public static final int OPTION_PAUSE_RECORDING = 2;
    public static final int OPTION_FINISH_RECORDING = 3;
    public static final int OPTION_ECHO_RECORDING = 4;


    /**
     * NOTIFY_* are msg.what codes sent back to the client; RecordService uses the same numbers for
     * the codes they share.
     */
    public static final int NOTIFY_ERROR_INVALID_PARAM = 0;
    public static final int NOTIFY_ERROR_UNRELEASED = 18;
    public static final int NOTIFY_RECORDING_BEGAN = 21;
    public static final int NOTIFY_RECORDING_PAUSE = 22;
    public static final int NOTIFY_RECORDING_FINISHED = 23;
    public static final int NOTIFY_RECORDING_DURATION = 24;
    public static final int NOTIFY_RECORDING_RELEASED = 25;


}
