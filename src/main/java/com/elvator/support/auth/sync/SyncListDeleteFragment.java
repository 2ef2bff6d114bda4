/*
 * Lists stored backups and deletes the one the user confirms. A tap opens a confirmation dialog;
 * on confirmation deleteSyncFile posts the backup id to the server. On success the record is
 * removed from the list, the server's message is spoken, and the screen goes back when the list is
 * empty or is refreshed otherwise.
 */
package com.elvator.support.auth.sync;

import com.alibaba.fastjson.JSON;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.push.ApiResponse;
import com.elvator.support.auth.DAuth;
import com.elvator.push.DeviceFeature;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncListDeleteFragment extends CommonListFragment {
	
	/**
	 * The same list object that SyncHelper received from the server response; removals here change
	 * it in place.
	 */
	private final List<SyncFile> slist;
	public SyncListDeleteFragment(CommonListActivity activity, List<SyncFile> slist) {
		super(activity);
		this.slist = slist;
	}

	@Override
	public void fillListView(List<ListItem> items) {
		items.addAll(slist);
	}
	
	@Override
	public void onDataItemClicked(ListItem item) {
		if(item instanceof SyncFile) {
			final SyncFile sf = (SyncFile) item;
			ConfirmDialog.open(this, "确定删除云端备份的内容吗?", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean confirmed) {
					if(confirmed) {
						deleteSyncFile(sf);
					}
				}
			});
		}
	}
	
	private void deleteSyncFile(final SyncFile sf) {
		DeviceFeature df = new DeviceFeature();
		df.init(mActivity);
		
		// The record's syncType string is the dialog title; this request sends the token, backup
		// id and device headers, but no type header.
		AsyncPostDialog apd = new AsyncPostDialog(mActivity, sf.getSyncType(), "删除备份内容");
		apd.setHeader("token", DAuth.getInstance().getAuthToken());
		apd.setHeader("id", String.valueOf(sf.getId()));
		apd.setHeader("device", JSON.toJSONString(df));
		
		apd.request(Fusion.getURL("rrdn34bbloiaccount.sync.example/account/", "apisync/backupdelete.do"), new AsyncPostDialog.IAsyncPostTask() {

			ApiResponse ar = null;
			
			@Override
			public boolean onSuccess() {
				// The record is removed before the list is checked, so deleting the last entry
				// leaves the screen instead of showing an empty list.
				slist.remove(sf);
				Fusion.syncForceTTS(ar.getResult());
				if(Fusion.isEmpty(slist)) {
					mActivity.back();
				} else {
					refreshListView();
				}
				return true;
			}

			@Override
			public boolean onFail() {
				// Speaks the server's result text when there is one; with no parsed response it
				// returns false.
				if(ar != null && ar.getResult() != null) {
					Fusion.syncForceTTS(ar.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String response)
					throws Exception {
				ar = JSON.parseObject(response, ApiResponse.class);
				// Returns the server's code, or 1000 when the body parses to null.
				if(ar != null)
					return ar.getCode();
				else
					return 1000;
			}
		});
	}
	
	@Override
	public String getPromptText() {
		return "请选择需要删除的数据";
	}
}
