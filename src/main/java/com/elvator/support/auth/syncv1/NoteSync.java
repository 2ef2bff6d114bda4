/*
 * Backs up notes to the cloud and restores them. backup runs a background task that reads every
 * note whose delete flag is "0" from the note content provider. It writes each note as
 * pretty-printed JSON to <id>.note in the cleared "notesync" folder, then zips those files into
 * note.zip. onSuccess then checks size and network state before handing the archive to
 * Sync.upload. restore downloads an archive through Sync.restore, unzips it into the same cleared
 * folder, parses each .note file back into a NoteBean and passes the list to recoverDatabase.
 */
package com.elvator.support.auth.syncv1;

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

@Deprecated
public class NoteSync {
	
	/**
	 * 将note持久化到数据库
	 */
	public static void recoverDatabase(Activity activity, List<NoteBean> beans) {
		// A bean counts as already stored when a non-deleted row has both the same content and the
		// same create date. Only beans with no such match are inserted.
		boolean exist = false;
		ContentValues oldValues, newValues;
		ContentResolver cr = activity.getContentResolver();
		Uri uri = NoteTable.getContentUri(activity);
		Cursor noteCursor = cr.query(uri, new String[] { 
			NoteTable.ContentColumn,
			NoteTable.CreateDateColumn
		}, NoteTable.DeleteColumn + "=? ", new String[]{"0"}, null);
		try {
		for (int i = 0; i < beans.size(); i++) {
			exist = false;
			newValues = beans.get(i).getContentValues();
			// The one cursor is rewound for every bean, so each bean is compared against all
			// non-deleted rows, n beans times m rows in total.
			if (noteCursor != null && noteCursor.moveToFirst()) {
				do {
					oldValues = new ContentValues();
					oldValues.put(NoteTable.ContentColumn, 
							noteCursor.getString(noteCursor.getColumnIndex(
									NoteTable.ContentColumn)));
					oldValues.put(NoteTable.CreateDateColumn, 
							noteCursor.getString(noteCursor.getColumnIndex(
									NoteTable.CreateDateColumn)));
					if (newValues.get(NoteTable.ContentColumn).equals(
							oldValues.get(NoteTable.ContentColumn)) && 
							newValues.getAsString(NoteTable.CreateDateColumn).equals(
							oldValues.getAsString(NoteTable.CreateDateColumn))) {
						exist = true;
						break;
					}
				} while (noteCursor.moveToNext());
			}
			if (!exist) {
				cr.insert(uri, newValues);
			}
		}
		} finally {
			if (noteCursor != null) noteCursor.close();
		}
	}
	
	/**
	 * Returns the first row matching the id as a NoteBean, or null when the query fails or finds
	 * nothing; the cursor is closed in both cases.
	 */
	static NoteBean get(Context context, ContentResolver cr, int id) {
    	NoteBean bean = null;
    	Uri uri = NoteTable.getContentUri(context);
    	String selection = NoteTable._ID + "=? ";
    	String[] selectionArgs = new String[] { String.valueOf(id) };
		Cursor noteCursor = cr.query(uri, null, selection, selectionArgs, 
				NoteTable.ModifyDateColumn);
		if (noteCursor != null) {
			if (noteCursor.moveToNext()) {
				bean = NoteBean.fromCursor(noteCursor);
			}
			noteCursor.close();
		}
		return bean;
	}
	
