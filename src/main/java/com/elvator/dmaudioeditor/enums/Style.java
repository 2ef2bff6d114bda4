/*
 * Defines a fixed catalogue of music styles, each pairing a Chinese display name with a StyleType
 * category, and looks them up by display name or by category. Display names are not unique: the
 * same label, such as "民谣", is declared under several categories, so both lookups depend on
 * declaration order. fromName scans values() and stops at the first match, while getStylesByType
 * filters values() and keeps their order. The String overload first resolves a category key
 * through StyleType.fromType and then delegates. Each lookup reports a miss with null rather than
 * an exception or an empty list.
 */
package com.elvator.dmaudioeditor.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Declaration order is part of the behaviour: moving a constant changes which duplicate fromName
 * returns, the order of the lists from getStylesByType, and each constant's ordinal.
 */
public enum Style {

    // 常用风格
    POPULAR_USEFUL("流行", StyleType.USEFUL),
    /**
     * From here to HEAVY_METAL_USEFUL, each constant repeats the display name of a constant in a
     * later category; this one matches KOREAN_POP. Being declared first, these are the ones
     * fromName returns, so fromName("韩流音乐") gives KOREAN_POP_USEFUL, never KOREAN_POP.
     */
    KOREAN_POP_USEFUL("韩流音乐", StyleType.USEFUL),
    JAPANESE_POP_USEFUL("日流音乐", StyleType.USEFUL),
    CHINESE_STYLE_USEFUL("中国风", StyleType.USEFUL),
    DISCO_USEFUL("迪斯科", StyleType.USEFUL),
    ELECTRONIC_MUSIC_USEFUL("电子音乐", StyleType.USEFUL),
    JAZZ_USEFUL("爵士", StyleType.USEFUL),
    LATIN_JAZZ_USEFUL("拉丁爵士", StyleType.USEFUL),
    COUNTRY_MUSIC_USEFUL("乡村音乐", StyleType.USEFUL),
    FOLK_USEFUL("民谣", StyleType.USEFUL),
    TANGO_USEFUL("探戈", StyleType.USEFUL),
    HIP_HOP_USEFUL("嘻哈", StyleType.USEFUL),
    RAP_USEFUL("说唱", StyleType.USEFUL),
    CLASSIC_ROCK_USEFUL("经典摇滚", StyleType.USEFUL),
    HEAVY_METAL_USEFUL("重金属", StyleType.USEFUL),

    // 古风
    ZEN("禅意", StyleType.ANTIQUITIES),
    ANCIENT_ELECTRONIC("古韵电子", StyleType.ANTIQUITIES),
    OPERA("戏曲", StyleType.ANTIQUITIES),
    PALACE("宫廷", StyleType.ANTIQUITIES),
    PASTORAL("田园", StyleType.ANTIQUITIES),
    POETRY("诗词", StyleType.ANTIQUITIES),
    WAR("战争", StyleType.ANTIQUITIES),
    TAOISM("道教", StyleType.ANTIQUITIES),
    BUDDHISM("佛教", StyleType.ANTIQUITIES),
    FAIRY_TALE("童话", StyleType.ANTIQUITIES),
    BEAUTIFUL("唯美", StyleType.ANTIQUITIES),
    BOLD("豪放", StyleType.ANTIQUITIES),
    SAD("伤感", StyleType.ANTIQUITIES),
    CHIVALRY("侠义", StyleType.ANTIQUITIES),
    ROMANTIC("浪漫", StyleType.ANTIQUITIES),
    ETHNIC("民族", StyleType.ANTIQUITIES),
    CLASSICAL("古典", StyleType.ANTIQUITIES),
    /**
     * "民谣" is declared three times, by FOLK_USEFUL, this constant and FOLK_COUNTRY; fromName("民谣")
     * returns FOLK_USEFUL, the earliest.
     */
    FOLK_ANTIQUITIES("民谣", StyleType.ANTIQUITIES),
    FANTASY("奇幻", StyleType.ANTIQUITIES),
    MYSTICAL("玄幻", StyleType.ANTIQUITIES),

    // 流行风格
    POP_MUSIC("流行音乐", StyleType.POP),
    POP_DANCE("流行舞曲", StyleType.POP),
    POP_ROCK("流行摇滚", StyleType.POP),
    KOREAN_POP("韩流音乐", StyleType.POP),
    JAPANESE_POP("日流音乐", StyleType.POP),
    /**
     * "节奏蓝调" recurs in RHYTHM_BLUES_JAZZ and RHYTHM_BLUES_CITY; fromName resolves the label to
     * this constant, the first of the three.
     */
    RHYTHM_BLUES("节奏蓝调", StyleType.POP),
    SYNTH_POP("合成流行", StyleType.POP),
    CHINESE_STYLE("中国风", StyleType.POP),
    JAPANESE_STYLE("日本风", StyleType.POP),
    WESTERN_STYLE("欧美风", StyleType.POP),

