/*
 * Lets a caller skip, parse or accept a request's outcome, and decide whether the dialog announces
 * its default success and failure messages.
 */
package com.elvator.support.net;

import java.io.File;

/**
 * NetworkRequestDialog 的回调：prepare/replace 返回 -200 表示继续按常规发出请求，
 * 其他值即作为请求结果。
 */
public interface INetworkRequestListener {

	int prepare(NetworkRequestDialog dialog);

	int replace();

	boolean handleResponse(String response) throws Exception;

	boolean handleDownload(File file);

	boolean onSuccess();

	boolean onFail();
}
