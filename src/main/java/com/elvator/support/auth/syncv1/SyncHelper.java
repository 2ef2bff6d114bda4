/*
 * Fetches the list of backups stored on the server for one SyncType. It then opens either a delete
 * list or a recover list, depending on forDelete. The request sends the auth token, type ordinal,
 * temp and a secret_key derived from the headers set before it. The response is parsed into a
 * BackupQueryResponse that the callbacks share. An empty list leads to a spoken notice rather than
 * a new screen.
 */
package com.elvator.support.auth.syncv1;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;

public class SyncHelper {
	
	public static void jumpToListForDelete(CommonListActivity activity, SyncType syncType) {
		// The delete list needs no recover handler, so null is passed.
		acquireSyncFileList(activity, syncType, true, null);
	}
	
	public static void jumpToListForSync(CommonListActivity activity, SyncType syncType, 
			IOnRecoverHandler handler) {
		acquireSyncFileList(activity, syncType, false, handler);
	}
	
	private static void acquireSyncFileList(CommonListActivity activity, SyncType syncType, 
			boolean forDelete, IOnRecoverHandler recoverHandler) {
		// Final copies let the anonymous task below read the arguments.
		final CommonListActivity finalActivity = activity;
		final SyncType finalSyncType = syncType;
		final boolean finalForDelete = forDelete;
		final IOnRecoverHandler finalRecoverHandler = recoverHandler;
		AsyncPostDialog asyncPostDialog = 
				new AsyncPostDialog(activity, syncType.getName(), "获取同步列表");
		asyncPostDialog.setHeader("token", NewDAuth.getInstance().getAuthToken());
		asyncPostDialog.setHeader("type", String.valueOf(syncType.ordinal()));
		asyncPostDialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
		// secret_key is set after the other headers because it is derived from them.
		asyncPostDialog.setHeader("secret_key", SecretUtil.getSecrectKey(activity, asyncPostDialog.getHeaders()));
		asyncPostDialog.request(Fusion.getURL("sync.example:8080/cloud/", "apisync/backuplist.do"), new AsyncPostDialog.IAsyncPostTask() {

			BackupQueryResponse qr = null;
			
			@Override
			public int handleResponse(String response) {
				qr = JSON.parseObject(response, BackupQueryResponse.class);
 				// The server's own code becomes the task result, and an unparsable response gives
 				// 1000.
 				if (qr != null) return qr.getCode();
 				return 1000;
			}

			@Override
			public boolean onFail() {
				// When the server gave a result message it is spoken and true is returned;
				// otherwise false.
				if (qr != null && qr.getResult() != null) {
					Fusion.syncForceTTS(qr.getResult());
					return true;
				}
				return false;
			}

			@Override
			public boolean onSuccess() {
				// onSuccess reads qr directly, so it relies on handleResponse having parsed a
				// response first.
				if (!Fusion.isEmpty(qr.getSynclist())) {
					if (finalForDelete) {
						finalActivity.enter(new SyncListDeleteFragment(finalActivity, qr.getSynclist()));
					} else {
						finalActivity.enter(new SyncListRecoverFragment(finalActivity, 
							finalSyncType, qr.getSynclist(), finalRecoverHandler));
					}
				} else {
					Fusion.syncForceTTS("没有找到同步的内容");
				}
				return true;
			}
		});
	}
}
