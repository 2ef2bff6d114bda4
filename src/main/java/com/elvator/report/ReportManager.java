/*
 * Turns report events into ContentValues rows and inserts them through the ContentResolver at two
 * provider URIs, one for action logs and one for stats. Every row carries the packagename column.
 * Log rows add the action and optional data, while stat rows store their data as text, either a
 * fastjson-serialized map or a raw string. Each method returns without inserting when the context
 * is null or its required input is empty.
 */
package com.elvator.report;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes log and stat rows into content providers under com.elvator.phoneapp. Each row carries
 * the calling app's package name.
 */
public class ReportManager {
	private static final String COL_ACTION = "action";
	private static final String COL_PACKAGENAME = "packagename";
	private static final String COL_DATA = "data";

	private static final Uri REPORT_LOG_URI = Uri.parse("content://com.elvator.phoneapp/add_log");
	private static final Uri REPORT_STAT_URI = Uri.parse("content://com.elvator.phoneapp/add_stat");

	public static void addReportLog(Context ctx, String action) {
		// Passes null data, so the inserted row has no data column at all.
		addReportLog(ctx, action, null);
	}

	public static void addReportLog(Context ctx, String action, String data) {
		if (ctx == null || TextUtils.isEmpty(action)) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(COL_ACTION, action);
		values.put(COL_PACKAGENAME, ctx.getPackageName());
		// A null or "" value leaves the data column out instead of storing an empty string.
		if (!TextUtils.isEmpty(data)) {
			values.put(COL_DATA, data);
		}

		ctx.getContentResolver().insert(REPORT_LOG_URI, values);
	}

	/**
	 * Wraps the single pair in a one-entry map and hands it to the Map overload, so action "ime"
	 * with value "x" is stored as the JSON {"ime":"x"}.
	 */
	public static void addReportStat(Context ctx, String action, Object data) {
		if (ctx == null || data == null || TextUtils.isEmpty(action)) {
			return;
		}

		Map<String, Object> reportData = new HashMap<String, Object>();
		reportData.put(action, data);
		addReportStat(ctx, reportData);
	}

	public static void addReportStat(Context ctx, Map<String, Object> data) {
		if (ctx == null || data == null || data.isEmpty()) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(COL_PACKAGENAME, ctx.getPackageName());
		values.put(COL_DATA, JSON.toJSONString(data));

		ctx.getContentResolver().insert(REPORT_STAT_URI, values);
	}

	/**
	 * Stores the string exactly as given, unlike the Map overload, which serializes its argument.
	 */
	public static void addReportStat(Context ctx, String data) {
		if (ctx == null || TextUtils.isEmpty(data)) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(COL_PACKAGENAME, ctx.getPackageName());
		values.put(COL_DATA, data);

		ctx.getContentResolver().insert(REPORT_STAT_URI, values);
	}

	public static void addReportIMEStat(Context ctx) {
		if (ctx == null) {
			return;
		}

		String ime = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// A missing or empty setting is replaced with "ime_other", so the value is never empty and
		// the stat row is always written.
		ime = TextUtils.isEmpty(ime) ? "ime_other" : ime;
		// Both arguments are Strings, so this call resolves to the (Context, String, Object)
		// overload and is stored as a one-entry JSON map.
		addReportStat(ctx, "ime", ime);
	}
}
