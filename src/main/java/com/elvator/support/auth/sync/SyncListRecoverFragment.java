/*
 * Lists stored backups of one sync type and, once the user confirms a choice, hands the chosen
 * SyncFile to the IOnRecoverHandler, which does the restoring. SyncHelper builds this screen from
 * the server list and the handler that SyncFragment supplies.
 */
package com.elvator.support.auth.sync;

import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncListRecoverFragment extends CommonListFragment {
	
	private final List<SyncFile> list;
	private final SyncType syncType;
	private final IOnRecoverHandler handler;
	
	public SyncListRecoverFragment(CommonListActivity activity, SyncType syncType, List<SyncFile> list, IOnRecoverHandler handler) {
		super(activity);
		this.syncType = syncType;
		this.list = list;
		this.handler = handler;
	}
	
	@Override
	public void fillListView(List<ListItem> items) {
		items.addAll(list);
	}
	
	@Override
	public void onDataItemClicked(ListItem item) {
		if(item instanceof SyncFile) {
			final SyncFile sf = (SyncFile) item;
			restore(sf);
		}
	}
	
	private void restore(final SyncFile sf) {
		// The question names the backup through getItem and the type name; only a confirmed answer
		// reaches the handler, so the handler has to be non-null for the restore to run.
		ConfirmDialog.open(mActivity, "您确定恢复" + sf.getItem() + "的" + syncType.getName() + "吗?", new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean confirmed) {
				if(confirmed)
					handler.run(sf);
			}
		});
	}
	
	@Override
	public String getPromptText() {
		return "请选择需要恢复的" + syncType.getName() + "数据";
	}
}
