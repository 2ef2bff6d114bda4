/*
 * Separation categories shown to users. The description holds the Chinese category name, and the
 * tag holds a short Chinese note on what each category separates; the constructor takes them in
 * that order.
 */
package com.elvator.dmaudioeditor.enums;

public enum SeparationEnum {
    general("新手/通用推荐", "分离出人声和伴奏"),
    major("专业多轨", "分离出人声和各种乐器的轨道"),
    musical("乐器提取", "分离出特定乐器的轨道"),
    other("工具类", "分离生成特定音乐")
    ;

    private final String description;
    private final String tag;

    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return description;
    }

    SeparationEnum(String description,String tag) {
        this.description = description;
        this.tag = tag;
    }
}
