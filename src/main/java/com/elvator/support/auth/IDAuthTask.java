/*
 * Implemented by callers of NewDAuth.loginCloud, which calls postTask with -1, 200 or the failure
 * code, and calls runAfter only after it has obtained a token.
 */
package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

/**
 * 登录后的任务：runAfter 在登录对话框的工作线程中运行，返回 200 表示成功；
 * postTask 在界面线程中收到结果码与提示（成功时为令牌）。
 */
public interface IDAuthTask {

	int runAfter(Context context, AsyncTaskDialog dialog, String token);

	void postTask(Context context, int status, String msg);
}
