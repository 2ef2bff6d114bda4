/*
 * Small helpers: interface sound effects, each tied to a ToneGenerator tone and duration and
 * played through SessionManager. It also covers package version lookup, reading, writing and
 * appending the clipboard, and checking the default input method.
 */
package com.elvator.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.provider.Settings;

public class Util2 {
    /**
     * 界面音效，各带一个提示音及其时长（毫秒）。
     */
    public enum EffectType {
        /**
         * SessionManager.soundNow reads tone and durationMs directly, so changing a duration
         * changes how long that effect sounds.
         */
        EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL(ToneGenerator.TONE_PROP_NACK, 120),
        EFFECT_TYPE_LINE_SWITCH(ToneGenerator.TONE_PROP_BEEP, 30),
        EFFECT_TYPE_NAV_RIGHT(ToneGenerator.TONE_PROP_ACK, 80),
        EFFECT_TYPE_TB_CHIME_DOWN(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150),
        EFFECT_TYPE_TB_CHIME_UP(ToneGenerator.TONE_CDMA_CONFIRM, 150),
        EFFECT_TYPE_TB_VIEW_CLICKED(ToneGenerator.TONE_PROP_BEEP2, 60),
        EFFECT_TYPE_TB_VIEW_SCROLLED_TONE(ToneGenerator.TONE_PROP_PROMPT, 20);

        final int tone;
        final int durationMs;

        EffectType(int tone, int durationMs) {
            this.tone = tone;
            this.durationMs = durationMs;
        }
    }

    public static void speakEffect(EffectType type) {
        // Always interrupts a tone that is still playing.
        SessionManager.getInstance().soundNow(type, true);
    }

    /**
     * 已安装应用的版本号；未安装时为-1。
     */
    public static int getAppVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static void setClipboardContent(String content, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null label is passed, so the clip holds only the plain text.
        cm.setPrimaryClip(ClipData.newPlainText(null, content));
    }

    /**
     * 追加到剪贴板已有内容之后。
     */
    public static void appendClipboardContent(String content, Context context) {
        String old = getClipboardContent(context);
        // Example: clipboard "ab" plus "cd" gives "abcd". With nothing, or non-text, on the
        // clipboard only "cd" is set.
        setClipboardContent(old == null ? content : old + content, context);
    }

    public static String getClipboardContent(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // Only the first clip item counts. A missing clip, no items, or an item without text all
        // give null.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return null;
        }
        return clip.getItemAt(0).getText().toString();
    }

    /**
     * 默认输入法是否为com.elvator.inputmethod。
     */
    public static boolean isDMInputMethodDefault(Context context) {
        String ime = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // The setting holds a component name, package then slash then class. Matching the package
        // together with its slash excludes other packages that only share the prefix.
        return ime != null && ime.startsWith("com.elvator.inputmethod/");
    }
}
