/*
 * A collection of unrelated static helpers with no shared state. They cover spoken prompts through
 * Fusion, percent and pinyin conversion, and lyric cleanup. They also wrap clipboard and vibration
 * services, look up the version code and MIME type, and start activities. shareFile and
 * openFileLocation both turn a path into a content URI through the FileProvider authority
 * "<package>.fileprovider" before starting a chooser.
 */
package com.elvator.dmaudioeditor.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.editor.SplitUtils;
import com.elvator.support.Fusion;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * 通用工具
 */
public class ToolUtil {

    /**
     * 打断当前朗读并播报
     */
    public static void syncForcePrompt(String content) {
        Fusion.syncForceTTS(content);
    }

    public static void syncPrompt(String content) {
        Fusion.syncTTS(content);
    }

    /**
     * 百分比转两位小数，如 35 → 0.35
     */
    public static Number get2Number(int percent) {
        // Dividing an integer by 100 at scale 2 is always exact, so HALF_UP never rounds. For
        // example, 35 gives 0.35, 7 gives 0.07 and 150 gives 1.5, returned as a Double.
        return BigDecimal.valueOf(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 是否为评估版（与超级编辑器同一检查）
     */
    public static boolean isEvalVersion() {
        return SplitUtils.isEvalVersion();
    }

    /**
     * 去掉歌词中的段落标记，如 [Verse]、[Chorus]
     */
    public static String removeLyricsMarkers(String lyrics) {
        if (lyrics == null) return "";
        // The first pass drops any bracket group opened by [ or 【 and closed by ] or 】 with no
        // newline inside. The second pass removes lines left holding only spaces or tabs. For
        // example, "[Verse]\nla\n\n[Chorus]\nda" becomes "\nla\n\n\nda" and then "la\nda". An
        // unclosed "[abc" is kept.
        return lyrics.replaceAll("[\\[【][^\\]】\\n]*[\\]】]", "").replaceAll("(?m)^[ \\t]*\\n", "").trim();
    }

    /**
     * 汉字转拼音（无声调），其余字符原样保留，用于排序
     */
    public static String getPingYin(String text) {
        if (text == null) return "";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                // A polyphonic character returns several readings and only the first is used.
                // Non-Chinese characters return null. Any exception is ignored, so the character
                // then falls back to its lower-cased self; for example, "中A" gives "zhonga".
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception ignored) {
            }
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c).toLowerCase());
        }
        return sb.toString();
    }

    public static void copyText(Context context, String label, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is the clip's user-visible description, not part of the copied text.
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static void vibrate(Context context, long ms) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService may return null when the device has no vibrator, so nothing happens in
        // that case.
        if (vibrator != null) vibrator.vibrate(ms);
    }

    public static void intentContentDetail(Activity activity, String content, String title) {
        ContentDetailEditor.start(activity, content, title);
    }

    public static void intentActivity(Activity activity, Class<?> clazz) {
        activity.startActivity(new Intent(activity, clazz));
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 means the package was not found.
            return 0;
        }
    }

    public static String getMimeTypeFromFile(File file) {
        String name = file.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }

    public static boolean compareIntArray(int[] a, int[] b) {
        // Arrays.equals compares length and each element, and treats two null arrays as equal.
        return Arrays.equals(a, b);
    }

    public static void shareFile(Activity activity, String path) {
        File file = new File(path);
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority is declared whose paths cover the file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeTypeFromFile(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * 打开文件所在文件夹
     */
    public static void openFileLocation(Activity activity, String path) {
        File dir = new File(path).getParentFile();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI points to the parent folder, so the provider must also cover that directory.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", dir);
        intent.setDataAndType(uri, "resource/folder");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "打开文件位置"));
    }
}
