/*
 * Language choices for AI music generation. Each has a Chinese display name and hint phrases, and
 * applyIfNeeded puts the English hint in front of the user's prompt. DEFAULT carries null hints
 * and leaves prompts untouched.
 */
package com.elvator.dmaudioeditor.enums;

import com.elvator.support.Fusion;

public enum AIMusicGenLanguage {
    DEFAULT("默认", null, null),
    MANDARIN("华语", "A Chinese song, lyrics in Mandarin Chinese", "一首中文歌曲，歌词为普通话"),
    ENGLISH("英语", "An English song, lyrics in English", "一首英语歌曲，歌词为英语"),
    JAPANESE("日语", "A Japanese song, lyrics in Japanese", "一首日语歌曲，歌词为日语"),
    KOREAN("韩语", "A Korean song, lyrics in Korean", "一首韩语歌曲，歌词为韩语"),
    GERMAN("德语", "A German song, lyrics in German", "一首德语歌曲，歌词为德语"),
    RUSSIAN("俄语", "A Russian song, lyrics in Russian", "一首俄语歌曲，歌词为俄语"),
    SPANISH("西班牙语", "A Spanish song, lyrics in Spanish", "一首西班牙语歌曲，歌词为西班牙语"),
    FRENCH("法语", "A French song, lyrics in French", "一首法语歌曲，歌词为法语"),
    HINDI("印地语", "A Hindi song, lyrics in Hindi", "一首印地语歌曲，歌词为印地语"),
    ITALIAN("意大利语", "An Italian song, lyrics in Italian", "一首意大利语歌曲，歌词为意大利语");

    private final String displayName;
    private final String hintEn;
    private final String hintZh;

    AIMusicGenLanguage(String displayName, String hintEn, String hintZh) {
        this.displayName = displayName;
        this.hintEn = hintEn;
        this.hintZh = hintZh;
    }

    public String getDisplayName() {
        return displayName;
    }


    /**
     * 若选择非“默认”：将语言要求拼到用户描述前（不做字数裁剪）。
     */
    public static String applyIfNeeded(AIMusicGenLanguage lang, String rawPrompt) {
        // Returning early here keeps DEFAULT's null hint from ever being concatenated.
        if (lang == null || lang == DEFAULT) {
            return rawPrompt;
        }
        // A prompt that Fusion.isEmpty reports empty, either as given or with all whitespace
        // removed, is returned as it came.
        if (Fusion.isEmpty(rawPrompt) || Fusion.isEmpty(rawPrompt.replaceAll("\\s+",""))) {
            return rawPrompt;
        }
        // Example: ENGLISH with "  slow ballad " trims to "slow ballad" and yields "An English
        // song, lyrics in English, slow ballad".
        String base = rawPrompt.trim();
        return lang.hintEn + ", " + base;
    }
    private static boolean containsCjkIdeographs(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.UnicodeBlock.of(s.charAt(i)) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

}
