/*
 * Receives the data type the user chose to back up.
 */
package com.elvator.support.auth.sync;

/**
 * 在同步菜单中选择备份后调用。
 */
public interface IOnBackupHandler {
	void run(SyncType syncType);
}
