/*
 * Two preset instructions for extending uploaded music: a detailed one and a concise one. Each
 * pairs a short Chinese title for display with a Chinese prompt asking that the continuation keep
 * the original timbre, instruments, tempo and mood.
 */
package com.elvator.dmaudioeditor.enums;

public enum AIMusicExtendPrompt {

    ex_1("通用详细版",
            "请在完全保持上传音频音色、风格与制作方式一致的前提下继续扩展音乐，整体听感应像同一位音乐人在同一次制作过程中完成。"+
                    "请保持相同的音色、人声特征（如有）、乐器与制作质感，不要引入新的声音元素。"+
                    "扩展应自然延续原有旋律、节奏与结构，保持速度、情绪与和声一致，避免任何风格、节奏或情绪上的明显变化。"+
                    "该音色与风格代表一个固定且持续一致的虚拟音乐人身份。"),
    ex_2("通用精简版",
            "请继续扩展这段音乐，使其听起来像同一位音乐人使用相同音色、乐器和制作方式完成的作品，不要改变风格、节奏或情绪。"+
            "该音色与风格代表一个固定且持续一致的虚拟音乐人身份。");

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    AIMusicExtendPrompt(String title,String description) {
        this.title = title;
        this.description = description;
    }
}
