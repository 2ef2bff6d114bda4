/*
 * Turns an error code and raw message into a short user message for three known failures, or
 * otherwise returns the raw message or an unknown-reason fallback.
 */
package com.elvator.dmaudioeditor.module.aiaudio.utils;

import com.elvator.support.Fusion;

import java.util.Locale;

public final class SeedAudioErrorMessageMapper {
    private SeedAudioErrorMessageMapper() {
    }

    public static String toUserMessage(Integer errorCode, String rawMessage) {
        String raw = rawMessage == null ? "" : rawMessage;
        String lower = raw.toLowerCase(Locale.ROOT);

        // Calling equals on the constant means a null errorCode matches nothing and does not
        // throw. The lower-cased message is also searched, so an error without a code still maps.
        // The checks run in order, so the first matching case wins.
        if (Integer.valueOf(55001309).equals(errorCode) || lower.contains("55001309") || lower.contains("durationoutofrange")) {
            return "预测合成音频时长超过2分钟";
        }

        if (Integer.valueOf(45001127).equals(errorCode)
                || lower.contains("45001127")
                || lower.contains("audio risk audit")
                || lower.contains("code:1127")) {
            return "参考音频审核失败";
        }

        if (Integer.valueOf(45001130).equals(errorCode)
                || lower.contains("45001130")
                || lower.contains("prompt image audit reject")) {
            return "参考图片审核失败";
        }

        // Returns the original text, not the lower-cased copy.
        return Fusion.isEmpty(rawMessage) ? "未知原因" : rawMessage;
    }
}
