/*
 * Lists the categories that Style constants belong to, each with a unique Chinese display name and
 * a unique lowercase key, and resolves either one back to a constant.
 * Style.getStylesByType(String) relies on fromType to turn a key into a category.
 */
package com.elvator.dmaudioeditor.enums;

public enum StyleType {
    USEFUL("常用", "useful"),
    ANTIQUITIES("古风", "antiquities"),
    POP("流行", "pop"),
    LATIN("拉丁", "latin"),
    ROCK("摇滚", "rock"),
    JAZZ("爵士", "jazz"),
    COUNTRY("乡村", "country"),
    DANCE("舞曲", "dance"),
    CITY("城市音乐", "city"),
    GOATS("雷鬼", "goats"),
    SLOW("缓拍", "slow"),
    METAL("金属", "metal"),
    PRECISE("精准控制", "precise"),
    INSTRUMENT("乐器", "instrument"),
    LYRIC("抒情", "lyric"),
    PARTY("派对", "party"),
    SIMPLE("简约", "simple"),
    ELECTRON("电子", "electron"),
    EMO("情绪/氛围", "emo"),
    STRONG("强硬", "strong"),
    DARK("黑暗", "dark"),
    AMAZING("神奇", "amazing"),
    OTHER("其他", "other");

    private final String name;
    private final String type;

    StyleType(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    // 根据类型查询枚举值
    public static StyleType fromType(String type) {
        // Exact, case-sensitive scan; a null or unknown key never equals a stored key, so the
        // result is null. For example, "rock" gives ROCK but "Rock" or "摇滚" give null.
        for (StyleType styleType : values()) {
            if (styleType.type.equals(type)) {
                return styleType;
            }
        }
        return null;
    }

    // 根据名称查询枚举值
    public static StyleType fromName(String name) {
        // Matches display names the same way: "城市音乐" gives CITY, while "城市" gives null.
        for (StyleType styleType : values()) {
            if (styleType.name.equals(name)) {
                return styleType;
            }
        }
        return null;
    }
}
