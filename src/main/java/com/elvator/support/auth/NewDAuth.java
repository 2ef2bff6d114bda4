/*
 * Keeps one process-wide login token and obtains it through Android's AccountManager. loginCloud
 * takes the first account of the type and asks for a token on an AsyncTaskDialog worker thread. It
 * stores that token and hands it to the caller's runAfter. The dialog's success or failure path
 * then reports to postTask, and those overrides return true so the dialog shows no default
 * message.
 */
package com.elvator.support.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

/**
 * 点明云账户登录：经系统账户（类型 com.elvator.account）取得令牌，令牌只保存在内存中。
 */
public class NewDAuth {
	public static final String authType = "com.elvator.account";
	private static final NewDAuth instance = new NewDAuth();
	private String authToken;

	public static boolean isLogin() {
		return !Fusion.isEmpty(instance.authToken);
	}

	public static NewDAuth getInstance() {
		return instance;
	}

	public String getAuthToken() {
		return authToken;
	}

	/**
	 * 没有点明账户时直接以 -1 回报 task；否则在进度对话框中取令牌，取到后运行 task.runAfter。
	 */
	public void loginCloud(final Activity context, final String applicant, final IDAuthTask task) {
		final AccountManager accountMgr = AccountManager.get(context);
		Account[] accounts = accountMgr.getAccountsByType(authType);
		if (accounts == null || accounts.length == 0) {
			// Reported at once on the calling thread, with no dialog shown.
			task.postTask(context, -1, null);
			return;
		}
		final Account account = accounts[0];
		new AsyncTaskDialog(context, "点明云服务", "登录点明云服务").open("", new DefaultAsyncTask() {

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString("applicant", applicant);
					AccountManagerFuture<Bundle> atf = accountMgr.getAuthToken(account, authType, bundle, context, null, null);
					// getResult blocks until the account authenticator answers, so it cannot run
					// on the UI thread; here it stays inside doInBackground.
					String token = atf.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					if (!Fusion.isEmpty(token)) {
						// Stored before runAfter runs, so isLogin turns true even when runAfter
						// then returns a failure code; nothing here clears it.
						authToken = token;
						return task.runAfter(context, dialog, token);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override
			public boolean onSuccess() {
				task.postTask(context, 200, authToken);
				return true;
			}

			@Override
			public boolean onFail(int result) {
				task.postTask(context, result, null);
				return true;
			}
		});
	}
}
