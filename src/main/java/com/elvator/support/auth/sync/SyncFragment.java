/*
 * Settings screen for one sync type with three commands: back up, restore from one of the stored
 * backups, and manage (delete) backups. The command ids 0, 1 and 2 added in fillListView are the
 * ones the switch in onCmdItemClicked handles. Backup goes to the IOnBackupHandler, restore and
 * manage go through SyncHelper, which fetches the server's backup list first.
 */
package com.elvator.support.auth.sync;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.auth.DAuth;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncFragment extends CommonListFragment {

    private final SyncType syncType;
    private final IOnRecoverHandler recoverHandler;
    private final IOnBackupHandler backupHandler;

    public SyncFragment(CommonListActivity activity, SyncType syncType, IOnRecoverHandler recoverHandler, IOnBackupHandler backupHandler) {
	super(activity);
	this.syncType = syncType;
	this.recoverHandler = recoverHandler;
	this.backupHandler = backupHandler;
    }

    @Override
    public void fillListView(List<ListItem> items) {
	items.add(new CommandListItem(0, mActivity.getString(R.string.item_backup)));
	items.add(new CommandListItem(1, mActivity.getString(R.string.item_recover), "可从最近5次备份的数据中选择一个进行恢复"));
	items.add(new CommandListItem(2, mActivity.getString(R.string.item_list_sync_manage)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
	// Backup and restore require a login through DAuth; the manage command starts its list request
	// without that check. super.onCmdItemClicked runs after every case, including unknown ids.
	switch (item.cmdStrId) {
	case 0:
	    if (!DAuth.isLogin())
		Fusion.syncTTS("您需要登陆一个云帆账户,之后才能进行同步" + syncType.getName());
	    else {
		// Only the sync type is passed on; the handler decides how the backup is made.
		backupHandler.run(syncType);
	    }
	    break;
	case 1:
	    if (!DAuth.isLogin())
		Fusion.syncTTS("您需要登陆一个云帆账户,之后才能进行同步");
	    else
		SyncHelper.jumpToListForSync(mActivity, syncType, recoverHandler);
	    break;
	case 2:
	    SyncHelper.jumpToListForDelete(mActivity, syncType);
	    break;
	}

	super.onCmdItemClicked(item);
    }

    @Override
    public String getPromptText() {
	return syncType.getName() + "云同步配置界面";
    }

}
