/*
 * Receives the backup file the user picked for restoring.
 */
package com.elvator.support.auth.sync;

/**
 * 在恢复列表中选中一个备份后调用。
 */
public interface IOnRecoverHandler {
	void run(SyncFile syncFile);
}
