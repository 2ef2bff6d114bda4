package com.elvator.support.auth.sync;

import android.content.Context;
import android.net.Uri;

import com.elvator.common.Util;

public class NoteTable {
	public static final String _ID = "id";

	public static final String TABLE_NAME = "note";
	public static final String TABLE_NOTE_PATH = "note";

	public static final String TitleColumn = "title";
	public static final String ContentColumn = "content";
	public static final String CommonColumn = "common";
	public static final String CategoryColumn = "category";
	public static final String BackupDateColumn = "bdate";
	public static final String CreateDateColumn = "cdate";
	public static final String ModifyDateColumn = "mdate";
	/**
	 * NoteSync treats a row as live only when this column holds "0", both when backing up and when
	 * checking restored notes for duplicates.
	 */
	public static final String DeleteColumn = "del";
	
	public static Uri getContentUri(Context ctx) {
		return Uri.parse("content://" + getAuthority(ctx) + "/" + TABLE_NOTE_PATH);
	}
	/**
	 * Uses "dmnote1" when com.elvator.toolbox is installed, otherwise "dmnote". Backup and
	 * restore both use the provider this picks.
	 */
	public static String getAuthority(Context context) {
		String authority = "dmnote";
		if (Util.isAppInstalled(context, "com.elvator.toolbox"))
			authority = "dmnote1";
		return authority;
	}
}
