/*
 * Generation model choices, each with a short title for display and a Chinese description of its
 * strengths and suitable uses.
 */
package com.elvator.dmaudioeditor.enums;

public enum AIMusicModel {
    V6("V6", "Suno 当前旗舰模型，旋律理解、编曲细节与人声自然度更强。适用场景：适合高质量歌曲、参考音频创作和正式成品"),
    V6_WILD("V6 Wild", "v6 的高创意变体，风格探索和编曲变化更大胆。适用场景：适合实验性风格、需要更强变化感和意外灵感的创作"),
    V6_MINI("V6 Mini", "v6 系列轻量模型，兼顾生成速度与基础质量。适合快速尝试、草稿创作和基础生成需求；支持多样性");

    private final String description;
    private final String title;

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The constructor takes the title first, while the fields are declared with description first.
     */
    AIMusicModel(String title,String description) {
        this.description = description;
        this.title = title;
    }
}
