package com.elvator.dmaudioeditor.enums;

/**
 * General preset prompts for music generation. Title names the preset; description is the full
 * Chinese prompt.
 */
public enum AIMusicPrompt {

    p_1("流行抒情",
            "一首温暖的中文流行抒情歌曲，钢琴与弦乐伴奏，旋律优美动听，副歌情绪饱满，讲述成长与思念。"),
    p_2("轻快民谣",
            "一首轻快的民谣，木吉他与口琴伴奏，节奏明快，歌词描绘旅途中的风景与自由的心情。"),
    p_3("动感电子",
            "一首节奏强烈的电子舞曲，合成器与鼓机驱动，节拍清晰有力，适合运动与派对。"),
    p_4("古风国韵",
            "一首古风歌曲，古筝、笛子与琵琶伴奏，旋律婉转悠扬，歌词富有诗意，意境清雅。"),
    p_5("摇滚热血",
            "一首热血摇滚歌曲，失真电吉他、贝斯与鼓，节奏有力，情绪激昂，表达坚持与奋斗。");

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    AIMusicPrompt(String title,String description) {
        this.title = title;
        this.description = description;
    }
}
