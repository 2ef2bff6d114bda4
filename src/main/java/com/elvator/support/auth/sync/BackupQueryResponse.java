/*
 * Extends the basic code-and-message reply with the server's list of backup files, held in
 * synclist.
 */
package com.elvator.support.auth.sync;

import com.elvator.push.ApiResponse;

import java.util.List;

/**
 * 备份列表查询的应答。
 */
public class BackupQueryResponse extends ApiResponse {
	private List<SyncFile> synclist;

	public List<SyncFile> getSynclist() {
		return synclist;
	}

	public void setSynclist(List<SyncFile> synclist) {
		this.synclist = synclist;
	}
}
