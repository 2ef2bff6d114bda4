package com.elvator.support.auth.syncv1;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncDownloadDialog;
import com.elvator.support.app.AsyncUploadDialog;
import com.elvator.push.ApiResponse;
import com.elvator.push.DeviceFeature;

import java.io.File;

/**
 * Sends sync archives to the cloud service and fetches them back. Each request carries token,
 * device, type and temp headers. It then carries a secret_key that SecretUtil derives from the
 * headers already set, so that header is added last. The server replies to uploads with an
 * ApiResponse. A download is handed to an IRestoreHandler, whose return value becomes the download
 * task's onSuccess result.
 */
public class Sync {

	public final static String BackupUrl = "apisync/backup.do";
	public final static String RecoverUrl = "apisync/restore.do";
	
	/**
	 * Keeps the uploaded file afterwards.
	 */
	public static void upload(Activity activity, String token, SyncType type, File sf) {
		upload(activity, token, type, sf, false);
	}
	
	/**
	 * @param type 同步的数据库类型
	 * @param sf 需要同步的文件
	 * @param deleteFile 同步完毕后是否删掉sf
	 */
	public static void upload(final Activity activity, String token, SyncType type, final File sf, final boolean deleteFile) {
		DeviceFeature feature = new DeviceFeature();
		feature.init(activity);
		feature.setModel(Util.getBuildKey());
		AsyncUploadDialog uploadDialog = 
			new AsyncUploadDialog(activity, type.getName(), type.getName() + "云备份");
		uploadDialog.setHeader("token", token);
		uploadDialog.setHeader("device", JSON.toJSONString(feature));
		// The type is sent as its enum ordinal, so reordering the SyncType constants changes the
		// value the server receives.
		uploadDialog.setHeader("type", String.valueOf(type.ordinal()));
		Log.d(sf.getAbsolutePath() + "  文件大小 " + sf.length());
		// temp is the current time in milliseconds, so each request's header set, and the
		// secret_key derived from it, differs from the previous one.
		uploadDialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
		uploadDialog.setHeader("secret_key", SecretUtil.getSecrectKey(activity, uploadDialog.getHeaders()));
		uploadDialog.upload(Fusion.getURL("sync.example:8080/cloud/", BackupUrl), sf, 
			new AsyncUploadDialog.DefaultAsyncUploadTask() {
				
				// Kept by handleResponse so onFail can speak the server's result message.
				ApiResponse ar;

				@Override
				public boolean onFail() {
					if (deleteFile) sf.delete();
					if (ar != null && !Fusion.isEmpty(ar.getResult())) {
						Fusion.syncForceTTS(ar.getResult());
						return true;
					} 
					return false;
				}

				@Override
				public int handleResponse(String response) throws Exception {
					// When deleteFile is set, the file is removed here and again in onFail, so it
					// goes away whether or not the upload succeeds.
					if (deleteFile) sf.delete();
					ar = JSON.parseObject(response, ApiResponse.class);
					// Only a parsed response with code 200 gives 200. An unparsable response or
					// any other code gives 1000.
					if (ar != null && ar.getCode() == 200) 
						return 200;
					return 1000;
				}
			});
	}
	
	
	public static void restore(final Activity activity, String token, SyncType type, int id, final IRestoreHandler handler) {
		DeviceFeature feature = new DeviceFeature();
		feature.init(activity);
		feature.setModel(Util.getBuildKey());
		AsyncDownloadDialog dialog = new AsyncDownloadDialog(activity, type.getName(), "恢复" + type.getName());
		dialog.setHeader("token", token);
		dialog.setHeader("device", JSON.toJSONString(feature));
		dialog.setHeader("type", String.valueOf(type.ordinal()));
		dialog.setHeader("id", String.valueOf(id));
		dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
		dialog.setHeader("secret_key", SecretUtil.getSecrectKey(activity, dialog.getHeaders()));
		dialog.download(Fusion.getURL("sync.example:8080/cloud/", Sync.RecoverUrl), "sync", 
			new AsyncDownloadDialog.DefaultAsyncDownloadTask() {

			@Override
			public boolean onSuccess(File sf) {
				// With no handler the download counts as handled (true) and nothing is done with
				// the file.
				if (handler != null) {
					return handler.onDownload(sf);
				}
				return true;
			}

			@Override
			public boolean onFail() {
				Fusion.syncForceTTS("恢复数据失败,没有可供恢复的数据,或者无法连接服务器");
				return true;
			}
		});
	}
	
	public interface IRestoreHandler {
		boolean onDownload(File dir);
	} 
	
}
