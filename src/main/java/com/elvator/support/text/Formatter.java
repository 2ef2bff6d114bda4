/*
 * Static helpers that turn durations, timestamps, byte counts, HTML and arrays into display
 * strings, mostly with Chinese units. The date methods share fixed SimpleDateFormat instances with
 * the CHINA locale. Each call is independent and no other state is kept.
 */
package com.elvator.support.text;

import com.elvator.support.Fusion;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 格式化字符串的帮助类
 */
public class Formatter {

	/** One kilobyte bytes */
	private static final long K = 1024;

	/** One megabyte bytes */
	private static final long M = K * K;
	private static final long G = M * K;

	/**
	 * These format epoch milliseconds in the device's default time zone, since no zone is set.
	 */
	private static final SimpleDateFormat TimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分", Locale.CHINA);
	private static final SimpleDateFormat NoYearTimeFormat = new SimpleDateFormat("MM月dd日 HH时mm分", Locale.CHINA);
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
	private static final SimpleDateFormat ShortDateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm", Locale.CHINA);

	/**
	 * 将时间转换为方便阅读的格式
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String formatElapsedTime(final long milliseconds) {
		// The time is split into whole hours, then the rest into minutes and seconds, with partial
		// seconds dropped: 3,725,000 ms gives 1, 2 and 5, shown as "1小时2分5秒".
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds - TimeUnit.HOURS.toMillis(hours));
		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

		StringBuilder elapsedTime = new StringBuilder();
		// A nonzero hour still shows zero minutes, so 3,605,000 ms gives "1小时0分5秒".
		if (hours != 0) {
			elapsedTime.append(String.format(Locale.CHINA, "%d小时%d分%d秒", hours, minutes, seconds));
		} else if (minutes != 0) {
			elapsedTime.append(String.format(Locale.CHINA, "%d分%d秒", minutes, seconds));
		} else {
			elapsedTime.append(String.format(Locale.CHINA, "%d秒", seconds));
		}
		
		return elapsedTime.toString();
	}

	public static String formatShortDateTime(final long milliseconds) {
		return ShortDateFormat.format(milliseconds);
	}

	public static String formatDateTime(final long milliseconds) {
		return TimeFormat.format(milliseconds);
	}

	public static String formatDate(final long milliseconds) {
		return DateFormat.format(milliseconds);
	}

	public static String formatDateTimeNoYear(final long milliseconds) {
		return NoYearTimeFormat.format(milliseconds);
	}

	/**
	 * Returns a human-readable version of the file size, where the input
	 * represents a specific number of bytes.
	 * 
	 * @param size
	 *            an integer representing a number of bytes.
	 * @return a human-readable display value (includes units).
	 */

	public static String formatSize(final long size) {
		// The comparisons are strict, so exactly 1024 gives "1024字节", while 1536 gives "1.5KB".
		// The decimal mark follows the default locale.
		if (size > G) {
			return String.format(Locale.getDefault(), "%.1fGB", (float) size / (float) G);
		}

		if (size > M) {
			return String.format(Locale.getDefault(), "%.1fMB", (float) size / (float) M);
		}

		if (size > K) {
			return String.format(Locale.getDefault(), "%.1fKB", (float) size / (float) K);
		}

		return String.valueOf(size) + "字节";
	}

	/**
	 * 获取摘要
	 * 
	 * @param length
	 * @return
	 */
	public static String getAbstract(final String str, final int length) {
		String abstr = "";
		if (!Fusion.isEmpty(str)) {
			// A length at least as long as the text returns it whole; otherwise the first length
			// characters plus "..." are returned. When Fusion.isEmpty accepts str, the result is
			// "".
			if (length >= str.length()) {
				abstr = str;
			} else {
				abstr = str.substring(0, length) + "...";
			}
		}
		return abstr;
	}

	public static String formatHTML(String html){
		// Order matters: <p> tags with attributes and <br> tags become CRLF first, then every
		// remaining tag is removed, so a bare <p> is dropped with no line break.
		return html
				.replaceAll("<p .*?>", "\r\n")
				.replaceAll("<br\\s*/?>", "\r\n")
				.replaceAll("\\<.*?>", "");
	}
	
	public static String formatShortArray(short[] cashes){
		StringBuilder cash = new StringBuilder();
		
		for (int i = 0; i < cashes.length; i++) {
			// Each value gives four hex digits and a space, and a negative value prints unsigned,
			// so -1 gives "FFFF ". The result ends with a space.
			cash.append(String.format("%04X ", cashes[i]));
		}
		return cash.toString();
	}

	public static String formatByteArray(byte[] cashes){
		StringBuilder cash = new StringBuilder();
		
		for (int i = 0; i < cashes.length; i++) {
			// As above, two digits per byte: -1 gives "FF ".
			cash.append(String.format("%02X ", cashes[i]));
		}
		return cash.toString();
	}
	
	public static String join(String seperator, String[] values) {
		StringBuilder sb = new StringBuilder();
		// The separator is written before every value except the first, so ["a","b"] with ","
		// gives "a,b" and an empty array gives "".
		String sep = "";
		for (String v : values) {
			sb.append(sep).append(v);
			sep = seperator;
		}
		return sb.toString();
	}
	
	public static String join(String seperator, List<String> values) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (String v : values) {
			sb.append(sep).append(v);
			sep = seperator;
		}
		return sb.toString();
	}	
}
