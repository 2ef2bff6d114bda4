// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the options of the "voice version" voice changer.
package com.huawei.hms.audioeditor.sdk;

public class ChangeVoiceOption {
    public enum VoiceType { FEMALE, MALE, ROBOTS, MONSTER, CARTOON, CUTE, SEASONED }

    public enum SpeakerSex { MALE, FEMALE }

    public enum VocalPart { MIDDLE }

    private VoiceType voiceType = VoiceType.FEMALE;
    private SpeakerSex speakerSex;
    private VocalPart vocalPart;

    public void setVoiceType(VoiceType voiceType) {
        this.voiceType = voiceType;
    }

    public void setSpeakerSex(SpeakerSex speakerSex) {
        this.speakerSex = speakerSex;
    }

    public void setVocalPart(VocalPart vocalPart) {
        this.vocalPart = vocalPart;
    }

    /** 对应的 ffmpeg 滤镜：按目标音色变调，说话人性别决定升降幅度，中声部收窄频带 */
    String toFilter() {
        float pitch;
        String extra = "";
        switch (voiceType == null ? VoiceType.FEMALE : voiceType) {
            case MALE: pitch = 0.75f; break;
            case ROBOTS:
                pitch = 1f;
                extra = ",afftfilt=real='hypot(re,im)*cos(0)':imag='hypot(re,im)*sin(0)':win_size=512:overlap=0.75";
                break;
            case MONSTER: pitch = 0.55f; break;
            case CARTOON: pitch = 1.7f; break;
            case CUTE: pitch = 1.5f; break;
            case SEASONED: pitch = 0.82f; break;
            default: pitch = 1.3f; break;
        }
        if (speakerSex == SpeakerSex.FEMALE && pitch > 1f) pitch = 1f + (pitch - 1f) * 0.6f;
        if (speakerSex == SpeakerSex.MALE && pitch < 1f) pitch = 1f - (1f - pitch) * 0.6f;
        String f = "rubberband=pitch=" + pitch + extra;
        if (vocalPart == VocalPart.MIDDLE) f += ",highpass=f=150,lowpass=f=6000";
        return f;
    }
}
