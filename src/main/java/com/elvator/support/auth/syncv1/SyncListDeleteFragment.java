/*
 * Lists cloud backup entries and deletes the one the user picks once a confirm dialog is accepted.
 * deleteSyncFile posts a signed request and, on success, removes the entry from the shared list.
 */
package com.elvator.support.auth.syncv1;

import com.alibaba.fastjson.JSON;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.push.ApiResponse;
import com.elvator.push.DeviceFeature;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncListDeleteFragment extends CommonListFragment {
	/**
	 * Held by reference, so each delete also removes the entry from the list the caller passed in.
	 */
	private final List<SyncFile> slist;
	public SyncListDeleteFragment(CommonListActivity activity,List<SyncFile> slist) {
		super(activity);
		this.slist = slist;
	}

	@Override
	public void fillListView(List<ListItem> list) {
		list.addAll(slist);
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if(item instanceof SyncFile) {
			final SyncFile sf = (SyncFile) item;
			ConfirmDialog.open(this, "确定删除云端备份的内容吗?", new FullScreenDialog.onResultListener() {
			    @Override
			    public void onResult(boolean confirmed) {
			        if (confirmed) {
			            // A cancelled dialog does nothing, so no request is sent.
			            deleteSyncFile(sf);
			        }
			    }
			});
		}
	}

	private void deleteSyncFile(final SyncFile sf) {
        DeviceFeature df = new DeviceFeature();
        df.init(mActivity);
        df.setModel(Util.getBuildKey());

		AsyncPostDialog apd = new AsyncPostDialog(mActivity, sf.getSyncType(), "删除备份内容");
		apd.setHeader("token", NewDAuth.getInstance().getAuthToken());
		apd.setHeader("id", String.valueOf(sf.getId()));
        apd.setHeader("device", JSON.toJSONString(df));
		apd.setHeader("temp", String.valueOf(System.currentTimeMillis()));
		// The secret is computed from the headers gathered so far, so it has to be set after every
		// other header.
		apd.setHeader("secret_key", SecretUtil.getSecrectKey(mActivity, apd.getHeaders()));

		final String url = Fusion.getURL("cloud.sync-service.example:8080/dmcloud/", "apisync/backupdelete.do");
		apd.request(url, new AsyncPostDialog.IAsyncPostTask() {
			// Set by handleResponse and read by onSuccess and onFail; it stays null until a
			// response has been parsed.
			ApiResponse ar = null;
			@Override
			public boolean onSuccess() {
				slist.remove(sf);
				Fusion.syncForceTTS(ar.getResult());
				// Once the last entry is gone the screen goes back instead of refreshing an empty
				// list.
				if(Fusion.isEmpty(slist)) {
					mActivity.back();
				}
				else
					refreshListView();
				return true;
			}

			@Override
			public boolean onFail() {
				// Speaks the server's result text when one was parsed and reports the failure as
				// handled; otherwise returns false.
				if(ar != null && ar.getResult() != null) {
					Fusion.syncForceTTS(ar.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String response) throws Exception {
				ar = JSON.parseObject(response, ApiResponse.class);
				// A body that parses to null maps to code 1000; otherwise the server's own code is
				// returned.
				return (ar == null) ? 1000 : ar.getCode();
			}
		});
	}

	@Override
	public String getPromptText() {
		return "请选择需要删除的数据";
	}
}
