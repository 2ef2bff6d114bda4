/*
 * Java side of the native library ae, loaded once when the class is initialized. Its native
 * methods cover recording, playback of saved recordings, simultaneous record and play, echo mode,
 * and file encoding and decoding. The recording, pausing and playing flags are AtomicBoolean, so a
 * value set on one thread is seen by reads on another, as OpenSLPlayer does from its caller and
 * worker threads.
 */
package com.elvator.dmaudioeditor.module.project.utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class NativeOpenSLES {
    private static final String LIBRARY_NAME = "ae";

    static {
        // A missing or unloadable library throws UnsatisfiedLinkError here, on first use of the
        // class and before any instance exists.
        System.loadLibrary(LIBRARY_NAME);
    }
    //设置是否在录制的状态，true录制，false停止录制
    private AtomicBoolean isRecording = new AtomicBoolean(false);
    private AtomicBoolean isPausing = new AtomicBoolean(false);
    private AtomicBoolean isPlaying = new AtomicBoolean(false);

    public void setIsRecording(boolean isRecord) {
        isRecording.set(isRecord);
    }

    public boolean isRecording() {
        return isRecording.get();
    }

    public void setIsPausing(boolean isPause) {
        isPausing.set(isPause);
    }

    public boolean isPausing() {
        return isPausing.get();
    }

    public void setIsPlaying(boolean isPlay) {
        isPlaying.set(isPlay);
    }

    public boolean isPlaying() {
        return isPlaying.get();
    }

    /**
     * 开启边录边播模式
     */
    public native void startEcho();

    /**
     * 关闭边录边播模式
     */
    public native void stopEcho();

    public native int recordAndPlayPCM(boolean allowRecording, boolean allowPlaying, int rate, int channel, int format, int bufferInMilli, String fileName);

    public native int encode(String pcmFileName, String filePath);

    public native int decode(String mp3FilePath, String destFilePath);

    public native void playRecording(int rate, int bufferInMilli, int channel, String saveFileName);

    public native void stopPlaying(); // stop local recordings play

    public native void startRecording(int rate, int bufferInMilli, int channel, String saveFileName);

    public native void pauseRecord();

    public native void stopRecording();

    public native int stopRecordingAndPlaying(); //同时播放且录音，停止录音

    public native void restartRecord();
}
