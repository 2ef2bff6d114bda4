/*
 * Sends backup archives to the account server and downloads a chosen backup for restoring. Both
 * calls set the same headers: the token, the device description serialized from DeviceFeature as
 * JSON, and the sync type's ordinal; restore also sends the backup id. Outcomes come back through
 * the upload or download dialog callbacks, and restore passes the downloaded file to an
 * IRestoreHandler.
 */
package com.elvator.support.auth.sync;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncDownloadDialog;
import com.elvator.support.app.AsyncUploadDialog;
import com.elvator.push.ApiResponse;
import com.elvator.push.DeviceFeature;

import java.io.File;

public class Sync {
	public final static String BackupUrl = "apisync/backup.do";
	public final static String RecoverUrl = "apisync/restore.do";
	
	public static void upload(final Activity activity, String token, SyncType type, File uploadfile) {
		DeviceFeature df = new DeviceFeature();
		df.init(activity);
		
		AsyncUploadDialog aud = new AsyncUploadDialog(activity, type.getName(), type.getName() + "云备份");
		aud.setHeader("token", token);
		aud.setHeader("device", JSON.toJSONString(df));
		aud.setHeader("type", String.valueOf(type.ordinal()));
		Log.d(uploadfile.getAbsolutePath() + "  文件大小 " + uploadfile.length());
		
		// handleResponse returns 200 only when the parsed response code is 200; any other code, or
		// a body that parses to null, gives 1000.
		aud.upload(Fusion.getURL("rrdn34bbloiaccount.sync.example/account/", BackupUrl), uploadfile, new AsyncUploadDialog.DefaultAsyncUploadTask() {

			ApiResponse ar;

			@Override
			public int handleResponse(String response) throws Exception {
				ar = JSON.parseObject(response, ApiResponse.class);
				if(ar != null) {
					if(ar.getCode() == 200)
						return 200;
				}
				return 1000;
			}

			@Override
			public boolean onFail() {
				// ar stays null if the failure happened before a response was parsed; in that case
				// false is returned and no message is spoken here.
				if(ar != null && !Fusion.isEmpty(ar.getResult())) {
					Fusion.syncForceTTS(ar.getResult());
					return true;
				} else {
					return false;
				}
			}
		});
	}
	
	public static void restore(final Activity activity, String token, SyncType type, int id, final Sync.IRestoreHandler handler) {
		DeviceFeature df = new DeviceFeature();
		df.init(activity);
		
		AsyncDownloadDialog add = new AsyncDownloadDialog(activity, type.getName(), "恢复" + type.getName());
		add.setHeader("token", token);
		add.setHeader("device", JSON.toJSONString(df));
		add.setHeader("type", String.valueOf(type.ordinal()));
		add.setHeader("id", String.valueOf(id));
		
		add.download(Fusion.getURL("rrdn34bbloiaccount.sync.example/account/", RecoverUrl), "sync", new AsyncDownloadDialog.DefaultAsyncDownloadTask() {

			@Override
			public boolean onSuccess(File f) {
				// With no handler the download counts as handled and returns true; otherwise the
				// handler's answer is returned unchanged.
				if(handler != null)
					return handler.onDownload(f);
				
				return true;
			}

			@Override
			public boolean onFail() {
				Fusion.syncForceTTS("恢复数据失败,没有可供恢复的数据,或者无法连接服务器");
				return true;
			}
		});
	}
	
	/**
	 * The return value of onDownload becomes the download task's onSuccess result; NoteSync
	 * returns true after speaking a message itself and false after writing notes to the database.
	 */
	public interface IRestoreHandler {
		boolean onDownload(File downloadFile);
	}
}
