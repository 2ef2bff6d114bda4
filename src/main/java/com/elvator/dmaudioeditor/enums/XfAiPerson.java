/*
 * Each constant carries a display name and a short tag. Its name() is used as it stands, so
 * renaming a constant changes both the value sent for synthesis and the preview file looked up.
 */
package com.elvator.dmaudioeditor.enums;

/**
 * 讯飞星火超拟人配音人。name() 即合成时的发音人参数，也是 assets 中试听音频 spark/<name>.wav 的文件名。
 */
public enum XfAiPerson {

    x5_lingxiaoxuan_flow("聆小璇", "温柔女声，普通话");

    private final String description;

    private final String tag;

    XfAiPerson(String description, String tag) {
        this.description = description;
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }
}
