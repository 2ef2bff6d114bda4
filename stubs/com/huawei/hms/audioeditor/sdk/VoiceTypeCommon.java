// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the common voice-change presets.
package com.huawei.hms.audioeditor.sdk;

public enum VoiceTypeCommon {
    NORMAL, SEASONED, CUTE, FEMALE, MALE, MONSTER, TRILL, MIX, SYNTH, WAR, CYBERPUNK
}
