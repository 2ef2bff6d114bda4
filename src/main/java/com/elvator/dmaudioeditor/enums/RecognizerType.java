/*
 * A wider list of task kinds than the full-type enum, adding sound effects, extension, persona
 * generation, prompt writing, uploads and audio generation. Some labels differ for the same
 * constant name, such as the cover task here being labelled as a cover of one's own work.
 */
package com.elvator.dmaudioeditor.enums;

public enum RecognizerType {
    SONO_AI_GENERATE("生成音乐" ),
    SONO_AI_GENERATE_INSTRUMENTAL("生成纯音乐"),
    SONO_AI_UPLOAD_COVER("自有作品翻唱"),
    SONO_AI_COPYRIGHT_UPLOAD_COVER("参考作品翻唱"),
    SONO_AI_GENERATE_SOUND("生成音效"),
    SONO_AI_UPLOAD_EXTEND("上传并扩展音乐"),
    SONO_AI_GENERATE_PERSONA("生成音乐人"),
    SONO_AI_ADD_INSTRUMENTAL("智能伴奏"),
    SONO_AI_ADD_VOCALS("添加人声"),
    SONO_AI_REPLACE_SECTION("替换指定片段"),
    SONO_AI_LYRICS("生成歌词"),
    SONO_AI_MP4("生成音乐视频"),
    SONO_AI_VOCAL_REMOVAL("人声分离"),
    SONO_AI_VOCAL_INSTRUMENTAL("全轨声曲分离"),
    SMART_TTS("超拟人AI配音"),
    SONO_AI_MAKE_PROMPT("AI生成提示词"),
    SONO_AI_COPYRIGHT_UPLOAD_AUDIO("参考作品翻唱上传音频"),
    SONO_AI_UPLOAD_AUDIO("上传普通音频"),
    SEED_AUDIO_GENERATE("生成AI有声"),
    DEEPSEEK_V3("DeepSeek V3");

    private final String description;

    RecognizerType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
