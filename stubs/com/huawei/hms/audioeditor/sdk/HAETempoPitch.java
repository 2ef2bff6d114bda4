// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// speed and pitch change of a file, run through Debian's ffmpeg.
package com.huawei.hms.audioeditor.sdk;

public class HAETempoPitch extends HAEFileEffect {
    private float tempo = 1f, pitch = 1f;

    public void changeTempoAndPitchOfFile(float tempo, float pitch) {
        this.tempo = tempo;
        this.pitch = pitch;
    }

    @Override
    String filter() {
        return AudioFilters.pitchTempo(tempo, pitch);
    }
}
