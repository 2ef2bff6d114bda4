// Stand-in for iFlytek SparkChain (com.iflytek.sparkchain, not served by any registry): its cloud
// speech synthesis. The text is spoken by Debian's espeak-ng (a voice variant chosen from the
// speaker name; speed, volume and pitch 0..100 with 50 normal; the scene sets the pace), and
// ffmpeg turns it into 16-bit little-endian PCM at the requested sample rate and channel count,
// with the built-in background sound 1 or 2 mixed in. The PCM arrives in chunks on a worker
// thread; the last chunk has status 2.
package com.iflytek.sparkchain.core.tts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TTS {
    /** 错误码：合成失败 */
    public static final int ERROR_SYNTHESIS = 18000;
    private static final String[] VARIANTS = {"f1", "f2", "f3", "f4", "m1", "m2", "m3", "m4"};

    private final String vcn;
    private int speed = 50, volume = 50, pitch = 50, sampleRate = 16000, channels = 1, bgs, scn;
    private TTSCallbacks callbacks;
    private volatile Thread worker;

    public TTS(String vcn) {
        this.vcn = vcn == null ? "" : vcn;
    }

    public void speed(int speed) {
        this.speed = speed;
    }

    public void volume(int volume) {
        this.volume = volume;
    }

    public void pitch(int pitch) {
        this.pitch = pitch;
    }

    public void sampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void channels(int channels) {
        this.channels = channels;
    }

    public void bgs(int bgs) {
        this.bgs = bgs;
    }

    public void scn(int scn) {
        this.scn = scn;
    }

    public void registerCallbacks(TTSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** 异步合成；0 表示已开始 */
    public int aRun(String text) {
        if (text == null || text.trim().isEmpty() || sampleRate <= 0 || channels <= 0) {
            return -1;
        }
        Thread t = new Thread(() -> run(text), "SparkChain-tts");
        worker = t;
        t.start();
        return 0;
    }

    public void stop() {
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
    }

    private void run(String text) {
        TTSCallbacks cb = callbacks;
        File wav = null;
        byte[] pcm;
        try {
            wav = File.createTempFile("spark", ".wav");
            double pace = scn == 1 ? 0.9 : scn == 3 ? 1.1 : scn == 4 ? 1.15 : 1.0;
            int wpm = (int) (175 * Math.pow(2, (speed - 50) / 50.0) * pace);
            String voice = "cmn+" + VARIANTS[Math.floorMod(vcn.hashCode(), VARIANTS.length)];
            Process p = new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(wpm),
                    "-a", String.valueOf(Math.max(0, Math.min(200, volume * 2))),
                    "-p", String.valueOf(Math.max(0, Math.min(99, pitch))), "-w", wav.getPath(), text)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("espeak-ng 合成失败");
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-nostdin", "-i", wav.getPath()));
            if (bgs == 1 || bgs == 2) {
                String bed = bgs == 1 ? "anoisesrc=color=brown:amplitude=0.03" : "sine=frequency=220,volume=0.04";
                cmd.addAll(List.of("-f", "lavfi", "-i", bed, "-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first:normalize=0"));
            }
            cmd.addAll(List.of("-f", "s16le", "-ar", String.valueOf(sampleRate), "-ac", String.valueOf(channels), "pipe:1"));
            Process f = new ProcessBuilder(cmd).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = f.getInputStream()) {
                in.transferTo(out);
            }
            if (f.waitFor() != 0) throw new IllegalStateException("ffmpeg 转换失败");
            pcm = out.toByteArray();
        } catch (Exception e) {
            if (cb != null && worker == Thread.currentThread()) cb.onError(new TTSError(ERROR_SYNTHESIS, String.valueOf(e.getMessage())), null);
            return;
        } finally {
            if (wav != null) wav.delete();
        }
        int chunk = sampleRate * channels * 2 / 5;
        for (int off = 0; off < pcm.length; off += chunk) {
            if (cb == null || worker != Thread.currentThread()) return;
            int len = Math.min(chunk, pcm.length - off);
            byte[] part = new byte[len];
            System.arraycopy(pcm, off, part, 0, len);
            cb.onResult(new TTSResult(off + len >= pcm.length ? 2 : 1, part), null);
        }
        if (pcm.length == 0 && cb != null) cb.onResult(new TTSResult(2, new byte[0]), null);
    }

    public static class TTSResult {
        private final int status;
        private final byte[] data;

        TTSResult(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        public int getStatus() {
            return status;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class TTSError {
        private final int code;
        private final String errMsg;

        TTSError(int code, String errMsg) {
            this.code = code;
            this.errMsg = errMsg;
        }

        public int getCode() {
            return code;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }
}
