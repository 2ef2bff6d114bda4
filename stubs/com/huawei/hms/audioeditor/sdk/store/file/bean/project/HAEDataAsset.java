// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the saved form of an audio asset (a fastjson bean).
package com.huawei.hms.audioeditor.sdk.store.file.bean.project;

import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

public class HAEDataAsset {
    public String path;
    public String name;
    public long startTime;
    public long endTime;
    public long trimIn;
    public float volume = 1f;
    public float speed = 1f;
    public float pitch = 1f;
    public int fadeInTimeMs;
    public int fadeOutTimeMs;
    public boolean reduceNoise;
    public String voiceType;
    public int[] eqLeftGain;
    public int[] eqRightGain;
    public int[] effectModules;

    public float getSpeed() {
        return speed;
    }

    public float getPitch() {
        return pitch;
    }

    public void setSpeed(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    public static HAEDataAsset of(HAEAudioAsset a) {
        HAEDataAsset d = new HAEDataAsset();
        d.path = a.getPath();
        d.name = a.getAudioName();
        d.startTime = a.getStartTime();
        d.endTime = a.getEndTime();
        d.trimIn = a.getTrimIn();
        d.volume = a.getVolume();
        d.speed = a.getSpeed();
        d.pitch = a.getPitch();
        d.fadeInTimeMs = a.getFadeInTimeMs();
        d.fadeOutTimeMs = a.getFadeOutTimeMs();
        d.reduceNoise = a.isReduceNoise();
        d.voiceType = a.getVoiceType() == null ? null : a.getVoiceType().name();
        if (a.getRequestParas() != null) {
            d.eqLeftGain = a.getRequestParas().getsEQLGain();
            d.eqRightGain = a.getRequestParas().getsEQRGain();
            d.effectModules = a.getRequestParas().modules();
        }
        return d;
    }

    public HAEAudioAsset toAsset(int laneIndex) {
        if (path == null) {
            return null;
        }
        HAEAudioAsset a = new HAEAudioAsset(path, 0, endTime - startTime);
        a.a(trimIn);
        a.setSpeed(speed, pitch);
        a.setStartTime(startTime);
        a.setEndTime(endTime);
        a.setLaneIndex(laneIndex);
        if (name != null) a.setAudioName(name);
        a.setVolume(volume);
        a.setFade(fadeInTimeMs, fadeOutTimeMs);
        a.reduceNoise(reduceNoise);
        if (voiceType != null) a.changeVoiceType(VoiceTypeCommon.valueOf(voiceType));
        a.getRequestParas().setsEQLGain(eqLeftGain);
        a.getRequestParas().setsEQRGain(eqRightGain);
        a.getRequestParas().setModules(effectModules);
        return a;
    }
}
