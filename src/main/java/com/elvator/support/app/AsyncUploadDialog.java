/*
 * Uploads one file as a multipart POST in the background while the inherited progress dialog shows
 * and speaks the upload percentage. The upload call stores the callbacks and the file, starts
 * WebUploadTask, shows the dialog and speaks the action phrase. The worker sends each inherited
 * header entry as a form part and the file as part "file", then turns the exchange into a code.
 * The code is 200 or the handleResponse value after a good reply, the HTTP code on a bad status,
 * 1002 for a null body, and 1000 after any exception. The dialog is then dismissed, and onSuccess
 * or onFail runs with the same spoken and toasted fallback messages.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.net.HttpRequest;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncUploadDialog extends AsyncPostDialog {

	/**
	 * handleResponse turns the body into a result code, with 200 meaning success; onSuccess and
	 * onFail return true to suppress the default message.
	 */
	public interface IAsyncUploadTask {

		/**
		 * 
		 * @param response
		 * @return 200 表示成功
		 */
		int handleResponse(String response) throws Exception;

		boolean onSuccess(File apkFile);

		boolean onFail();
	}

	/**
	 * Treats every response as success and always lets the default messages play.
	 */
	public static class DefaultAsyncUploadTask implements IAsyncUploadTask {

		@Override
		public int handleResponse(String response) throws Exception {
			return 200;
		}

		@Override
		public boolean onSuccess(File apkFile) {
			return false;
		}

		@Override
		public boolean onFail() {
			return false;
		}

	}

	public class WebUploadTask extends AsyncTask<String, Integer, Integer> implements HttpRequest.UploadProgress {

		@Override
		protected Integer doInBackground(String... url) {
			try {
				android.util.Log.e("Util_", "上传到" + url[0]);
				HttpRequest hr = HttpRequest.post(url[0]);
				hr.connectTimeout(10000);
				hr.readTimeout(45000);
				// Header entries go out as multipart form fields, not as HTTP headers.
				Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
				Map.Entry<String, String> en;
				while (it.hasNext()) {
					en = it.next();
					hr.part(en.getKey(), en.getValue());
				}
				printHeaders(headers);
				// Registered before the file part is added, so writing the file reports through
				// onUpload.
				hr.progress(this);
				hr.part("file", file.getName(), file);
				hr.send("");
				// The override below returns the status code when it is not OK, and 200 after
				// logging response headers when it is.
				int retCode = doRequst(hr);
				android.util.Log.e("Util_", "-----retCode:" + retCode);
				if (retCode == 200) {
					String response = hr.body();
					android.util.Log.e("Util_", "-----response:" + response);
					if (response == null) {
						return 1002;
					} else {
						com.elvator.support.Log.d("[网络返回]" + response);
						// An exception thrown by handleResponse falls to the catch and yields
						// 1000.
						return task.handleResponse(response);
					}
				} else {
					return retCode;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only after an exception.
			return 1000;
		}

		@Override
		protected void onPostExecute(Integer i) {
			// Dismissed before the callbacks run.
			safeDismiss();

			if (task == null) {
				return;
			}

			if (i == 200) {
				if (!task.onSuccess(file)) {
					String message = content + "成功";
					Fusion.syncForceTTS(message);
					SingtonSettings.toastShow(mActivity, message);
				}
			} else {
				if (!task.onFail()) {
					// The failure text adds getPostError of the code, so a 404 gives content + "失败
					// :" + getPostError(404).
					String message = content + "失败" + " :" + getPostError(i);
					Fusion.syncForceTTS(message);
					SingtonSettings.toastShow(mActivity, message);
				}
			}
		}

		@Override
		public void onUpload(long uploaded, long total) {
			// Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
			// 2048 = 25.
			int percent = (int) (uploaded * 100 / total);
			setPercent(percent);
		}
	}

	private IAsyncUploadTask task;
	private File file;

	public AsyncUploadDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}

	/**
	 * Same as the File overload, but it takes a path and puts the callbacks before it.
	 */
	public void upload(String url, IAsyncUploadTask task, String apkPath) {
        upload(url, new File(apkPath), task);
	}

    public void upload(String url, File apkFile, IAsyncUploadTask task) {
        // Both fields are set before the task starts so the worker reads them; a second call on
        // the same dialog replaces them.
        this.task = task;
        this.file = apkFile;
        WebUploadTask uploadTask = new WebUploadTask();
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            uploadTask.executeOnExecutor(Executors.newCachedThreadPool(), url);
        } else {
            uploadTask.execute(url);
        }
        show();
        Fusion.syncTTS("正在" + content);
    }

	@Override
	protected int doRequst(HttpRequest hr) throws HttpRequest.HttpRequestException {
		Log.d("[网络]请求URL  " + hr.getConnection().getURL().toString());

		printHeaders(headers);

		if (!hr.ok()) {
			return hr.code();
		} else {
			printResponseHeader(hr);
			return 200;
		}
	}
}
