/*
 * Wraps the voice-change effects of the Huawei audio editor SDK's VoiceTypeCommon, gives each one
 * a Chinese description, and maps an SDK value back to its wrapper.
 */
package com.elvator.dmaudioeditor.enums;

import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;

import java.util.Arrays;

public enum VoiceType {
    NORMAL("无", VoiceTypeCommon.NORMAL),
    SEASONED("大叔", VoiceTypeCommon.SEASONED),
    CUTE("萝莉", VoiceTypeCommon.CUTE),
    FEMALE("女声", VoiceTypeCommon.FEMALE),
    MALE("男声", VoiceTypeCommon.MALE),
    MONSTER("怪物", VoiceTypeCommon.MONSTER),
    TRILL("颤音", VoiceTypeCommon.TRILL),
    MIX("混响", VoiceTypeCommon.MIX),
    SYNTH("合成器", VoiceTypeCommon.SYNTH),
    WAR("星际战争", VoiceTypeCommon.WAR),
    CYBERPUNK("赛博朋克", VoiceTypeCommon.CYBERPUNK);

    private String description;
    private VoiceTypeCommon voiceTypeCommon;

    public String getDescription() {
        return description;
    }

    VoiceType(String description, VoiceTypeCommon voiceTypeCommon) {
        this.description = description;
        this.voiceTypeCommon = voiceTypeCommon;
    }

    public VoiceTypeCommon getVoiceTypeCommon() {
        return voiceTypeCommon;
    }

    /**
     * Returns the first constant in declaration order whose SDK value is the same instance as the
     * argument. Any value without a wrapper falls back to NORMAL instead of null, so callers
     * always get a constant.
     */
    public static VoiceType findByCommon(VoiceTypeCommon common) {
        return Arrays.stream(values())
                .filter(voiceType -> voiceType.getVoiceTypeCommon() == common)
                .findFirst()
                .orElse(NORMAL);
    }

}
