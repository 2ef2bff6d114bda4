// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the kit's effects, written as ffmpeg audio filters.
package com.huawei.hms.audioeditor.sdk;

public final class AudioFilters {
    private static final int[] BANDS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    private AudioFilters() {
    }

    /** 10 段均衡（-10..10 dB），左右声道分别设置；全为 0 时返回空串 */
    public static String equalizer(int[] left, int[] right) {
        if (right == null) right = left;
        if (left == null) left = right;
        if (left == null) return "";
        StringBuilder f = new StringBuilder();
        int[][] ch = {left, right};
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < Math.min(BANDS.length, ch[c].length); i++) {
                if (ch[c][i] == 0) continue;
                if (f.length() > 0) f.append('|');
                f.append("c").append(c).append(" f=").append(BANDS[i]).append(" w=").append(BANDS[i] / 2)
                        .append(" g=").append(ch[c][i]).append(" t=0");
            }
        }
        return f.length() == 0 ? "" : "aformat=channel_layouts=stereo,anequalizer=" + f;
    }

    /** 环境音效：0 广播，1 听筒，2 水下，3 留声机 */
    public static String scene(int type) {
        switch (type) {
            case 0: return "highpass=f=400,lowpass=f=5000,acompressor=threshold=0.1:ratio=6,volume=1.5";
            case 1: return "highpass=f=300,lowpass=f=3400,aformat=channel_layouts=mono";
            case 2: return "lowpass=f=450,aecho=0.8:0.7:40|80:0.4|0.25";
            case 3: return "highpass=f=250,lowpass=f=4500,vibrato=f=0.6:d=0.03,acrusher=bits=10:mix=0.3";
            default: return "";
        }
    }

    /** 声场：0 宽广，1 前置，2 聆听，3 宏大 */
    public static String soundField(int type) {
        switch (type) {
            case 0: return "aformat=channel_layouts=stereo,extrastereo=m=2.5";
            case 1: return "aformat=channel_layouts=stereo,extrastereo=m=0.4";
            case 2: return "aformat=channel_layouts=stereo,haas";
            case 3: return "aformat=channel_layouts=stereo,aecho=0.8:0.85:60|110:0.35|0.25,extrastereo=m=1.8";
            default: return "";
        }
    }

    public static String voice(VoiceTypeCommon type) {
        if (type == null) return "";
        switch (type) {
            case SEASONED: return "rubberband=pitch=0.8";
            case CUTE: return "rubberband=pitch=1.5:formant=preserved";
            case FEMALE: return "rubberband=pitch=1.3";
            case MALE: return "rubberband=pitch=0.75";
            case MONSTER: return "rubberband=pitch=0.55,aecho=0.8:0.6:30:0.3";
            case TRILL: return "vibrato=f=7:d=0.6";
            case MIX: return "aecho=0.8:0.88:60|120:0.4|0.3";
            case SYNTH: return "aphaser=type=s:speed=0.8,flanger";
            case WAR: return "flanger=delay=5:depth=8:speed=2,aecho=0.8:0.7:15:0.5";
            case CYBERPUNK: return "acrusher=bits=8:mode=log:aa=1,aphaser";
            default: return "";
        }
    }

    public static String pitchTempo(float speed, float pitch) {
        if (Math.abs(speed - 1f) < 1e-4 && Math.abs(pitch - 1f) < 1e-4) return "";
        return "rubberband=tempo=" + speed + ":pitch=" + pitch;
    }

    public static final String DENOISE = "afftdn=nf=-25";
}