    // 拉丁风格
    BOSSA_NOVA("波萨诺瓦", StyleType.LATIN),
    LATIN_JAZZ("拉丁爵士", StyleType.LATIN),
    SALSA("萨尔萨舞", StyleType.LATIN),
    TANGO("探戈", StyleType.LATIN),

    // 摇滚风格
    CLASSIC_ROCK("经典摇滚", StyleType.ROCK),
    BLUES_ROCK("布鲁斯摇滚", StyleType.ROCK),
    EMO("情绪", StyleType.ROCK),
    GLAM_ROCK("华丽摇滚", StyleType.ROCK),
    INDIE("独立音乐", StyleType.ROCK),
    INDUSTRIAL_ROCK("工业摇滚", StyleType.ROCK),
    PUNK_ROCK("朋克摇滚", StyleType.ROCK),
    ROCK("摇滚", StyleType.ROCK),
    SKATE_ROCK("滑板摇滚", StyleType.ROCK),
    SKATE_CORE("滑板核", StyleType.ROCK),

    // 爵士风格
    BEBOP("比博普", StyleType.JAZZ),
    GOSPEL("福音", StyleType.JAZZ),
    JAZZ("爵士", StyleType.JAZZ),
    LATIN_JAZZ_JAZZ("拉丁爵士", StyleType.JAZZ),
    RHYTHM_BLUES_JAZZ("节奏蓝调", StyleType.JAZZ),
    SOUL("灵魂乐", StyleType.JAZZ),

    // 乡村风格
    STRAWBERRY("草莓乐", StyleType.COUNTRY),
    COUNTRY_MUSIC("乡村音乐", StyleType.COUNTRY),
    FOLK_COUNTRY("民谣", StyleType.COUNTRY),

    // 舞曲风格
    AFRO("阿弗罗", StyleType.DANCE),
    POP_DANCE_DANCE("流行舞曲", StyleType.DANCE),
    DISCO("迪斯科", StyleType.DANCE),
    DUBSTEP("配音步", StyleType.DANCE),
    FUNK("放克", StyleType.DANCE),
    EDM("电子舞曲", StyleType.DANCE),
    ELECTRONIC("电子", StyleType.DANCE),
    HIGH_ENERGY("高能量", StyleType.DANCE),
    HOUSE("浩室音乐", StyleType.DANCE),
    TRANCE("迷幻舞曲", StyleType.DANCE),

    // 城市风格
    FUNK_CITY("放克", StyleType.CITY),
    HIP_HOP("嘻哈", StyleType.CITY),
    RHYTHM_BLUES_CITY("节奏蓝调", StyleType.CITY),
    ACID("酸音乐", StyleType.CITY),
    RAP("说唱", StyleType.CITY),
    TRAP("陷阱音乐", StyleType.CITY),

    // 雷鬼风格
    DANCE_HALL("舞厅", StyleType.GOATS),
    DUB("配音", StyleType.GOATS),
    REGGAE("雷鬼", StyleType.GOATS),
    REGGAETON("雷盖顿", StyleType.GOATS),
    AFRO_BEAT("非洲节奏", StyleType.GOATS),

    // 缓拍风格
    AMBIENT("环境音", StyleType.SLOW),
    DRUM_BASS("鼓贝斯", StyleType.SLOW),
    DUBSTEP_SLOW("配音步", StyleType.SLOW),
    ELECTRONIC_MUSIC("电子音乐", StyleType.SLOW),
    IDM("智能舞曲", StyleType.SLOW),
    SYNTH_POP_SLOW("合成流行", StyleType.SLOW),
    SYNTHWAVE("合成波", StyleType.SLOW),
    TECHNO("技术音乐", StyleType.SLOW),
    TRAP_SLOW("陷阱音乐", StyleType.SLOW),

    // 金属风格
    BLACK_METAL("黑金属", StyleType.METAL),
    DEATH_CORE("死亡核", StyleType.METAL),
    DEATH_METAL("死亡金属", StyleType.METAL),
    FESTIVAL_HEAVY_METAL("节日重金属", StyleType.METAL),
    HEAVY_METAL("重金属", StyleType.METAL),
    POWER_METAL("力量金属", StyleType.METAL),
    METAL_CORE("金属核", StyleType.METAL),

