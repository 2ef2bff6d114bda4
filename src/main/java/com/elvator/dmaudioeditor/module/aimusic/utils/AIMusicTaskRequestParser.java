/*
 * Static helpers that turn a saved task request's JSON and its raw field values into the typed
 * values edit fragments need. Each one returns a fallback (null, V6, 0, an empty list or a caller
 * default) instead of throwing on missing or malformed input.
 */
package com.elvator.dmaudioeditor.module.aimusic.utils;

import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.enums.AIMusicModel;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

public final class AIMusicTaskRequestParser {

    private AIMusicTaskRequestParser() {
    }

    /**
     * Returns null for an empty string or when fastjson throws while parsing, so a non-null result
     * means the body is a parsed JSON object.
     */
    public static JSONObject parse(String requestBodyString) {
        if (Fusion.isEmpty(requestBodyString)) {
            return null;
        }
        try {
            return JSONObject.parseObject(requestBodyString);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matching is by exact, case-sensitive constant name. Both an empty name and an unknown name
     * fall back to V6.
     */
    public static AIMusicModel parseModel(String modelName) {
        if (Fusion.isEmpty(modelName)) {
            return AIMusicModel.V6;
        }
        try {
            return AIMusicModel.valueOf(modelName);
        } catch (IllegalArgumentException ignored) {
            return AIMusicModel.V6;
        }
    }

    /**
     * Non-numeric values, including numeric strings such as "50", yield the fallback. Examples:
     * 0.35 becomes 35, 1 becomes 100 rather than 1, 75 stays 75, and 1.5 lies outside [0, 1] so
     * Math.round gives 2.
     */
    public static int parseWeightPercent(Object rawValue, int fallback) {
        if (rawValue == null) {
            return fallback;
        }
        if (!(rawValue instanceof Number)) {
            return fallback;
        }
        double value = ((Number) rawValue).doubleValue();
        // Values in [0, 1] are treated as fractions and scaled to percent
        if (value >= 0d && value <= 1d) {
            value = value * 100d;
        }
        return (int) Math.round(value);
    }

    /**
     * Case-insensitive: "f" or "F" gives 2, "m" or "M" gives 1, and empty or any other text gives
     * 0.
     */
    public static int parseSex(String sex) {
        if (Fusion.isEmpty(sex)) {
            return 0;
        }
        if ("f".equalsIgnoreCase(sex)) {
            return 2;
        }
        if ("m".equalsIgnoreCase(sex)) {
            return 1;
        }
        return 0;
    }

    /**
     * Always returns a new mutable list, never null. For example, " a, ,b " becomes [a, b] because
     * blank pieces are dropped after trimming.
     */
    public static List<String> splitCommaTags(String text) {
        List<String> result = new ArrayList<>();
        if (Fusion.isEmpty(text)) {
            return result;
        }
        for (String item : text.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Removes every U+200C zero-width non-joiner character. Null or empty input is returned
     * unchanged.
     */
    public static String stripCopyrightLyricsEnhancement(String lyrics) {
        if (Fusion.isEmpty(lyrics)) {
            return lyrics;
        }
        return lyrics.replace("\u200C", "");
    }

    /**
     * The default applies when the object is null, the key is absent, or the key maps to a null
     * value.
     */
    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null || !jsonObject.containsKey(key)) {
            return defaultValue;
        }
        String value = jsonObject.getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Converts a numeric seconds value to rounded milliseconds, so 2.5 becomes 2500. Null or
     * non-numeric values give 0.
     */
    public static long secondsToMs(Object rawValue) {
        if (rawValue == null) {
            return 0L;
        }
        if (rawValue instanceof Number) {
            return Math.round(((Number) rawValue).doubleValue() * 1000d);
        }
        return 0L;
    }
}
