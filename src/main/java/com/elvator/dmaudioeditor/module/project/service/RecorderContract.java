/*
 * Declares a recorder abstraction: a Recorder starts, pauses, resumes and stops recording to an
 * output path and reports its paused and recording state, sending each event to the
 * RecorderCallback set on it.
 */
package com.elvator.dmaudioeditor.module.project.service;

import java.io.File;

//录音控制类
public interface RecorderContract {
    //录音回调
    interface RecorderCallback {
        void onStartRecord(File outFile);
        void onRecordProgress(long mills, int amp);
        void onPauseRecord();
        void onResumeRecord();
        void onStopRecord(File outFile, boolean giveUp);
        void onError(String msg);
    }

    //定义录音接口
    interface Recorder {
        void setRecorderCallback(RecorderCallback callback);
        void startRecording(String outputFile, int sampleRateInHz, int channel, int bit);
        void pauseRecording();
        void resumeRecording();
        void stopRecording(boolean giveUp);
        boolean isPaused();
        boolean isRecording();
    }
}