	/**
	 * 备份记事到服务器
	 */
	public static void backup(final Activity activity, final String token) {
		// Clearing the folder before the task runs keeps .note files from earlier backups out of
		// this archive.
		final File dir = SyncUtil.syncDir(activity, "notesync");
		final File nf = new File(activity.getFilesDir() + File.separator + "note.zip");
		final List<NoteBean> beans = new ArrayList<NoteBean>();
		AsyncTaskDialog.open(activity, "星光记事", "准备同步到云端的数据", new DefaultAsyncTask() {
			
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				// Result codes: -3 no network, -1 query or zip failure, -2 no notes, 200 archive
				// written. onFail maps -2 and -3 to spoken messages and every other code to the
				// database-failure message.
				if (Fusion.getNetworkType(activity) < 0) return -3;
				final ContentResolver cr = activity.getContentResolver();
				String selection = NoteTable.DeleteColumn + "=? ";
				String[] selectionArgs = new String[] { "0" };
				Cursor noteCursor = cr.query(NoteTable.getContentUri(activity), new String[]{NoteTable._ID}, 
						selection, selectionArgs, NoteTable.ModifyDateColumn);
				// Only ids are selected here, and each full note is loaded by get. Notes that
				// vanish in between (get returns null) are skipped.
				if (noteCursor == null) return -1;
				while (noteCursor.moveToNext()) {
					NoteBean bean = get(activity, cr, 
							noteCursor.getInt(noteCursor.getColumnIndex(NoteTable._ID)));
					if (bean != null) 
						beans.add(bean);
				}
				noteCursor.close();
				// 没有数据
				if (Fusion.isEmpty(beans)) return -2;
				// 将数据写入文件
				for (NoteBean bean : beans) {
					FileUtil.writeContent(dir.getAbsolutePath() + File.separator + 
						bean.getId() + ".note", 
						JSON.toJSONString(bean, NoteBean.filter, SerializerFeature.PrettyFormat)
					);
				}
				// 将文件进行压缩
		        File[] files = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						Log.d(filename);
						return filename.endsWith(".note");
					}});
		        try {
					Zip.zipFiles(files, nf);
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
				return 200;
			}


			@Override
			public boolean onSuccess() {
				// The limit is 3 * 1024 * 1024 = 3,145,728 bytes. A larger archive only shows a
				// notice and a spoken message and is not uploaded.
				if (nf.length() > 3 * 1024 * 1024) {
					ConfirmDialog.open(activity, "无法备份超过3兆的记事数据", new FullScreenDialog.onResultListener(){
						@Override
						public void onResult(boolean result) {
							Fusion.syncTTS("取消备份,无法备份超过3兆的记事数据");
						}});
					return true;
				}
				int state = Fusion.getNetworkType(activity);
				if (state > -1) {
					// Network type 0 asks for confirmation first and shows the archive size as the
					// expected traffic. Other non-negative types upload at once, and negative
					// types show a toast.
					if (state == 0) {
						ConfirmDialog.open(activity, "本次同步备份大概需要" + Formatter.formatSize(nf.length()) + "的流量,确定开始同步吗?", new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									Sync.upload(activity, token, SyncType.SYNC_NOTE, nf);
								}
							}
						});
					} else 
						Sync.upload(activity, token, SyncType.SYNC_NOTE, nf);
				} else 
					Fusion.toast(activity, "您当前似乎没有可用的网络,请打开数据网络后再试");
				return true;
			}

			
			@Override
			public boolean onFail(int code) {
				if (code == -2) {
					Fusion.syncForceTTS("没有需要同步的数据");
				} else if (code == -3) 
					Fusion.syncForceTTS("当前没有可用的网络连接");
				else 
					Fusion.syncForceTTS("备份失败,无法访问数据库");
				return true;
			}

		});
	}
	
	public static void restore(final Activity activity, String token, int id) {
		// Unzipping into a folder whose files were just cleared means the listing below sees only
		// the .note files from this download.
		final File dir = SyncUtil.syncDir(activity, "notesync");
		final List<NoteBean> beans = new ArrayList<NoteBean>();
		Sync.restore(activity, token, SyncType.SYNC_NOTE, id, new Sync.IRestoreHandler() {

			@Override
			public boolean onDownload(File sf) {
				// 读取文件，解压
				try {
					Zip.upZipFile(sf, dir.getAbsolutePath());
					File[] files = dir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".note");
						}});
					NoteBean bean = null;
					for (File file : files) {
						String note = FileUtil.getContent(file);
						Log.d(note);
						bean = JSON.parseObject(note, NoteBean.class);
						// Beans that Fusion.isEmpty rejects are dropped, and an empty list ends
						// with a spoken notice and no database write.
						if (!Fusion.isEmpty(bean)) 
							beans.add(bean);
					}
					if (Fusion.isEmpty(beans)) {
						Fusion.syncForceTTS("没有需要恢复的数据");
						return true;
					}
					// The handler's return value becomes the download task's onSuccess result:
					// false after a successful recovery, true after the empty or error paths.
					recoverDatabase(activity, beans);
				} catch (Exception e) {
					e.printStackTrace();
					Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
					return true;
				}
				return false;
			}
		});
	}
	
}
