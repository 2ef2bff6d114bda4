/*
 * Three kinds of audio upload, each carrying a fixed integer code, 0, 1 or 2, and a Chinese
 * description read through getters.
 */
package com.elvator.dmaudioeditor.enums;

public enum UploadedAudioType {

    NORMAL(0, "普通上传"),
    COPYRIGHT(1, "参考作品翻唱上传"),
    VOICE_LIBRARY(2, "AI有声我的音色库");

    private final int code;
    private final String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    UploadedAudioType(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
