/*
 * Fetches the stored backups of one sync type from the server and opens either the delete screen
 * or the restore screen with them. Both public methods call acquireSyncFileList, which differs
 * only in forDelete and in whether a recover handler is passed on.
 */
package com.elvator.support.auth.sync;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.auth.DAuth;
import com.elvator.support.ui.CommonListActivity;

public class SyncHelper {

	public static void jumpToListForDelete(CommonListActivity activity, SyncType bt) {
		acquireSyncFileList(activity, bt, true, null);
	}
	
	public static void jumpToListForSync(CommonListActivity activity, SyncType bt, IOnRecoverHandler handler) {
		acquireSyncFileList(activity, bt, false, handler);
	}
	
	private static void acquireSyncFileList(final CommonListActivity activity, final SyncType bt, final boolean forDelete, 
			final IOnRecoverHandler handler) {
		AsyncPostDialog apd = new AsyncPostDialog(activity, bt.getName(), "获取同步列表");
		apd.setHeader("token", DAuth.getInstance().getAuthToken());
		apd.setHeader("type", String.valueOf(bt.ordinal()));
		
		apd.request(Fusion.getURL("rrdn34bbloiaccount.sync.example/account/", "apisync/backuplist.do"), new AsyncPostDialog.IAsyncPostTask() {

			// Set in handleResponse; onSuccess and onFail read the response parsed there.
			BackupQueryResponse qr = null;
			
			@Override
			public boolean onSuccess() {
				// An empty list opens no screen and only speaks that nothing was found.
				if (!Fusion.isEmpty(qr.getSynclist())) {
					if(forDelete)
						activity.enter(new SyncListDeleteFragment(activity, qr.getSynclist()));
					else
						activity.enter(new SyncListRecoverFragment(activity, bt, qr.getSynclist(), handler));
				} else {
					Fusion.syncForceTTS("没有找到同步的内容");
				}
				return true;
			}

			@Override
			public boolean onFail() {
				// Speaks the server's result text when one was parsed; otherwise returns false and
				// leaves the failure to the dialog.
				if (qr != null && qr.getResult() != null) {
					Fusion.syncForceTTS(qr.getResult());
					return true;
				} else
					return false;
			}

			@Override
			public int handleResponse(String response) {
				// Returns the server's own code, or 1000 when the body parses to null.
				qr = JSON.parseObject(response, BackupQueryResponse.class);
				if(qr != null) {
					return qr.getCode();
				} else
					return 1000;
			}
		});
	}
}