    // 精准控制
    POP_SAD_LOVE("流行伤感情歌", StyleType.PRECISE),
    CHINESE_ANCIENT("中国古风音乐", StyleType.PRECISE),
    TRADITIONAL_CHINESE_ANCIENT("中国传统古风音乐", StyleType.PRECISE),
    POP_ROMANTIC_LOVE("流行浪漫情歌", StyleType.PRECISE),
    SAD_TRADITIONAL_FOLK("伤感传统民谣", StyleType.PRECISE),
    SWEET_POP_LOVE("甜蜜流行情歌", StyleType.PRECISE),
    CLASSIC_POP_RAP("经典流行说唱", StyleType.PRECISE),
    YOUTH_CAMPUS_ROCK("青春校园摇滚", StyleType.PRECISE),
    TRENDY_ELECTRONIC_JAZZ("潮流电子爵士", StyleType.PRECISE),

    // 常用风格
    NINETIES("90年代", StyleType.USEFUL),
    EIGHTIES("80年代", StyleType.USEFUL),
    HAPPY("欢快", StyleType.USEFUL),
    SAD_USEFUL("悲伤", StyleType.USEFUL),
    ANGRY("愤怒", StyleType.USEFUL),
    CALM("平静", StyleType.USEFUL),
    SLOW_USEFUL("缓慢", StyleType.USEFUL),
    GORGEOUS("华丽", StyleType.USEFUL),
    SHINING("闪耀", StyleType.USEFUL),
    POSITIVE("积极", StyleType.USEFUL),
    /**
     * Its label "儿童" differs from CHILDREN_OTHER's "儿童的", so fromName finds only this constant for
     * it.
     */
    CHILDREN("儿童", StyleType.USEFUL),
    LULLABY("摇篮曲", StyleType.USEFUL),
    GUITAR("吉他", StyleType.USEFUL),
    PIANO("钢琴", StyleType.USEFUL),
    /**
     * "笛子" matches FLUTE_INSTRUMENT2, not FLUTE_INSTRUMENT ("长笛"), so fromName("笛子") returns this
     * constant.
     */
    FLUTE("笛子", StyleType.USEFUL),
    GUQIN("古琴", StyleType.USEFUL),
    ERHU("二胡", StyleType.USEFUL),
    WHISTLE("吹口哨", StyleType.USEFUL),

    // 乐器类型
    GUITAR_INSTRUMENT("吉他", StyleType.INSTRUMENT),
    PIANO_INSTRUMENT("钢琴", StyleType.INSTRUMENT),
    DRUMS("架子鼓", StyleType.INSTRUMENT),
    BASS("贝斯", StyleType.INSTRUMENT),
    VIOLIN("小提琴", StyleType.INSTRUMENT),
    CELLO("大提琴", StyleType.INSTRUMENT),
    FLUTE_INSTRUMENT("长笛", StyleType.INSTRUMENT),
    SAXOPHONE("萨克斯管", StyleType.INSTRUMENT),
    GUQIN_INSTRUMENT("古琴", StyleType.INSTRUMENT),
    ERHU_INSTRUMENT("二胡", StyleType.INSTRUMENT),
    FLUTE_INSTRUMENT2("笛子", StyleType.INSTRUMENT),
    PIPA("琵琶", StyleType.INSTRUMENT),
    VOCAL("人声", StyleType.INSTRUMENT),
    MUSIC_BOX("音乐盒", StyleType.INSTRUMENT),

    // 抒情风格
    BROADWAY("百老汇", StyleType.LYRIC),
    MUSICAL("歌舞表演", StyleType.LYRIC),
    BAR_SINGER("酒吧歌手", StyleType.LYRIC),
    OPERATIC("歌剧式", StyleType.LYRIC),
    STORYTELLING("讲故事", StyleType.LYRIC),
    BAR_SONG("酒吧歌曲", StyleType.LYRIC),
    DRAMATIC("戏剧性", StyleType.LYRIC),
    BARD("吟游诗人", StyleType.LYRIC),

    // 派对风格
    GORGEOUS_PARTY("华丽", StyleType.PARTY),
    SHINING_PARTY("闪耀", StyleType.PARTY),
    ENERGY_BURST("活力爆发", StyleType.PARTY),

    // 简约
    AMBIENT_MUSIC("环境音乐", StyleType.SIMPLE),
    FILM("电影", StyleType.SIMPLE),
    SLOW_SIMPLE("缓慢", StyleType.SIMPLE),
    SPARSE("稀疏", StyleType.SIMPLE),

