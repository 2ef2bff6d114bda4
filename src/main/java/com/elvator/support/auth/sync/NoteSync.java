/*
 * Backs up the notes that are not marked deleted from the note content provider into one zip
 * archive and uploads it through Sync.upload, and restores by downloading an archive through
 * Sync.restore and inserting the notes it holds. backup does its query, JSON writing and zipping
 * in doInBackground, and the status code it returns picks the callback: 200 reaches onSuccess,
 * while -1 (no cursor or a zip error), -2 (no notes) and -3 (no network) reach onFail. Backup and
 * restore share the "notesync" directory from SyncUtil.syncDir, so files one of them leaves there
 * are seen by the other.
 */
package com.elvator.support.auth.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.file.FileUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoteSync {

	/**
	 * Returns the single note row with this id, or null when the query yields no cursor or no row;
	 * only the first row, in modify-date order, is read.
	 */
	static NoteBean get(Context context, ContentResolver cr, int id) {
		String selection = NoteTable._ID + "=? ";
		String[] selectionArgs = new String[] { String.valueOf(id) };
		Cursor cursor = cr.query(NoteTable.getContentUri(context), null, selection, selectionArgs, NoteTable.ModifyDateColumn);
		NoteBean bean = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				bean = NoteBean.fromCursor(cursor);
			}
			cursor.close();
		}
		return bean;
	}
	
	public static void backup(final Activity activity, final String token) {
		final File dir = SyncUtil.syncDir(activity, "notesync");
		
		final File zipFile = new File(activity.getFilesDir() + File.separator + "note.zip");
		
		final List<NoteBean> notes = new ArrayList<>();
		AsyncTaskDialog.open(activity, "云帆记事", "准备同步到云端的数据", new DefaultAsyncTask() {

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				// A network type below zero counts as no connection, so the method stops before
				// touching the database and onFail speaks the no-network message.
				if(Fusion.getNetworkType(activity) < 0)
					return -3;
				ContentResolver cr = activity.getContentResolver();
				// Only rows whose del column equals "0" are backed up, and only their ids are read
				// here; each full row is fetched again through get.
				String selection = NoteTable.DeleteColumn + "=? ";
				String[] selectionArgs = new String[] {"0"};
				Cursor cursor = cr.query(NoteTable.getContentUri(activity), new String[] {NoteTable._ID}, selection,
						selectionArgs, NoteTable.ModifyDateColumn);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						int id = cursor.getInt(cursor.getColumnIndex(NoteTable._ID));
						
						NoteBean nb = get(activity, cr, id);
						if(nb != null)
							notes.add(nb);
					}
					cursor.close();
					
					// An empty result returns -2, so onFail reports that there is nothing to sync
					// and no archive is written.
					if(Fusion.isEmpty(notes))
						return -2;
					
					// Each note becomes "<id>.note" in the sync directory, holding pretty-printed
					// JSON limited to the properties NoteBean.filter lets through.
					for(NoteBean nb : notes) {
						FileUtil.writeContent(dir.getAbsolutePath() + File.separator + nb.getId() + ".note", JSON.toJSONString(nb, NoteBean.filter, SerializerFeature.PrettyFormat));
					}
					
					// The listing takes every ".note" file in the directory, not only the ones
					// written just above, so files already there are zipped as well.
					File[] afiles = dir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File f, String name) {
							Log.d(name);
							return name.endsWith(".note");
						}
					});
					
					try {
						Zip.zipFiles(afiles, zipFile);
						
						return 200;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				// Reached when the cursor is null or zipping throws, so onFail speaks the
				// database-failure message.
				return -1;
			}
			@Override
			public boolean onSuccess() {
				// The limit is 1024 * 1024 * 3 = 3,145,728 bytes; above it a dialog is shown and
				// the upload never starts, whatever the user answers.
				if(zipFile.length() > (1024 * 1024 * 3)) {
					ConfirmDialog.open(activity, "无法备份超过3兆的记事数据", new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean confirmed) {
							Fusion.syncTTS("取消备份,无法备份超过3兆的记事数据");
						}
					});
					return true;
				}
				// The network is checked again here: type 0 first asks the user to confirm,
				// showing the archive size from Formatter.formatSize, while any other non-negative
				// type uploads at once.
				int type = Fusion.getNetworkType(activity);
				if(type > -1) {
					if(type == 0) {
						ConfirmDialog.open(activity, "本次同步备份大概需要" + Formatter.formatSize(zipFile.length()) + "的流量,确定开始同步吗?",
								new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean confirmed) {
								if(confirmed) {
									Sync.upload(activity, token, SyncType.SYNC_NOTE, zipFile);
								}
							}
						});
					} else {
						Sync.upload(activity, token, SyncType.SYNC_NOTE, zipFile);
					}
				} else {
					Fusion.toast(activity, "您当前似乎没有可用的网络,请打开数据网络后再试");
				}
				return true;
			}
			@Override
			public boolean onFail(int status) {
				// -2 and -3 get their own spoken messages; every other status, including -1, is
				// spoken as a database failure.
				if (status == -2)
					Fusion.syncForceTTS("没有需要同步的数据");
				else if(status == -3)
					Fusion.syncForceTTS("当前没有可用的网络连接");
				else
					Fusion.syncForceTTS("备份失败,无法访问数据库");
				
				return true;
			}
		});
	}
	
	public static void restore(final Activity activity, final String token, int id) {
		final File dir = SyncUtil.syncDir(activity, "notesync");
		
		final List<NoteBean> notes = new ArrayList<>();
		// The handler below runs once the archive is downloaded; its return value becomes the
		// download task's onSuccess result.
		Sync.restore(activity, token, SyncType.SYNC_NOTE, id, new Sync.IRestoreHandler() {
			@Override
			public boolean onDownload(File restorefile) {
				try {
					// Unzips into the shared sync directory, so the following scan also parses any
					// ".note" files a backup left there.
					Zip.upZipFile(restorefile,dir.getAbsolutePath());
					File[] afiles = dir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File f, String name) {
							return name.endsWith(".note");
						}
					});
					
					for (File f : afiles) {
						String content = FileUtil.getContent(f);
						Log.d(content);
						NoteBean nb = JSON.parseObject(content, NoteBean.class);
						// Beans that Fusion.isEmpty treats as empty are skipped.
						if(!Fusion.isEmpty(nb))
							notes.add(nb);
					}
					
					// Returns true when there is nothing to restore or an exception was caught,
					// each after speaking a message, and false after the notes were written.
					if(Fusion.isEmpty(notes)) {
						Fusion.syncForceTTS("没有需要恢复的数据");
						return true;
					} else {
						recoverDatabase(activity, notes);
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
					return true;
				}
			}
		});
	}
	
	/**
	 * Inserts each note unless a live row (del = "0") already has the same content and create
	 * date. The cursor is read once before the loop and rewound with moveToFirst for every note,
	 * so rows inserted in this loop are not compared against: two equal notes in the list are both
	 * inserted. For n notes and m rows this makes n * m comparisons.
	 */
	public static void recoverDatabase(Activity activity, List<NoteBean> notes) {
		ContentResolver cr = activity.getContentResolver();
		Uri uri = NoteTable.getContentUri(activity);
		
		Cursor cursor = cr.query(uri, new String[] {NoteTable.ContentColumn, NoteTable.CreateDateColumn}, 
				NoteTable.DeleteColumn + "=? ", new String[] {"0"}, null);
		try {
		for (int i = 0; i < notes.size(); i++) {
			ContentValues cv = notes.get(i).getContentValues();
			
			boolean exist = false;
			if(cursor != null && cursor.moveToFirst()) {
				do {
					String content = cursor.getString(cursor.getColumnIndex(NoteTable.ContentColumn));
					String cdate = cursor.getString(cursor.getColumnIndex(NoteTable.CreateDateColumn));
					if(cv.get(NoteTable.ContentColumn).equals(content) && cv.getAsString(NoteTable.CreateDateColumn).equals(cdate)) {
						exist = true;
						break;
					}
				} while(cursor.moveToNext());
			}
			
			if(!exist) {
				cr.insert(uri, cv);
			}
		}
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}
}
