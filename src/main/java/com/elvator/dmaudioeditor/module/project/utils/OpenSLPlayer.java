/*
 * Plays a saved recording through a NativeOpenSLES instance and runs the native call on a single
 * background thread, so startToPlay returns at once. The bridge's playing flag decides whether a
 * new play is queued and whether stopPlaying calls into native code.
 */
package com.elvator.dmaudioeditor.module.project.utils;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenSLPlayer {
    private static final int DEFAULT_REC_BUFFER_IN_MILLI = 20;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final NativeOpenSLES nativeBridge = new NativeOpenSLES();

    //native接口调用播放
    public boolean startToPlay(final int sampleRate, final int channel, final String path2) {
        // True only means the task was queued, not that playback started; the playing flag is not
        // set here.
        if (nativeBridge.isPlaying()) return false;
        executor.execute(() -> {
            try {
                String path = new String(path2.getBytes(), "UTF-8");
                nativeBridge.playRecording(sampleRate, DEFAULT_REC_BUFFER_IN_MILLI, channel, path);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });
        return true;
    }

    public boolean isPlaying() {
        return nativeBridge.isPlaying();
    }

    public boolean stopPlaying() {
        if (nativeBridge.isPlaying()) {
            nativeBridge.stopPlaying();
            return true;
        }
        return false;
    }
}
