/*
 * Shows a settings list with three commands for one SyncType: back up, recover from one of the
 * recent backups, and manage backups. Back up and recover require NewDAuth.isLogin(); otherwise a
 * spoken prompt is given instead. Backup is delegated to the supplied backup handler. Recover and
 * manage fetch the server's backup list through SyncHelper.
 */
package com.elvator.support.auth.syncv1;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncFragment extends CommonListFragment {

	private final SyncType syncType;
	private final IOnRecoverHandler recoverHandler;
	private final IOnBackupHandler backupHandler;
	
	public SyncFragment(CommonListActivity activity, SyncType type, 
			IOnRecoverHandler recover, IOnBackupHandler backup) {
		super(activity);
		syncType = type;
		recoverHandler = recover;
		backupHandler = backup;
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		// The numbers 0, 1 and 2 are the command ids that onCmdItemClicked switches on through
		// cmdStrId.
		listItems.add(new CommandListItem(0, mActivity.getString(R.string.item_backup)));
		listItems.add(new CommandListItem(1, mActivity.getString(R.string.item_recover), 
				"可从最近5次备份的数据中选择一个进行恢复"));
		listItems.add(new CommandListItem(2, mActivity.getString(R.string.item_list_sync_manage)));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case 0:
			if (!NewDAuth.isLogin()) {
				Fusion.syncTTS("您需要登陆一个星光账户,之后才能进行同步" + syncType.getName());
			} else {
				backupHandler.run(syncType);
			}
			break;
			
		case 1:
			if (!NewDAuth.isLogin()) {
				Fusion.syncTTS("您需要登陆一个星光账户,之后才能进行同步");
			} else {
				SyncHelper.jumpToListForSync(mActivity, syncType, recoverHandler);
			}
			break;
			
		// Unlike the other two commands, the manage command does not check login first.
		case 2:
			SyncHelper.jumpToListForDelete(mActivity, syncType);
			break;
		}
		// The superclass handler runs after the switch for every command, including ids not
		// listed.
		super.onCmdItemClicked(item);
	}

	@Override
	public String getPromptText() {
		return syncType.getName() + "云同步配置界面";
	}

}
