/*
 * Holds the note table's name, column names and content URI. The URI authority is "dmnote1" when
 * the package com.elvator.toolbox is installed and "dmnote" otherwise.
 */
package com.elvator.support.auth.syncv1;

import android.content.Context;
import android.net.Uri;

import com.elvator.common.Util;

public class NoteTable {

	public static final String TABLE_NOTE_PATH = "note";
	
	public static final String TABLE_NAME = TABLE_NOTE_PATH;
	
	public static final String _ID = "id";
	public static final String TitleColumn = "title";
	public static final String CategoryColumn = "category";
	public static final String ContentColumn = "content";
	public static final String CreateDateColumn = "cdate";
	public static final String ModifyDateColumn = "mdate";
	public static final String BackupDateColumn = "bdate";
	public static final String DeleteColumn = "del";

    public static Uri getContentUri(Context context) {
    	return Uri.parse("content://" + getAuthority(context) + "/" + NoteTable.TABLE_NOTE_PATH);
    }

    public static String getAuthority(Context context) {
        return  Util.isAppInstalled(context, "com.elvator.toolbox") ? "dmnote1" : "dmnote";
    }
	
}