    // 电子
    ART("艺术", StyleType.ELECTRON),
    NEW_POP("新流行", StyleType.ELECTRON),
    PROGRESSIVE("进步", StyleType.ELECTRON),

    // 情绪/氛围
    HAPPY_EMO("欢快", StyleType.EMO),
    SAD_EMO("悲伤", StyleType.EMO),
    ANGRY_EMO("愤怒", StyleType.EMO),
    CALM_EMO("平静", StyleType.EMO),
    POSITIVE_EMO("积极", StyleType.EMO),
    NEGATIVE("消极", StyleType.EMO),
    DREAMY("梦幻", StyleType.EMO),
    MYSTERIOUS("神秘", StyleType.EMO),
    HORROR("恐怖", StyleType.EMO),
    EPIC("史诗", StyleType.EMO),

    // 舞曲
    DISCO_DANCE("迪斯科", StyleType.DANCE),
    SYNCOPATION("切分节奏", StyleType.DANCE),
    MELODIOUS("悠扬", StyleType.DANCE),
    BUZZED("微醺", StyleType.DANCE),

    // 强硬
    RADICAL("激进", StyleType.STRONG),
    HIT("热门曲目", StyleType.STRONG),
    POWER("力量", StyleType.STRONG),
    STADIUM("体育场", StyleType.STRONG),
    HEAVY_STOMP("重踏", StyleType.STRONG),

    // 黑暗
    DARK("黑暗", StyleType.DARK),
    APOCALYPTIC("末日", StyleType.DARK),
    DRAMATIC_DARK("戏剧性", StyleType.DARK),
    SINISTER("阴险", StyleType.DARK),

    // 神奇
    UNREAL("虚幻", StyleType.AMAZING),
    MAJESTIC("雄伟", StyleType.AMAZING),
    MYSTERIOUS_AMAZING("神秘", StyleType.AMAZING),

    // 其他
    MODERN("现代", StyleType.OTHER),
    NINETIES_OTHER("90年代", StyleType.OTHER),
    EIGHTIES_OTHER("80年代", StyleType.OTHER),
    SEVENTIES("70年代", StyleType.OTHER),
    SIXTIES("60年代", StyleType.OTHER),
    CHILDREN_OTHER("儿童的", StyleType.OTHER),
    PRAYER_CALL("祈祷呼唤", StyleType.OTHER),
    LULLABY_OTHER("摇篮曲", StyleType.OTHER),
    CHORUS("合唱歌曲", StyleType.OTHER);

    /**
     * Separate from Enum.name(): for ROCK, name() returns "ROCK" while getName() returns this
     * field, "摇滚". fromName matches against this field, not the identifier.
     */
    private final String name;
    /**
     * Each constant passes a non-null category, which getStylesByType compares by identity.
     */
    private final StyleType styleType;

    Style(String name, StyleType styleType) {
        this.name = name;
        this.styleType = styleType;
    }

    public String getName() {
        return name;
    }

    public StyleType getStyleType() {
        return styleType;
    }

    // 根据名称查询枚举值
    public static Style fromName(String name) {
        // A null name returns null at once instead of reaching the loop.
        if (name == null) {
            return null;
        }
        // Exact, case-sensitive comparison in declaration order. The first hit wins, and a label
        // with no match, for example "摇滚 " with a trailing space, falls through to null.
        for (Style style : values()) {
            if (style.name.equals(name)) {
                return style;
            }
        }
        return null;
    }

    // 根据类型查询所有对应的风格
    public static List<Style> getStylesByType(StyleType styleType) {
        // A null category gives null rather than an empty list. For any non-null StyleType the
        // list is non-empty, since each category has at least one constant above.
        if (styleType == null) {
            return null;
        }
        // One linear pass over values() that compares categories by identity, which is exact for
        // enum constants. For example, ROCK yields ten styles, CLASSIC_ROCK through SKATE_CORE, in
        // declared order. Each call builds a new list.
        return Arrays.stream(values())
                .filter(style -> style.styleType == styleType)
                .collect(Collectors.toList());
    }

    // 根据类型标识查询所有对应的风格
    public static List<Style> getStylesByType(String type) {
        // The key goes through StyleType.fromType, which matches the lowercase keys exactly. So
        // "rock" yields the ten ROCK styles, while "Rock", "摇滚" or null resolve to no category and
        // this returns null. A bare null literal passed to getStylesByType does not compile,
        // because both overloads apply.
        return getStylesByType(StyleType.fromType(type));
    }
}
