/*
 * Wraps AudioUtils in start, pause, resume and stop steps and reports each step to a
 * RecorderCallback on the main thread. A recording counts as active whenever audioUtils is
 * non-null, and the paused flag tracks pausing separately. While recording and not paused, a
 * main-looper Runnable reports elapsed time and peak amplitude every 100 ms. Stop sends one final
 * progress update before onStopRecord.
 */
package com.elvator.dmaudioeditor.module.project.service;

import android.os.Handler;
import android.os.Looper;

import com.elvator.dmaudioeditor.module.project.utils.AudioUtils;

import java.io.File;

/**
 * 录音机：在 AudioUtils 上录音，开始、暂停、继续、结束及录音进度通过 RecorderCallback 通知（主线程）。
 * 目标不是 .wav 时 AudioUtils 先录成 WAV，结束时按码率编码。
 */
public class AudioRecorder implements RecorderContract.Recorder {
    //进度刷新间隔
    private static final long PROGRESS_INTERVAL = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecorderContract.RecorderCallback callback;
    private AudioUtils audioUtils;
    private File outFile;
    private boolean paused;

    /**
     * Reschedules itself after each tick; pause and stop remove it, and start and resume only post
     * it when it is not running, so at most one chain is active.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) callback.onRecordProgress(audioUtils.getRecordedMillis(), audioUtils.getAmplitude());
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    public void setRecorderCallback(RecorderContract.RecorderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startRecording(String outputFile, int sampleRateInHz, int channel, int bit) {
        if (isRecording()) return;
        outFile = new File(outputFile);
        AudioUtils utils = new AudioUtils();
        // Starts with noise suppression and echo cancellation off and a 20 ms buffer; a non-zero
        // result leaves audioUtils null, so isRecording stays false.
        if (utils.recordAndPlayPCM(false, false, sampleRateInHz, bit, 20, channel, outputFile) != 0) {
            if (callback != null) callback.onError("录音启动失败");
            return;
        }
        audioUtils = utils;
        paused = false;
        if (callback != null) callback.onStartRecord(outFile);
        handler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
    }

    @Override
    public void pauseRecording() {
        if (!isRecording() || paused) return;
        audioUtils.pauseRecord();
        paused = true;
        handler.removeCallbacks(progressRunnable);
        if (callback != null) callback.onPauseRecord();
    }

    @Override
    public void resumeRecording() {
        if (!paused) return;
        audioUtils.restartRecord();
        paused = false;
        handler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
        if (callback != null) callback.onResumeRecord();
    }

    @Override
    public void stopRecording(boolean giveUp) {
        if (!isRecording()) return;
        handler.removeCallbacks(progressRunnable);
        audioUtils.stopRecordAndPlay();
        // stopRecordAndPlay has already joined the writer thread, so the reported millis are
        // final; amplitude is reported as 0 for this last update.
        if (callback != null) callback.onRecordProgress(audioUtils.getRecordedMillis(), 0);
        audioUtils = null;
        paused = false;
        if (callback != null) callback.onStopRecord(outFile, giveUp);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isRecording() {
        return audioUtils != null;
    }
}
