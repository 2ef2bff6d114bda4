/*
 * Kinds of produced file, each with a Chinese label returned by getDescription. Rows in
 * t_project_export store the ordinal, not the name, so the order of the constants is persisted.
 * EXPORT is 0, RECORD is 1, AI_MUSIC is 20 and AI_SEPARATION is 21. Adding constants only at the
 * end keeps the types of existing rows intact, and the request codes in queryAllModifyOrCreate
 * rely on these ordinals.
 */
package com.elvator.dmaudioeditor.module.project.enumrate;

public enum ProjectExportType {
    EXPORT("导出"),
    RECORD("录制"),
    TRANSFORMAUDIO("格式转换"),
    AISPARKTTS("超拟人AI配音"),
    EXTRACTAUDIO("视频转音频"),
    CHANGESPEED("变速变调"),
    CHANGEVOICE("通用版变声"),
    CHANGESINGLE("语音版变声"),
    APPENDENVIRONMENT("环境"),
    APPENDSOUNDFIELD("声场"),
    APPENDEQUALIZER("均衡器"),
    SEPARATION("音源分离"),
    NOISEREDUCTION("降噪"),
    CHANGECHANNELAUDIO("单声道转双声道"),
    SOXEFFECT("混响"),
    ECHOEFFECT("回声"),
    MAKESILENCE("无声音频"),
    FADE_IN_OUT("淡入淡出"),
    COMBINATION_EFFECT("组合效果"),
    ENVELOPE_EFFECT("音量包络"),
    AI_MUSIC("AI音乐"),
    AI_SEPARATION("AI音源分离"),
    AI_AUDIO("AI有声");
    private String description;
    ProjectExportType(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
}
