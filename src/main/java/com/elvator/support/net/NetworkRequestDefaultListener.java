/*
 * Every method returns a fixed value, so subclasses override only what they need. A -200 from
 * prepare and replace lets the request proceed, and false from onSuccess and onFail keeps the
 * dialog's messages.
 */
package com.elvator.support.net;

import java.io.File;

/**
 * 默认回调：不替换请求，应答一律接受，成功与失败都交给对话框按默认方式播报。
 */
public class NetworkRequestDefaultListener implements INetworkRequestListener {

	@Override
	public int prepare(NetworkRequestDialog dialog) {
		return -200;
	}

	@Override
	public int replace() {
		return -200;
	}

	@Override
	public boolean handleResponse(String response) {
		return true;
	}

	@Override
	public boolean handleDownload(File file) {
		return true;
	}

	@Override
	public boolean onSuccess() {
		return false;
	}

	@Override
	public boolean onFail() {
		return false;
	}
}
