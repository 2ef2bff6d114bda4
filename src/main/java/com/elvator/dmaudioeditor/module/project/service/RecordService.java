/*
 * Runs a recording session for a bound client through two worker threads, a RecordingThread and an
 * Mp3EncodeThread, which share one byte-array queue and report through recordingHandler. Client
 * commands arrive as OPTION_* messages on recordService, the same protocol as RecordPcmService
 * minus the echo command. recordingHandler turns the workers' codes into NOTIFY_* messages for the
 * client, and ENCODING_FINISHED triggers release(), which drops the threads, queue and wake lock.
 * Settings come from RecordPcmService's preference keys, and a one-second runnable reports elapsed
 * time.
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

import com.elvator.dmaudioeditor.module.project.thread.Mp3EncodeThread;
import com.elvator.dmaudioeditor.module.project.thread.RecordingThread;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.utils.AppConfig;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class RecordService extends Service {
    private RecordingThread recordingThread;
    private Mp3EncodeThread mp3EncodeThread;

    private boolean recordingRunning;
    private boolean recordingPaused;
    private long lastBeganTime;
    private long duration;
    private File saveFile;

    private int sampleRateInHz;
    private int bit;
    private int channel;

    private Messenger clientMessenger;
    /**
     * Created fresh for each start and handed to both worker threads; release() clears and
     * discards it.
     */
    private BlockingQueue<byte[]> dataQueue;

    private PowerManager.WakeLock wakeLock;
    private static final String WAKE_LOCK_TARGET = "RecordingService.class:Recording";

    private final Handler recordingHandler=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Worker codes 33 to 35 map onto NOTIFY codes 21 to 23; NOTIFY_RECORDING_BEGAN is also
            // accepted directly, and error codes are forwarded unchanged.
            switch(msg.what){
                case NOTIFY_RECORDING_BEGAN:
                case RECORDING_BEGAN:
                    sendToClient(Message.obtain(null, NOTIFY_RECORDING_BEGAN));
                    break;
                case RECORDING_PAUSE:
                    sendToClient(Message.obtain(null, NOTIFY_RECORDING_PAUSE));
                    break;
                case ENCODING_FINISHED:
                    // Together with bind and onDestroy, this is the only path that clears the
                    // thread references, so a new start waits until encoding has finished.
                    release();
                    break;
                case RECORDING_FINISHED:
                    sendToClient(Message.obtain(null, NOTIFY_RECORDING_FINISHED));
                    break;
                case NOTIFY_ERROR_ENCODING:
                case NOTIFY_ERROR_OUT_OF_DISK_SPACE:
                    sendToClient(Message.obtain(null, msg.what));
                    break;
                case NOTIFY_ERROR_UNINITIALIZED:
                    sendToClient(Message.obtain(null, msg.what));
                    break;
            }
        }
    };

    private final Handler recordService=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case OPTION_BIND_CLIENT:
                    // Binding stores the reply messenger and releases any earlier session, which
                    // sends NOTIFY_RECORDING_RELEASED to the new client.
                    clientMessenger = msg.replyTo;
                    release();
                    break;
                case OPTION_START_RECORDING:
                    // While running, a start only resumes a paused recording.
                    if(recordingRunning){
                        restartRecording();
                    }else {
                        Bundle b=msg.getData();
                        if(checkBeganParam(b)){
                            beganRecording();
                        }
                    }
                    break;
                case OPTION_PAUSE_RECORDING:
                    pauseRecording();
                    break;
                case OPTION_FINISH_RECORDING:
                    // Any non-null obj asks the encoder to delete the output.
                    stopRecording(msg.obj==null?false:true);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger=new Messenger(recordService);
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Stops with deletion requested, then releases the session.
        stopRecording(true);
        release();
        super.onDestroy();
    }

    private boolean checkBeganParam(Bundle b){
        if(b ==null){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_INVALID_PARAM));
            return false;
        }

        // Reuses RecordPcmService's preference keys and defaults, so both services share the
        // sample rate and channel settings.
        int sampleRate=AppConfig.getInstance().getValue(PreferencesKeys.intKey(RecordPcmService.RECORD_SAMPLE_RATE_HZ), RecordPcmService.RECORD_DEFAULT_HZ);
        int bitConfig= AppConfig.getInstance().getValue(PreferencesKeys.intKey(RecordPcmService.RECORD_BIT), RecordPcmService.RECORD_DEFAULT_BIT);
        int channelConfig= AppConfig.getInstance().getValue(PreferencesKeys.intKey(RecordPcmService.RECORD_CHANNEL), RecordPcmService.RECORD_DEFAULT_CHANNEL);

        sampleRateInHz= Integer.parseInt(RecordStartFragment.sampleRateInHzs[sampleRate].replace("Hz", ""));
        // A stored channel of 1 gives 1; any other value, including the default 2, gives 2.
        channel=channelConfig==1?1:2;
        // The bit value is fixed here rather than taken from the stored setting.
        bit=320;

        String filePath =b.getString("filePath", null);

        if(filePath==null){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_INVALID_PARAM));
            return false;
        }

        saveFile=new File(filePath);

        // Same path checks as RecordPcmService: an existing file that cannot be deleted, or a
        // parent that is missing and cannot be made, is reported as NOTIFY_ERROR_INVALID_PARAM.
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

        return true;
    }

    private void beganRecording(){
        // A reference left from a session not yet released blocks a new start.
        if(recordingThread!=null||mp3EncodeThread!=null){
            sendToClient(Message.obtain(null, NOTIFY_ERROR_UNRELEASED));
            return;
        }
        boolean wakeLockEnabled = getApplicationContext().checkSelfPermission(Manifest.permission.WAKE_LOCK)
                == PackageManager.PERMISSION_GRANTED;
        if(wakeLockEnabled){
            if(wakeLock==null){
                Object powerService = getSystemService(Context.POWER_SERVICE);
                if(powerService instanceof PowerManager){
                    wakeLock = ((PowerManager) powerService).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TARGET);
                }
            }
            wakeLock.acquire(Integer.MAX_VALUE);
        }

        dataQueue=new LinkedBlockingDeque<>();
        // The recording thread gets the output's directory, while the encoder gets the output file
        // itself; both share dataQueue and recordingHandler.
        recordingThread =new RecordingThread(recordingHandler, this.dataQueue, sampleRateInHz, channel, saveFile.getParent());
        recordingThread.start();
        mp3EncodeThread =new Mp3EncodeThread(recordingHandler, this.dataQueue, sampleRateInHz, channel, bit, saveFile);
        mp3EncodeThread.start();

        recordingRunning=true;
        recordingPaused=false;
        duration =0;
        lastBeganTime=System.currentTimeMillis();
        sendToClient(Message.obtain(null, NOTIFY_RECORDING_BEGAN));
        flushDurationHandler.postDelayed(flushDurationRunnable, 1000);
    }

    private void pauseRecording(){
        if(recordingThread !=null){
            // No client notice is sent here; the pause notice the client can get is
            // recordingHandler's translation of RECORDING_PAUSE.
            recordingThread.pauseRecording();
        }
        flushDurationHandler.removeCallbacks(flushDurationRunnable);
        // Banks the elapsed time of the run, e.g. a run begun at 10000 and paused at 13000 adds
        // 3000.
        duration += System.currentTimeMillis()-lastBeganTime;
        recordingPaused=true;
    }

    private void restartRecording(){
        if(!recordingPaused){
            return;
        }
        recordingPaused=false;
        if(recordingThread !=null){
            recordingThread.restartRecording();
        }
        flushDurationHandler.postDelayed(flushDurationRunnable, 1000);
        // Resetting the start time keeps the paused gap out of getDuration.
        lastBeganTime=System.currentTimeMillis();
    }

    private void stopRecording(boolean deleteRecording){
        // Unlike RecordPcmService, nothing is sent when no recording is running.
        if(!recordingRunning){
            return;
        }
        // While an encoder thread exists the wake lock is kept, and release() drops it once
        // ENCODING_FINISHED arrives.
        if(wakeLock!=null&&mp3EncodeThread==null){
            wakeLock.release();
            wakeLock=null;
        }
        if(recordingThread !=null){
            recordingThread.stopRecording();
        }
        if(mp3EncodeThread !=null){
            // The delete decision is handed to the encoder; this method leaves the file alone.
            mp3EncodeThread.stopEncoding(deleteRecording);
        }
        flushDurationHandler.removeCallbacks(flushDurationRunnable);
        // Thread references remain set, so beganRecording refuses until release() runs.
        recordingRunning=false;
    }

    private void release(){
        recordingThread = null;
        mp3EncodeThread = null;
        duration =0;
        if(dataQueue!=null){
            dataQueue.clear();
        }
        dataQueue=null;
        flushDurationHandler.removeCallbacks(flushDurationRunnable);
        recordingRunning=false;
        if(wakeLock!=null){
            wakeLock.release();
            wakeLock=null;
        }
        // Sent on every release, including the one triggered by OPTION_BIND_CLIENT.
        sendToClient(Message.obtain(null, NOTIFY_RECORDING_RELEASED));
    }

    private final Runnable flushDurationRunnable=new Runnable() {
        @Override
        public void run() {
            // Ticks stop on pause, stop and release, so getDuration always measures an active run.
            sendToClient(Message.obtain(null, NOTIFY_RECORDING_DURATION, getDuration()));
            flushDurationHandler.postDelayed(this, 1000);
        }
    };

    private final Handler flushDurationHandler=new Handler(Looper.myLooper());

    private long getDuration(){
        long dur= duration;
        dur+=(System.currentTimeMillis()-lastBeganTime);
        return dur;
    }

    private void sendToClient(Message msg){
        // Nothing is sent until OPTION_BIND_CLIENT has supplied a reply messenger.
        if(clientMessenger==null){
            return;
        }
        try {
            clientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static final int OPTION_BIND_CLIENT = 0;

    public static final int OPTION_START_RECORDING = 1;
    public static final int OPTION_PAUSE_RECORDING = 2;
    public static final int OPTION_FINISH_RECORDING = 3;

    /**
     * Internal codes handled by recordingHandler, distinct from the NOTIFY_* codes sent to the
     * client.
     */
    public static final int RECORDING_BEGAN = 33;
    public static final int RECORDING_PAUSE = 34;
    public static final int RECORDING_FINISHED = 35;
    public static final int ENCODING_FINISHED = 49;

    /**
     * The values match RecordPcmService's codes of the same name.
     */
    public static final int NOTIFY_ERROR_INVALID_PARAM = 0;
    public static final int NOTIFY_ERROR_UNINITIALIZED = 17;
    public static final int NOTIFY_ERROR_UNRELEASED = 18;
    public static final int NOTIFY_RECORDING_BEGAN = 21;
    public static final int NOTIFY_RECORDING_PAUSE = 22;
    public static final int NOTIFY_RECORDING_FINISHED = 23;
    public static final int NOTIFY_ERROR_OUT_OF_DISK_SPACE = 19;
    public static final int NOTIFY_ERROR_ENCODING = 20;
    public static final int NOTIFY_RECORDING_DURATION = 24;
    public static final int NOTIFY_RECORDING_RELEASED = 25;

}
