/*
 * Static helpers for the list screens: gesture recognition from recorded touch points, spoken
 * names for symbols, durations and sizes, text file encoding detection, package checks and
 * install, calls, messages and vibration. getGesture compares only the first and last point of
 * each finger track. Vibration feedback reads its switch from SessionManager preferences, so
 * before SessionManager is initialised the switch defaults to on.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {
    /** 手势码：向右划（确认/前进） */
    public static final int GESTURE_GO = 257;
    /** 手势码：向左划（返回） */
    public static final int GESTURE_BACK = 258;
    /** 手势码：单指轻触 */
    public static final int GESTURE_TAP = 261;
    /** 手势码：双指轻触 */
    public static final int GESTURE_TWO_FINGER_TAP = 266;
    /** 手势码：按住不动超过长按时长 */
    public static final int GESTURE_LONG_PRESS = 267;

    /**
     * Thresholds used by getGesture, in pixels for distances and milliseconds for times.
     */
    private static final int GESTURE_MIN_DISTANCE = 100;
    private static final int TAP_MAX_DISTANCE = 20;
    private static final int TAP_MAX_TIME = 300;
    private static final int LONG_PRESS_TIME = 1000;

    /**
     * Static reference set by setContext; it holds whatever context is passed, including an
     * activity.
     */
    public static Context currentContext;

    /**
     * 手势监听接口（列表界面的手势处理者类型）。
     */
    public interface OnGestureListener {
    }

    public static void setContext(Context context) {
        currentContext = context;
    }

    /**
     * 按设备设置按键参数：B5530的方向键与确认键用另一组键码。
     */
    public static void initAppParameters(Context context) {
        // Runs on every call and overwrites the TouchFormActivity flag with a match on the device
        // model name.
        TouchFormActivity.mIsB5530 = Build.MODEL != null && Build.MODEL.contains("B5530");
    }

    /**
     * 设备标识：厂商_型号_产品名。
     */
    public static String getBuildKey() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
    }

    /**
     * 带数字键盘的设备。
     */
    public static boolean isElvatorKeyboardDevice() {
        // Checks the system configuration for a 12-key keypad rather than the calling app's
        // resources.
        return Resources.getSystem().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY;
    }

    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    // ---------------------------------- 手势 ----------------------------------

    /**
     * 由第一、第二手指的轨迹识别手势：双指且几乎不动为266；单指几乎不动时，按下超过1秒为267，
     * 短于300毫秒为261；单指水平移动超过100像素且大于竖直移动时，向右为257、向左为258；其它为0。
     */
    public static int getGesture(List<TouchPoint> points, List<TouchPoint> point2s) {
        // Without first-finger points there is no gesture.
        if (points == null || points.isEmpty()) {
            return 0;
        }
        TouchPoint first = points.get(0);
        // Only the endpoints count, so a path that goes out and comes back ending near its start
        // is judged as still.
        TouchPoint last = points.get(points.size() - 1);
        int dx = last.getX() - first.getX();
        int dy = last.getY() - first.getY();
        // The duration comes from the first finger's timestamps, even for two-finger input.
        long duration = last.getTime() - first.getTime();
        boolean still = Math.abs(dx) <= TAP_MAX_DISTANCE && Math.abs(dy) <= TAP_MAX_DISTANCE;

        // Any second-finger point makes this a two-finger case, which yields only 266 or 0. For
        // example, both fingers moving 5 px within 200 ms gives 266, while a two-finger swipe
        // gives 0.
        if (point2s != null && !point2s.isEmpty()) {
            TouchPoint first2 = point2s.get(0);
            TouchPoint last2 = point2s.get(point2s.size() - 1);
            boolean still2 = Math.abs(last2.getX() - first2.getX()) <= TAP_MAX_DISTANCE
                    && Math.abs(last2.getY() - first2.getY()) <= TAP_MAX_DISTANCE;
            return (still && still2 && duration <= TAP_MAX_TIME) ? GESTURE_TWO_FINGER_TAP : 0;
        }
        // Example: staying still for 500 ms falls between the tap and long-press limits and
        // returns 0, while 1200 ms returns 267.
        if (still) {
            if (duration >= LONG_PRESS_TIME) {
                return GESTURE_LONG_PRESS;
            }
            return duration <= TAP_MAX_TIME ? GESTURE_TAP : 0;
        }
        // Example: dx = -150 and dy = 40 gives 258. dx = 120 and dy = 130 gives 0 because the
        // vertical movement is larger, so vertical swipes are never reported.
        if (Math.abs(dx) >= GESTURE_MIN_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? GESTURE_GO : GESTURE_BACK;
        }
        return 0;
    }

    // ---------------------------------- 文字朗读 ----------------------------------

    private static final String SYMBOLS = "，。、；：？！“”‘’（）《》【】—…·,.;:?!\"'()<>[]{}-_+=*/\\|@#$%^&~`";
    /**
     * Holds 52 names, one for each SYMBOLS character at the same index: 20 full-width ones first,
     * then 32 ASCII ones. The two must change together.
     */
    private static final String[] SYMBOL_NAMES = {
            "逗号", "句号", "顿号", "分号", "冒号", "问号", "叹号", "左引号", "右引号", "左单引号", "右单引号",
            "左括号", "右括号", "左书名号", "右书名号", "左方头括号", "右方头括号", "破折号", "省略号", "间隔号",
            "逗号", "点", "分号", "冒号", "问号", "叹号", "双引号", "单引号", "左括号", "右括号", "小于", "大于",
            "左方括号", "右方括号", "左花括号", "右花括号", "减号", "下划线", "加号", "等号", "星号", "斜杠", "反斜杠",
            "竖线", "艾特", "井号", "美元", "百分号", "脱字符", "和号", "波浪号", "反引号"};

    public static String getSymbolSpeakName(char c) {
        return getSymbolSpeakName(c, true, true, true);
    }

    /**
     * 符号的读法；不认识的字符返回null。三个开关分别决定是否读出标点、空白字符和大写字母。
     */
    public static String getSymbolSpeakName(char c, boolean punctuation, boolean whitespace, boolean upperCase) {
        // Punctuation is checked first, so a listed symbol with punctuation switched off returns
        // null without trying the other rules. For example, ('Q', false, false, true) gives "大写Q",
        // while lowercase letters and digits give null.
        int index = SYMBOLS.indexOf(c);
        if (index >= 0) {
            return punctuation ? SYMBOL_NAMES[index] : null;
        }
        if (whitespace) {
            switch (c) {
                case ' ':
                case '\u3000':
                    return "空格";
                case '\n':
                    return "换行";
                case '\r':
                    return "回车";
                case '\t':
                    return "制表符";
            }
        }
        if (upperCase && c >= 'A' && c <= 'Z') {
            return "大写" + c;
        }
        return null;
    }

    /**
     * 光标处字符的读法：符号读名称，其它字符读原字。
     */
    public static String getCharacterSpeakStrInContentDetailView(char c) {
        String name = getSymbolSpeakName(c, true, true, true);
        return name != null ? name : String.valueOf(c);
    }

    /**
     * 一段文字的简要读法：空白读“空白”，单个字符按字符读法，其它原样。
     */
    public static String getSimpleSentenceSpeakString(String s) {
        // A lone ideographic space survives trim, which removes only characters up to U+0020, so
        // it reaches the single-character branch and reads as 空格.
        if (s == null || s.trim().length() == 0) {
            return "空白";
        }
        if (s.length() == 1) {
            return getCharacterSpeakStrInContentDetailView(s.charAt(0));
        }
        return s;
    }

    // ---------------------------------- 时间与大小 ----------------------------------

    /**
     * 毫秒转为“分:秒”，满一小时为“时:分:秒”。
     */
    public static String getDurationTimeString(int ms) {
        // Example: 3725000 ms is 3725 s, so h = 1, m = 2, s = 5 and the text is 1:02:05, while
        // 65000 ms gives 01:05. Any remainder below a second is dropped.
        int total = ms / 1000;
        int h = total / 3600;
        int m = total % 3600 / 60;
        int s = total % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * 毫秒转为朗读用的“X小时X分X秒”，省去为零的前导部分。
     */
    public static String getReportDurationTimeString(int ms) {
        // Example: 3605000 ms gives 1小时0分5秒, keeping the zero minutes once hours are shown, while
        // 5000 ms gives 5秒.
        int total = ms / 1000;
        int h = total / 3600;
        int m = total % 3600 / 60;
        int s = total % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append("小时");
        }
        if (h > 0 || m > 0) {
            sb.append(m).append("分");
        }
        sb.append(s).append("秒");
        return sb.toString();
    }

    public static String getFileSizeSpeakString(long size) {
        // Example: 1536 bytes gives 1.5K and 1048576 gives 1.0兆. The unit changes at each power of
        // 1024.
        if (size < 1024) {
            return size + "字节";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f兆", size / 1024.0 / 1024);
        }
        return String.format(Locale.US, "%.2fG", size / 1024.0 / 1024 / 1024);
    }

    public static String getLongDateString(long time) {
        return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(new Date(time));
    }

    // ---------------------------------- 文件与应用 ----------------------------------

    public static File getExternalStorageDirectory(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * 文本文件的编码：有BOM时按BOM，否则能按UTF-8解出的为UTF-8，其余按GBK。
     */
    public static String getFileEncode(File file) throws IOException {
        byte[] head = new byte[3];
        byte[] data;
        InputStream in = new FileInputStream(file);
        try {
            // Reads at most the first 64 KiB. The loop repeats because one read may return fewer
            // bytes than asked, and the copy trims the array if the file ended sooner.
            data = new byte[(int) Math.min(file.length(), 64 * 1024)];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            data = Arrays.copyOf(data, n);
        } finally {
            in.close();
        }
        // For files under three bytes the rest of head stays zero and matches no byte order mark.
        // The UTF-8 mark is tested first.
        System.arraycopy(data, 0, head, 0, Math.min(3, data.length));
        if ((head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if ((head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        // 截断处可能切开一个多字节字符，只检查到最后一个完整的位置之前
        int end = data.length;
        // Example: data ending in E4 B8, the start of a three-byte sequence. The loop steps back
        // over B8, a continuation byte, and the next check drops E4, the lead byte, so decoding
        // stops before the cut character.
        while (end > 0 && end > data.length - 4 && (data[end - 1] & 0xc0) == 0x80) {
            end--;
        }
        if (end > 0 && end < data.length && (data[end - 1] & 0x80) != 0) {
            end--;
        }
        try {
            // REPORT makes any malformed sequence throw instead of being replaced, so any invalid
            // UTF-8 in the checked bytes selects GBK. Pure ASCII and empty data both decode and
            // count as UTF-8.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, 0, end));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 应用是否与本应用使用同一签名证书。
     */
    public static boolean isSignedByDMCertificate(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Arrays.equals compares the whole signature arrays in order, so every entry must
            // match. An app with no signatures of its own gives false.
            Signature[] mine = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            PackageInfo other = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return mine != null && mine.length > 0 && Arrays.equals(mine, other.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startInstall(Activity activity, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the app package plus ".fileprovider", which has to match a provider
        // declared for this app. The installer is granted read access to that URI.
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    // ---------------------------------- 动作 ----------------------------------

    /**
     * 经电话组件（com.elvator.phonepackage）拨打电话，未安装时打开系统拨号。
     */
    public static void makePhoneCall(Context context, String number) {
        Intent intent;
        // If the phone component package is installed, its own action is used with a PhoneNumber
        // extra. Otherwise the standard dialer opens with a tel: URI, which shows the number but
        // does not place the call.
        if (isAppInstalled(context, "com.elvator.phonepackage")) {
            intent = new Intent("com.elvator.phonepackage.makephonecall");
            intent.putExtra("PhoneNumber", number);
        } else {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        }
        // NEW_TASK lets a non-activity context start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 经电话组件发短信，未安装时打开系统短信。
     */
    public static void sendSms(Context context, String number) {
        Intent intent;
        if (isAppInstalled(context, "com.elvator.phonepackage")) {
            intent = new Intent("com.elvator.phonepackage.sendsms");
            intent.putExtra("PhoneNumber", number);
        } else {
            // Falls back to the standard messaging screen addressed through an smsto: URI.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 按设置（VibrateFeedback，默认开）短振动一下。
     */
    public static void notifyVibrate(Context context) {
        if (SessionManager.getInstance().GBool("VibrateFeedback", true)) {
            notifyVibrateAlways(context);
        }
    }

    public static void notifyVibrateAlways(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A 30 ms pulse.
            vibrator.vibrate(30);
        }
    }
}
