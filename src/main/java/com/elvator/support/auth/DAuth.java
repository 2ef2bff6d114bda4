/*
 * Keeps a process-wide singleton that caches a cloud auth token and account name, and drives
 * sign-in through AccountManager for accounts of type authType. loginCloud checks that the cloud
 * app is new enough, then either fetches a token for the first account inside an AsyncTaskDialog
 * or opens the account chooser. If the cloud app is too old, it offers a download through the
 * market app's service, or only speaks a message. The Handler-based getAuthToken variants fetch
 * inside a NetworkRequestDialog and report by messages. Once a token is cached, isLogin is true
 * and acquireCloudToken skips AccountManager.
 */
package com.elvator.support.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.elvator.common.Util2;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.net.NetworkRequestDefaultListener;
import com.elvator.support.net.NetworkRequestDialog;

@Deprecated
public class DAuth {
	
	public static final String ServerURL = "login.example/api/";
	public static final String SyncListUrl = "apisync/backuplist.do";
	public static final String SyncDeleteUrl = "apisync/backupdelete.do";
	public static final String PARAM_RESULT = "result";
	public static final String PARAM_ACCOUNT = "account";
	/**
	 * Used both as the account type and as the auth token type in every AccountManager call here.
	 */
	public static final String authType = "com.elvator.account";
	private static final String MarketPackage = "com.elvator.market";
	private static final String	CloudPackage = "com.elvator.cloud";
	public static final int MinMarketVersion = 1250;//点明应用市场最低版本
	public static final int MinCloudVersion = 1090;//点明云服务最低版本
	/**
	 * Message codes for the Handler given to getAuthToken; only OK and FAILED are sent in this
	 * class.
	 */
	public static final int MSG_LOGIN_OK = 0;
	public static final int MSG_LOGIN_FAILED = 1;
	public static final int MSG_LOGIN_ALREADY = 2;
	/**
	 * Created eagerly at class load, so getInstance never returns null; the token and account live
	 * only in memory.
	 */
	private static DAuth instance = new DAuth();
	private String authToken;
	private String authAccount;

	public static boolean isLogin(){
		// Counts as logged in only when a non-empty token is cached; the token is not checked
		// against the server.
		return !Fusion.isEmpty(DAuth.getInstance()) && !Fusion.isEmpty(DAuth.getInstance().getAuthToken());
	}

