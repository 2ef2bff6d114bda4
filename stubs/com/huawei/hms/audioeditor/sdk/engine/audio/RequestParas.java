// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the per-asset sound effect settings (equalizer, bass style, environment, surround).
package com.huawei.hms.audioeditor.sdk.engine.audio;

public class RequestParas {
    private int eqModule;
    private int[] sEQLGain;
    private int[] sEQRGain;
    private int lbaModule;
    private int etModule;
    private int environmentType = -1;
    private int surroundModule;
    private int surroundType = -1;

    public void setEqModule(int eqModule) {
        this.eqModule = eqModule;
    }

    public int[] getsEQLGain() {
        return sEQLGain;
    }

    public void setsEQLGain(int[] gains) {
        this.sEQLGain = gains;
    }

    public int[] getsEQRGain() {
        return sEQRGain;
    }

    public void setsEQRGain(int[] gains) {
        this.sEQRGain = gains;
    }

    public int getLbaModule() {
        return lbaModule;
    }

    public void setLbaModule(int lbaModule) {
        this.lbaModule = lbaModule;
    }

    public void setEtModule(int etModule) {
        this.etModule = etModule;
    }

    public int getEnvironmentType() {
        return environmentType;
    }

    public void setEnvironmentType(int environmentType) {
        this.environmentType = environmentType;
    }

    public void setSurroundModule(int surroundModule) {
        this.surroundModule = surroundModule;
    }

    public int getSurroundType() {
        return surroundType;
    }

    public void setSurroundType(int surroundType) {
        this.surroundType = surroundType;
    }

    /** 供素材复制使用 */
    public RequestParas copy() {
        RequestParas c = new RequestParas();
        c.eqModule = eqModule;
        c.sEQLGain = sEQLGain == null ? null : sEQLGain.clone();
        c.sEQRGain = sEQRGain == null ? null : sEQRGain.clone();
        c.lbaModule = lbaModule;
        c.etModule = etModule;
        c.environmentType = environmentType;
        c.surroundModule = surroundModule;
        c.surroundType = surroundType;
        return c;
    }

    /** 对应的 ffmpeg 滤镜（无效果时为空串） */
    public String toFilter() {
        StringBuilder f = new StringBuilder();
        if (eqModule != 0) {
            String eq = com.huawei.hms.audioeditor.sdk.AudioFilters.equalizer(sEQLGain, sEQRGain);
            if (!eq.isEmpty()) f.append(',').append(eq);
        }
        if (lbaModule != 0) f.append(",bass=g=8");
        if (etModule != 0 || environmentType >= 0) {
            String et = com.huawei.hms.audioeditor.sdk.AudioFilters.scene(environmentType);
            if (!et.isEmpty()) f.append(',').append(et);
        }
        if (surroundModule != 0 || surroundType >= 0) {
            String sf = com.huawei.hms.audioeditor.sdk.AudioFilters.soundField(surroundType);
            if (!sf.isEmpty()) f.append(',').append(sf);
        }
        return f.length() == 0 ? "" : f.substring(1);
    }

    /** 工程保存/恢复用 */
    public int[] modules() {
        return new int[]{eqModule, lbaModule, etModule, environmentType, surroundModule, surroundType};
    }

    public void setModules(int[] m) {
        if (m == null || m.length < 6) return;
        eqModule = m[0]; lbaModule = m[1]; etModule = m[2]; environmentType = m[3]; surroundModule = m[4]; surroundType = m[5];
    }
}
