/*
 * Static helpers that turn byte counts, epoch milliseconds and durations into Chinese-labelled
 * text. Each helper picks its unit or field layout by comparing the value against fixed thresholds
 * (1024 powers for sizes; 60, 3600 and 86400 for seconds). Number formatting uses String.format
 * with the default locale, so the decimal separator follows the device.
 */
package com.elvator.dmaudioeditor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static final SimpleDateFormat YMD_HMS = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CANADA);
    /**
     * 获取适合讲释文件大小字符
     * @param size 文件大小
     */
    public static String getFileSizeSpeakString(long size) {
        // Example: 1536 → "1.50K" and 3145728 → "3.00兆". The larger tiers first divide by 1024 as
        // whole numbers, so sub-kilobyte remainders are dropped before the decimal division.
        if (size < 1024) {
            return size + "字节";
        } else if (size < 1024*1024) {
            return String.format("%.2fK", (float)(size / 1024.0));
        } else if (size < 1024*1024*1024) {
            return String.format("%.2f兆", (float)((size / 1024l) / 1024.0));
        } else {
            return String.format("%.2fG", (float)(((size / 1024l) / 1024l) / 1024.0));
        }
    }

    /**
     * 格式化时间，时间不大于0时返回空串
     */
    public static String format(long time, SimpleDateFormat format) {
        // Zero or a negative time gives an empty string, so an unset timestamp shows as blank.
        if (time <= 0) {
            return "";
        }

        Date date = new Date(time);
        return format.format(date);
    }

    /**
     * 格式化时间
     *
     * @param time 毫秒
     */
    public static String formatTimeTaskForMs(long time) {
        // Integer division truncates: 1999 ms becomes 1 s, shown as "1秒".
        return formatTimeTask(time / 1000);
    }

    /**
     * 格式化时间
     *
     * @param seconds 秒
     */
    public static String formatTimeTask(long seconds) {
        // Under a minute the seconds are not padded (5 → "5秒"). Example: 3725 s → "01小时02分05秒".
        if (seconds < 60) {
            return seconds + "秒";
        } else if (seconds < 3600) {
            long min = seconds / 60;
            long sec = seconds % 60;
            return String.format("%02d分%02d秒", min, sec);
        } else if (seconds < 86400) {
            long h = seconds / 3600;
            long min = (seconds % 3600) / 60;
            long s = (seconds % 3600) % 60;
            return String.format("%02d小时%02d分%02d秒", h, min, s);
        } else {
            // Fields are narrowed to int after the long arithmetic; each is below 86400 except the
            // day count.
            int d = (int) (seconds / 86400);
            int h = (int) (seconds % 86400 / 3600);
            int m = (int) (seconds % 86400 % 3600 / 60);
            int s = (int) (seconds % 86400 % 3600 % 60);
            return String.format("%02d天%02d小时%02d分%02d秒", d, h, m, s);
        }
    }



    /**
     * 格式化时间，保留毫秒
     * @param ms 毫秒
     */
    public static String formatTimeTaskInMs(long ms) {
        // The milliseconds are printed with %s, so they are not zero-padded: 5007 ms → "05秒7毫秒".
        int second = (int)(ms / 1000);
        int md = (int)(ms % 1000);

        if (second < 60) {
            return String.format("%02d秒%s毫秒",second, md);
        } else if (second < 3600) {
            long min = second / 60;
            long sec = second % 60;
            return String.format("%02d分%02d秒%s毫秒",min, sec, md);
        } else if (second < 86400) {
            long h = second / 3600;
            long min = (second % 3600) / 60;
            long s = (second % 3600) % 60;
            return String.format("%02d小时%02d分%02d秒%s毫秒",h, min, s, md);
        } else {
            int d = second / 86400;
            int h = second % 86400 / 3600;
            int m = second % 86400 % 3600 / 60;
            int s = second % 86400 % 3600 % 60;
            return String.format("%02d天%02d小时%02d分%02d秒%s毫秒", d, h, m, s, md);
        }
    }

    /**
     * 格式化毫秒 保留毫秒
     * @param milliseconds 毫秒数
     * @return 格式化时间
     */
    public static String formatDurationWithMs(long milliseconds) {
        // A negative input gives a fixed zero string rather than negative fields.
        if (milliseconds < 0) {
            return "00秒000毫秒";
        }

        int totalSeconds = (int)(milliseconds / 1000); // 转换为秒
        int remainingMs = (int)(milliseconds % 1000);  // 剩余毫秒数

        // 小于1分钟：显示 SS秒MMM毫秒
        if (totalSeconds < 60) {
            // %03d pads the milliseconds, so 5007 ms → "05秒007毫秒", unlike formatTimeTaskInMs.
            return String.format("%02d秒%03d毫秒", totalSeconds, remainingMs);
        }
        // 小于1小时：显示 MM分SS秒MMM毫秒
        else if (totalSeconds < 3600) {
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            return String.format("%02d分%02d秒%03d毫秒", minutes, seconds, remainingMs);
        }
        // 小于1天：显示 HH小时MM分SS秒MMM毫秒
        else if (totalSeconds < 86400) {
            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            // totalSeconds % 60 gives the same value as (totalSeconds % 3600) % 60, because 3600
            // is a multiple of 60.
            long seconds = totalSeconds % 60;
            return String.format("%02d小时%02d分%02d秒%03d毫秒", hours, minutes, seconds, remainingMs);
        }
        // 大于1天：显示 DD天HH小时MM分SS秒MMM毫秒
        else {
            int days = totalSeconds / 86400;
            int hours = (totalSeconds % 86400) / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02d天%02d小时%02d分%02d秒%03d毫秒", days, hours, minutes, seconds, remainingMs);
        }
    }

    /**
     * 按 YMD_HMS 格式化日期
     */
    public static String formatDate(Date date) {
        // Uses the shared YMD_HMS formatter in the default time zone; unlike format, it has no
        // check for empty or zero values.
        return YMD_HMS.format(date);
    }
}