	public static boolean isCloudSeviceAvailable(Context context) {
		// Strictly greater: an installed version of 1090 counts as unavailable, 1091 as available.
		if (Util2.getAppVersionCode(context, CloudPackage) > MinCloudVersion) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMarketInstalled(Context context) {
		// Same strict comparison, against MinMarketVersion.
		if (Util2.getAppVersionCode(context, MarketPackage) > MinMarketVersion) {
			return true;
		} else {
			return false;
		}
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public String getAuthAccount() {
		return authAccount;
	}

	public void setAuthAccount(String authAccount) {
		this.authAccount = authAccount;
	}

	public static DAuth getInstance() {
		return instance;
	}		
	
	public static Account getCloudAccount(Context context){
		AccountManager accountMgr = AccountManager.get(context);

		Account[] accounts = accountMgr.getAccountsByType(authType);
		// Returns the first account of the type, or null when there is none.
		if (accounts != null && accounts.length > 0) {
			return accounts[0];
		}

		return null;
	}


	/**
	 * Starts the cloud app's authenticator activity by explicit component. The flags travel in a
	 * nested Bundle under the extraBundle key, and applicant is added only when non-null.
	 * startActivity throws ActivityNotFoundException if that activity is absent.
	 */
	public void createAuth(Activity context, String applicant, boolean deleteAccount, boolean register) {
		Bundle extraBundle = new Bundle();
		extraBundle.putBoolean("deleteAccount", deleteAccount);
		extraBundle.putBoolean("register", register);
		if (applicant != null) {
			extraBundle.putString("applicant", applicant);
		}
		ComponentName cn = new ComponentName(CloudPackage, "com.elvator.cloud.authenticator.AuthenticatorActivity");
		Intent i = new Intent("android.intent.action.MAIN");
		i.addCategory("android.intent.category.LAUNCHER");
		i.putExtra("extraBundle", extraBundle);
		i.setComponent(cn);
		context.startActivity(i);
	}

	public void createAuth(Activity context) {
		// System account chooser limited to authType; when it offers to add an account, authType
		// is also the requested token type.
		Intent intent = AccountManager.newChooseAccountIntent(
				null, null, new String[] { authType },
				false, null, authType, null, new Bundle());
		context.startActivity(intent);
	}
	

	/**
	 * Returns false at once when no account of the type exists. Otherwise it starts the request
	 * and returns true; the outcome arrives later on handler as MSG_LOGIN_OK or MSG_LOGIN_FAILED,
	 * with the result string from the bundle, or a fixed text on error, as obj.
	 */
	public boolean getAuthToken(Activity context, String applicant, Handler handler) {
		
		AccountManager accountMgr = AccountManager.get(context);
		Account[] accounts = accountMgr.getAccountsByType(authType);
		if (accounts == null || accounts.length == 0) {
			return false;
		}

	    NetworkRequestDialog app = new NetworkRequestDialog(context, "登陆到点明云服务");
	    app.setReportResult(true);

	    app.request("", new NetworkRequestDefaultListener() {
			@Override
			public boolean onSuccess() {
				return true;
			}

			@Override
			public boolean onFail() {
				return true;
			}

			@Override
			public int replace() {	
			    // getResult blocks until the account manager answers, and AccountManager rejects
			    // that on the main thread, so replace must run on a worker thread. Returns 200
			    // when a token is received, 1000 when it is empty, and 1001 when anything throws,
			    // such as a cancelled login.
			    try {
					Bundle bundle = new Bundle();
					bundle.putString("applicant", applicant);
					Log.d("以"+accounts[0].name+"开始登陆");
					AccountManagerFuture<Bundle> atf = accountMgr.getAuthToken(
							accounts[0], authType, bundle, context, new AccMgrCallback(), null);
					// The future keeps its bundle once done, so the repeated getResult calls read
					// the same answer.
					String authToken = atf.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					String result = atf.getResult().getString(PARAM_RESULT);
					if (!Fusion.isEmpty(authToken)) {
						DAuth.this.setAuthToken(authToken);
						DAuth.this.setAuthAccount(atf.getResult().getString(PARAM_ACCOUNT));
						Log.d("登陆成功!!!!");
						handler.obtainMessage(MSG_LOGIN_OK, result).sendToTarget();

						return 200;
					} else {
						handler.obtainMessage(MSG_LOGIN_FAILED, result).sendToTarget();
						return 1000;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("登陆失败!!!!");
					handler.obtainMessage(MSG_LOGIN_FAILED, "取消登录").sendToTarget();
				}
				return 1001;
			}
		});
		return true;
	}

	public static void startDownloadApplication(final Activity context, String packageName,
	                                     String title, String filename) {
		// Sends an explicit intent to a service in the market package carrying the target package,
		// title and file name. Any exception from startService is caught and dropped, so a missing
		// service fails silently.
		Intent intent = new Intent("com.elvator.providers.downloads.AddMessionService");
		intent.setClassName(MarketPackage, "com.elvator.providers.downloads.AddMessionService");
		intent.putExtra("package", packageName);
		intent.putExtra("title", title);
		intent.putExtra("filename", filename);
		try {
			context.startService(intent);
		} catch (Exception e) {
		}
	}

	public void loginCloud(final Activity context, String applicant, IDAuthTask task) {
		AccountManager accountMgr = AccountManager.get(context);

		// Decision order: a new-enough cloud app with an account fetches a token. With no account,
		// it speaks a prompt and opens the chooser. Without the cloud app, a new-enough market
		// offers a download after confirmation. Otherwise only a spoken message is given.
		if (isCloudSeviceAvailable(context)) {
			Account[] accounts = accountMgr.getAccountsByType(authType);
			if (accounts != null && accounts.length > 0) {
				this.acquireCloudToken(context, accounts[0], applicant, task);
			} else {
				Fusion.syncForceTTS("您需要先登录到点明云服务");
				this.createAuth(context);
			}
		} else {
			if (isMarketInstalled(context)) {
				ConfirmDialog.open(context, "您还没有安装最新版本的点明云服务应用,现在开始下载点明云服务吗", new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean isOk) {
						if (isOk) {
							startDownloadApplication(context, CloudPackage, "点明云服务", "点明云服务.apk");
						}
					}
				});
			} else {
				Fusion.syncTTS("您还没有安装最新版本的点明云服务应用,请在点明市场中下载并安装最新版的点明云服务");
			}
		}
	}

	public void acquireCloudToken(final Activity context, final Account account,
	                              final String applicant, final IDAuthTask task) {
		final AccountManager accountMgr = AccountManager.get(context);

		new AsyncTaskDialog(context, "点明云服务", "登录点明云服务").open("", new DefaultAsyncTask() {
			private String resultStr;
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				// A cached token skips AccountManager entirely and goes straight to the task.
				if (!Fusion.isEmpty(DAuth.this.getAuthToken())) {
					if (task != null) {
						return task.runAfter(context, dialog, DAuth.this.getAuthToken());
					}
					return 200;
				}
				Bundle bundle = new Bundle();
				bundle.putString("applicant", applicant);
				Log.d("以"+account.name+"开始登陆");
				// Passing the Activity lets the authenticator show its own login screen when
				// needed; the callback is empty because the result is read from the future below.
				AccountManagerFuture<Bundle> atf = accountMgr.getAuthToken(
						account, authType, bundle, context, new AccMgrCallback(), null);
				Log.d(account.name+"登陆任务完成");
				try {
					String authToken = atf.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    String accName = atf.getResult().getString(PARAM_ACCOUNT);
                    // resultStr keeps the result text for onFail; it stays null if an earlier
                    // getResult throws.
                    resultStr = atf.getResult().getString(PARAM_RESULT);
					if (!Fusion.isEmpty(authToken)) {
						DAuth.this.setAuthToken(authToken);
						DAuth.this.setAuthAccount(accName);
						if (task != null) {
							return task.runAfter(context, dialog, authToken);
						}
						return 200;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// -1 covers both an empty token and any exception.
				return -1;
			}

			@Override
			public boolean onSuccess() {
				// Success posts code 200 with the cached token; failure posts the failing code
				// with resultStr in place of a token.
				if (task != null) {
					task.postTask(context, 200, DAuth.this.getAuthToken());
				}
				return true;
			}

			@Override
			public boolean onFail(int result) {
				if (task != null) {
					task.postTask(context, result, this.resultStr);
				}
				return false;
			}
		});
	}

	public boolean getAuthToken(final Activity context, Handler handler) {
		// Uses the calling app's package name as the applicant.
		return getAuthToken(context, context.getPackageName(), handler);
	}

	/**
	 * Does nothing: both callers block on the returned future instead of waiting for this
	 * callback.
	 */
	private static class AccMgrCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
		}
	}
}
