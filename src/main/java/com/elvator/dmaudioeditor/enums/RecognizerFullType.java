/*
 * Kinds of AI processing task, covering generation, cover, accompaniment, vocals, section
 * replacement, lyrics, separation, video and TTS. Each carries a Chinese label for display.
 */
package com.elvator.dmaudioeditor.enums;

public enum RecognizerFullType {

    SONO_AI_GENERATE("生成音乐" ),
    SONO_AI_GENERATE_INSTRUMENTAL("生成纯音乐"),
    SONO_AI_UPLOAD_COVER("翻唱"),
    SONO_AI_ADD_INSTRUMENTAL("智能伴奏"),
    SONO_AI_ADD_VOCALS("添加人声"),
    SONO_AI_REPLACE_SECTION("替换指定片段"),
    SONO_AI_LYRICS("生成歌词"),
    SONO_AI_VOCAL_REMOVAL("人声分离"),
    SONO_AI_VOCAL_INSTRUMENTAL("全轨声曲分离"),
    SEPARATION("音源分离"),
    SONO_AI_MP4("AI音乐 - 创建音乐视频"),
    SMART_TTS("超拟人AI配音");

    private final String description;

    RecognizerFullType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

}
