// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the export settings (encode format 86017 MP3 / 65536 WAV / 86028 FLAC, rate, channels).
package com.huawei.hms.audioeditor.sdk.bean;

public class HAEAudioProperty {
    private int encodeFormat;
    private int sampleRate;
    private int channels;

    public int getEncodeFormat() {
        return encodeFormat;
    }

    public void setEncodeFormat(int encodeFormat) {
        this.encodeFormat = encodeFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }
}
