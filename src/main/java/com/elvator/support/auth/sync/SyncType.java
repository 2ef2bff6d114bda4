/*
 * Lists the kinds of data that can be synced, each with a display name.
 */
package com.elvator.support.auth.sync;

/**
 * 可同步的数据类型；ordinal() 作为 "type" 发给服务器，顺序不可改动。
 */
public enum SyncType {
	SYNC_NOTE("记事");

	private final String name;

	SyncType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
