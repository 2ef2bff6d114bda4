/*
 * Turns a raw PCM file into a WAV file by writing a 44-byte RIFF header and then copying the PCM
 * bytes unchanged. convertWaveFile works out the channel count, bit depth and byte rate, measures
 * the PCM file, and asks header to fill the fields. putStr and putInt write the tags and the
 * little-endian numbers into that header.
 */
package com.elvator.dmaudioeditor.utils;

import android.media.AudioFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 为 PCM 裸数据加上 WAV 文件头
 */
public class PCMToWav {

    /**
     * @param channelConfig AudioFormat.CHANNEL_IN_MONO / CHANNEL_IN_STEREO
     * @param audioFormat   AudioFormat.ENCODING_PCM_16BIT(2) / ENCODING_PCM_8BIT(3)
     * @return wav 文件路径；转换失败抛出 IllegalStateException
     */
    public static String convertWaveFile(String pcmPath, String wavPath, int sampleRate, int channelConfig, int audioFormat) {
        // Any channel configuration other than stereo is written as mono.
        int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        // Any encoding other than 8-bit is written as 16-bit.
        int bits = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        // The long cast keeps the product from overflowing int. For example, 44100 Hz stereo
        // 16-bit gives 44100 * 2 * 16 / 8 = 176400 bytes per second.
        long byteRate = (long) sampleRate * channels * bits / 8;
        try (FileInputStream in = new FileInputStream(pcmPath); OutputStream out = new FileOutputStream(wavPath)) {
            // The PCM size is read before copying, because the header that holds it must be
            // written ahead of the data.
            long dataLen = in.getChannel().size();
            out.write(header(dataLen, sampleRate, channels, bits, byteRate));
            in.transferTo(out);
            return wavPath;
        } catch (IOException e) {
            // Both streams are already closed by try-with-resources; the IOException is rethrown
            // unchecked with its message kept.
            throw new IllegalStateException("PCM 转 WAV 失败：" + e.getMessage(), e);
        }
    }

    private static byte[] header(long dataLen, int sampleRate, int channels, int bits, long byteRate) {
        byte[] h = new byte[44];
        putStr(h, 0, "RIFF");
        // RIFF chunk size: the data length plus the 36 header bytes that follow this field.
        putInt(h, 4, dataLen + 36, 4);
        putStr(h, 8, "WAVE");
        putStr(h, 12, "fmt ");
        // fmt chunk length 16, then audio format 1 (uncompressed PCM).
        putInt(h, 16, 16, 4);
        putInt(h, 20, 1, 2);
        putInt(h, 22, channels, 2);
        putInt(h, 24, sampleRate, 4);
        putInt(h, 28, byteRate, 4);
        // Block align: bytes per sample frame. For example, stereo 16-bit gives 2 * 16 / 8 = 4.
        putInt(h, 32, channels * bits / 8, 2);
        putInt(h, 34, bits, 2);
        putStr(h, 36, "data");
        putInt(h, 40, dataLen, 4);
        return h;
    }

    /**
     * Copies exactly four chars as single bytes, so the tags must be four ASCII characters.
     */
    private static void putStr(byte[] h, int off, String s) {
        for (int i = 0; i < 4; i++) {
            h[off + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Writes the lowest byte first (little-endian). For example, 176400 = 0x2B110 is stored as 10
     * B1 02 00.
     */
    private static void putInt(byte[] h, int off, long v, int len) {
        for (int i = 0; i < len; i++) {
            h[off + i] = (byte) (v >> (8 * i));
        }
    }
}
