/*
 * Records 16-bit PCM from AudioRecord on a background thread into a WAV file, optionally playing
 * each chunk back through an AudioTrack. recordAndPlayPCM opens the device and file and starts the
 * thread, while pauseRecord and restartRecord only flip a flag that the thread checks.
 * stopRecordAndPlay ends the thread, which first rewrites the header with the final size. It then
 * frees the audio objects and, when the target is not .wav, encodes the temporary WAV with FFmpeg.
 * Volatile fields carry state between the caller and the recording thread.
 */
package com.elvator.dmaudioeditor.module.project.utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.coder.ffmpeg.jni.FFmpegCommand;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 边录边播（耳返）的PCM录音，与 NativeOpenSLES 同样的调用方式，用系统的 AudioRecord 实现。
 * 录下的16位PCM写成WAV文件（文件头在结束录音时补全）；保存文件不是 .wav 时先录成 WAV，
 * 结束录音时按保存文件的扩展名和码率编码。
 */
public class AudioUtils {
    private AudioRecord record;
    private AudioTrack echoTrack;
    private Thread thread;
    private volatile boolean recording;
    private volatile boolean pausing;
    private volatile boolean echo;
    private volatile long dataBytes;
    private volatile int amplitude;
    private volatile boolean failed;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    private int byteRate;
    private String fileName;
    private String wavName;
    private int kbps;

    /**
     * 开始录音
     *
     * @param process       是否降噪
     * @param echoCancel    是否回声消除
     * @param rate          采样率
     * @param bit           码率(Kbps)，编码保存文件时使用
     * @param bufferInMilli 缓冲时长(毫秒)
     * @param channel       声道数 1/2
     * @param fileName      保存文件路径
     * @return 0成功，-1失败
     */
    @SuppressLint("MissingPermission")
    public int recordAndPlayPCM(boolean process, boolean echoCancel, int rate, int bit, int bufferInMilli, int channel, String fileName) {
        int channelConfig = channel == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // Bytes per second of 16-bit PCM; for example, 44100 Hz stereo gives 44100 × 2 × 2 =
        // 176400.
        byteRate = rate * channel * 2;
        this.fileName = fileName;
        // A non-WAV target such as song.mp3 is recorded into song.mp3.wav first.
        wavName = fileName.toLowerCase().endsWith(".wav") ? fileName : fileName + ".wav";
        kbps = bit;
        // Takes the larger of the device minimum and the requested duration, e.g. 20 ms at 176400
        // bytes/s is 3528 bytes. Trimming to whole frames keeps each read on sample-frame
        // boundaries (4 bytes for stereo).
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                byteRate * bufferInMilli / 1000);
        bufferSize -= bufferSize % (channel * 2); // 整帧
        RandomAccessFile out;
        RandomAccessFile opened = null;
        try {
            record = new AudioRecord(echoCancel ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                    rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = null;
                return -1;
            }
            opened = new RandomAccessFile(wavName, "rw");
            out = opened;
            // Truncating drops any earlier content, and a placeholder header with a zero data size
            // reserves the first 44 bytes.
            out.setLength(0);
            writeWavHeader(out, rate, channel, 0);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (opened != null) {
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
            }
            if (record != null) {
                record.release();
                record = null;
            }
            return -1;
        }
        noiseSuppressor = process && NoiseSuppressor.isAvailable() ? NoiseSuppressor.create(record.getAudioSessionId()) : null;
        echoCanceler = echoCancel && AcousticEchoCanceler.isAvailable() ? AcousticEchoCanceler.create(record.getAudioSessionId()) : null;
        echoTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                channel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // Playback starts here only if startEcho was called earlier; otherwise the track stays
        // idle until startEcho plays it.
        if (echo) echoTrack.play();
        dataBytes = 0;
        failed = false;
        recording = true;
        pausing = false;
        record.startRecording();
        final int size = bufferSize;
        thread = new Thread(() -> {
            byte[] buffer = new byte[size];
            try {
                while (recording) {
                    int read = record.read(buffer, 0, size);
                    // While paused, the device is still read so its buffer keeps draining, but the
                    // chunk is discarded. Paused time therefore adds neither bytes nor duration.
                    if (read <= 0 || pausing) continue;
                    out.write(buffer, 0, read);
                    dataBytes += read;
                    int max = 0;
                    // Samples are little-endian: the low byte is masked to 0..255 and the high
                    // byte keeps its sign, e.g. bytes 0x00, 0x80 give -32768. The chunk's largest
                    // absolute value becomes the amplitude.
                    for (int i = 0; i + 1 < read; i += 2) {
                        max = Math.max(max, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
                    }
                    amplitude = max;
                    // 耳返：把录到的声音同时播放出来
                    if (echo) echoTrack.write(buffer, 0, read);
                }
                // Runs once the loop ends, rewriting the RIFF and data sizes from the final byte
                // count before the file is closed.
                writeWavHeader(out, rate, channel, dataBytes);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }, "AudioUtils-record");
        thread.start();
        return 0;
    }

    public void pauseRecord() {
        pausing = true;
    }

    public void restartRecord() {
        pausing = false;
    }

    /**
     * 停止录音并等待文件写完，需要时编码为保存文件的格式
     */
    public int stopRecordAndPlay() {
        if (thread == null) return -1;
        // Clearing the flag ends the loop after the current read. Joining waits until the header
        // is rewritten and the file closed, so the WAV is complete before any encoding starts.
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null;
        record.stop();
        record.release();
        echoTrack.release();
        if (noiseSuppressor != null) noiseSuppressor.release();
        if (echoCanceler != null) echoCanceler.release();
        noiseSuppressor = null;
        echoCanceler = null;
        if (failed) return -1;
        // The target is deleted first, so the existence and size check afterwards reflects only
        // this encoding. The temporary WAV is removed only when that check passes, and -b:a sets
        // the bitrate in kbps.
        if (!wavName.equals(fileName)) {
            File target = new File(fileName);
            target.delete();
            FFmpegCommand.runCmd(new String[]{"ffmpeg", "-y", "-i", wavName, "-b:a", kbps + "k", fileName}, null);
            if (!target.exists() || target.length() == 0) return -1;
            new File(wavName).delete();
        }
        return 0;
    }

    /**
     * 耳返开关可在开始录音前设置
     */
    public void startEcho() {
        echo = true;
        if (echoTrack != null) echoTrack.play();
    }

    public void stopEcho() {
        echo = false;
        if (echoTrack != null) echoTrack.pause();
    }

    /**
     * 已录下的时长(毫秒)，不含暂停的时间
     */
    public long getRecordedMillis() {
        // Derived from bytes written, e.g. 352800 bytes at 176400 bytes/s is 2000 ms; returns 0
        // while byteRate is still 0, before any recording has started.
        return byteRate == 0 ? 0 : dataBytes * 1000 / byteRate;
    }

    /**
     * 最近一段录音的峰值振幅
     */
    public int getAmplitude() {
        return amplitude;
    }

    /**
     * Writes the 44-byte PCM WAV header in little-endian order, which needs reverseBytes because
     * RandomAccessFile writes big-endian. The fields are chunk size 36 + data, format 1, channels,
     * rate, byte rate, block align and 16 bits. It then seeks past the data so later writes follow
     * the header or the existing audio.
     */
    private static void writeWavHeader(RandomAccessFile out, int rate, int channel, long dataBytes) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channel));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * channel * 2));
        out.writeShort(Short.reverseBytes((short) (channel * 2)));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataBytes));
        out.seek(44 + dataBytes);
    }
}
