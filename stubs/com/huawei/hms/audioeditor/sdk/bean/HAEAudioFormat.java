// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the probed format of an audio file.
package com.huawei.hms.audioeditor.sdk.bean;

public class HAEAudioFormat {
    private final String format;
    private final int sampleRate;
    private final int channels;
    private final long bitRate;
    private final boolean validAudio;

    public HAEAudioFormat(String format, int sampleRate, int channels, long bitRate, boolean validAudio) {
        this.format = format;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitRate = bitRate;
        this.validAudio = validAudio;
    }

    public String getFormat() {
        return format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public long getBitRate() {
        return bitRate;
    }

    public boolean isValidAudio() {
        return validAudio;
    }
}
