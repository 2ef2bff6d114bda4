// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// AI dubbing. Huawei's cloud voices are not reachable here; the text is spoken by Debian's espeak-ng
// (Mandarin voices, pitch by voice type), turned into 16 kHz mono 16-bit PCM by ffmpeg and handed
// out in chunks. Playback is a stand-in that only takes the audio's time and reports the events
// (1 play start, 2 resume, 3 pause, 4 play end, 7 synthesis finished).
package com.huawei.hms.audioeditor.sdk.engine.dubbing;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HAEAiDubbingEngine {
    public static final int EVENT_PLAY_START = 1;
    public static final int EVENT_PLAY_RESUME = 2;
    public static final int EVENT_PLAY_PAUSE = 3;
    public static final int EVENT_PLAY_STOP = 4;
    public static final int EVENT_SYNTHESIS_COMPLETE = 7;
    /** 错误码：文本为空 / 合成失败 */
    public static final int ERROR_EMPTY_TEXT = 11301;
    public static final int ERROR_SYNTHESIS = 11399;

    private static final int RATE = 16000;

    private HAEAiDubbingConfig config;
    private HAEAiDubbingCallback callback;
    private volatile Thread worker;
    private volatile boolean paused;

    public HAEAiDubbingEngine(HAEAiDubbingConfig config) {
        this.config = config == null ? new HAEAiDubbingConfig() : config;
    }

    public void setAiDubbingCallback(HAEAiDubbingCallback callback) {
        this.callback = callback;
    }

    /** 名称为音色编号：奇数女声、偶数男声 */
    public List<HAEAiDubbingSpeaker> getSpeakers() {
        List<HAEAiDubbingSpeaker> list = new ArrayList<>();
        list.add(new HAEAiDubbingSpeaker("1", "zh-Hans", "知心女声"));
        list.add(new HAEAiDubbingSpeaker("2", "zh-Hans", "沉稳男声"));
        list.add(new HAEAiDubbingSpeaker("3", "zh-Hans", "甜美女声"));
        list.add(new HAEAiDubbingSpeaker("4", "zh-Hans", "浑厚男声"));
        list.add(new HAEAiDubbingSpeaker("5", "en", "English female"));
        list.add(new HAEAiDubbingSpeaker("6", "en", "English male"));
        return list;
    }

    public void updateConfig(HAEAiDubbingConfig config) {
        if (config != null) this.config = config;
    }

    /**
     * This stub ignores mode: each call first stops any running task and then starts a new one,
     * whereas the kit's engine reads mode to choose between queueing the text behind current
     * speech and flushing it.
     */
    public String speak(String text, int mode) {
        stop();
        String taskId = UUID.randomUUID().toString();
        HAEAiDubbingConfig cfg = config;
        HAEAiDubbingCallback cb = callback;
        Thread t = new Thread(() -> run(taskId, text, cfg, cb), "HAE-dubbing");
        worker = t;
        t.start();
        return taskId;
    }

    private void run(String taskId, String text, HAEAiDubbingConfig cfg, HAEAiDubbingCallback cb) {
        if (text == null || text.trim().isEmpty()) {
            if (cb != null) cb.onError(taskId, new HAEAiDubbingError(ERROR_EMPTY_TEXT, "文本为空"));
            return;
        }
        byte[] pcm;
        File wav = null;
        try {
            wav = File.createTempFile("dubbing", ".wav");
            boolean female = cfg.type % 2 == 1;
            String voice = (cfg.language != null && cfg.language.startsWith("en") ? "en" : "cmn") + (female ? "+f3" : "+m3");
            int wpm = Math.max(80, Math.min(450, 175 * cfg.speed / 100));
            int amp = Math.max(0, Math.min(200, 100 * cfg.volume / 200));
            int pitch = female ? 60 + (cfg.type / 2) * 5 : 35 - (cfg.type / 2) * 5;
            Process p = new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(wpm), "-a", String.valueOf(amp),
                    "-p", String.valueOf(Math.max(0, pitch)), "-w", wav.getPath(), text).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("espeak-ng failed");
            Process f = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-i", wav.getPath(),
                    "-f", "s16le", "-ac", "1", "-ar", String.valueOf(RATE), "pipe:1").start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = f.getInputStream()) {
                in.transferTo(out);
            }
            if (f.waitFor() != 0) throw new IllegalStateException("ffmpeg failed");
            pcm = out.toByteArray();
        } catch (Exception e) {
            if (cb != null && worker == Thread.currentThread()) cb.onError(taskId, new HAEAiDubbingError(ERROR_SYNTHESIS, String.valueOf(e.getMessage())));
            return;
        } finally {
            if (wav != null) wav.delete();
        }
        if (cb == null || worker != Thread.currentThread()) return;
        int chunk = RATE * 2 / 5;
        for (int off = 0; off < pcm.length; off += chunk) {
            int len = Math.min(chunk, pcm.length - off);
            byte[] part = new byte[len];
            System.arraycopy(pcm, off, part, 0, len);
            cb.onAudioAvailable(taskId, new HAEAiDubbingAudioInfo(part), off, new Pair<>(0, text.length()), null);
        }
        cb.onEvent(taskId, EVENT_SYNTHESIS_COMPLETE, null);
        cb.onRangeStart(taskId, 0, text.length());
        cb.onEvent(taskId, EVENT_PLAY_START, null);
        long remain = pcm.length * 1000L / (RATE * 2);
        try {
            while (remain > 0) {
                Thread.sleep(50);
                if (!paused) remain -= 50;
            }
        } catch (InterruptedException e) {
            return;
        }
        if (worker == Thread.currentThread()) {
            worker = null;
            cb.onEvent(taskId, EVENT_PLAY_STOP, null);
        }
    }

    public void pause() {
        if (worker != null && !paused) {
            paused = true;
            if (callback != null) callback.onEvent(null, EVENT_PLAY_PAUSE, null);
        }
    }

    public void resume() {
        if (worker != null && paused) {
            paused = false;
            if (callback != null) callback.onEvent(null, EVENT_PLAY_RESUME, null);
        }
    }

    public void stop() {
        paused = false;
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
    }

    public void shutdown() {
        stop();
        callback = null;
    }
}
