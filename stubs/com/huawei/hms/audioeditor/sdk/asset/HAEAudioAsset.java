// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// an audio asset: a cut of a file placed on a lane, with volume, speed, pitch, fades and effects.
package com.huawei.hms.audioeditor.sdk.asset;

import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;
import com.huawei.hms.audioeditor.sdk.engine.audio.RequestParas;

public class HAEAudioAsset extends HAEAsset {
    private String audioName;
    /** 源文件中的裁剪入点（毫秒） */
    private long trimIn;
    private float volume = 1f;
    private float speed = 1f;
    private float pitch = 1f;
    private int fadeInTimeMs;
    private int fadeOutTimeMs;
    private boolean reduceNoise;
    private RequestParas requestParas = new RequestParas();
    private VoiceTypeCommon voiceType;

    public HAEAudioAsset(String path, long startTime, long durationMs) {
        this.path = path;
        this.startTime = startTime;
        this.endTime = startTime + durationMs;
        String name = new java.io.File(path).getName();
        int dot = name.lastIndexOf('.');
        this.audioName = dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public HAEAudioAsset copy() {
        HAEAudioAsset c = copyNoSpecial();
        c.volume = volume;
        c.speed = speed;
        c.pitch = pitch;
        c.endTime = endTime;
        c.fadeInTimeMs = fadeInTimeMs;
        c.fadeOutTimeMs = fadeOutTimeMs;
        c.reduceNoise = reduceNoise;
        c.requestParas = requestParas == null ? null : requestParas.copy();
        c.voiceType = voiceType;
        return c;
    }

    /** 只复制素材本身，不带音量、速度、淡入淡出和音效 */
    public HAEAudioAsset copyNoSpecial() {
        HAEAudioAsset c = new HAEAudioAsset(path, startTime, (long) ((endTime - startTime) * speed));
        c.audioName = audioName;
        c.trimIn = trimIn;
        c.index = index;
        c.laneIndex = laneIndex;
        return c;
    }

    /** 裁剪入点后移 offsetMs（时间线上的毫秒）：素材起点随之后移，终点不变 */
    public void a(long offsetMs) {
        trimIn += (long) (offsetMs * speed);
        startTime += offsetMs;
        changed("裁剪素材");
    }

    public long getTrimIn() {
        return trimIn;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
        changed("重命名素材");
    }

    public float getVolume() {
        return volume;
    }

    public boolean setVolume(float volume) {
        this.volume = volume;
        changed("调节音量");
        return true;
    }

    public float getSpeed() {
        return speed;
    }

    public float getPitch() {
        return pitch;
    }

    /** 改变速度时素材在时间线上的长度随之伸缩 */
    public boolean setSpeed(float speed, float pitch) {
        if (speed <= 0 || pitch <= 0) {
            return false;
        }
        endTime = startTime + (long) ((endTime - startTime) * this.speed / speed);
        this.speed = speed;
        this.pitch = pitch;
        changed("变速变调");
        return true;
    }

    public int getFadeInTimeMs() {
        return fadeInTimeMs;
    }

    public int getFadeOutTimeMs() {
        return fadeOutTimeMs;
    }

    public void setFade(int inMs, int outMs) {
        this.fadeInTimeMs = inMs;
        this.fadeOutTimeMs = outMs;
        changed("淡入淡出");
    }

    public boolean isReduceNoise() {
        return reduceNoise;
    }

    public boolean reduceNoise(boolean reduce) {
        this.reduceNoise = reduce;
        changed("降噪");
        return true;
    }

    public RequestParas getRequestParas() {
        return requestParas;
    }

    public void setRequestParas(RequestParas requestParas) {
        this.requestParas = requestParas;
        changed("音效");
    }

    public VoiceTypeCommon getVoiceType() {
        return voiceType;
    }

    public boolean changeVoiceType(VoiceTypeCommon voiceType) {
        this.voiceType = voiceType;
        changed("变声");
        return true;
    }
}
