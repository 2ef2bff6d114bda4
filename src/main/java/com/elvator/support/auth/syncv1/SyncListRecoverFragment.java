/*
 * Lists backups of one sync type and, after the user confirms a pick, passes the chosen entry to
 * the supplied handler, which does the actual restore.
 */
package com.elvator.support.auth.syncv1;

import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncListRecoverFragment extends CommonListFragment  {
    private final SyncType syncType;
	private final List<SyncFile> list;
	private final IOnRecoverHandler handler;

    public SyncListRecoverFragment(CommonListActivity activity, SyncType syncType, List<SyncFile> list, IOnRecoverHandler handler) {
		super(activity);
        this.syncType = syncType;
		this.list = list;
		this.handler = handler;
	}

	@Override
	public void fillListView(List<ListItem> list) {
		list.addAll(this.list);
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if(item instanceof SyncFile) {
			restore((SyncFile)item);
		}
	}

	private void restore(final SyncFile sf) {
		// The question joins the entry's item text with the type name; a cancel does nothing.
		ConfirmDialog.open(mActivity, "您确定恢复" + sf.getItem() + "的" +  syncType.getName() + "吗?", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    handler.run(sf);
                }
            }
        });
	}

	@Override
	public String getPromptText() {
		// Built on each call from the sync type name, so the prompt matches the type passed in.
		return "请选择需要恢复的" + syncType.getName() + "数据";
	}
}
