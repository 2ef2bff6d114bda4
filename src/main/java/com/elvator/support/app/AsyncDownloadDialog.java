/*
 * Downloads a server reply to a file under a progress dialog, reusing the form fields, dialog and
 * error texts of AsyncPostDialog. download records the callback and the target file, starts
 * WebDownloadTask on a new thread pool and then shows the dialog. The task's background step sends
 * the request and writes the body, and onPostExecute reports the result on the UI thread.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;

import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.net.HttpRequest;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * 以表单 POST 发出 headers 中的参数，把应答内容存为应用文件目录下 dirName 中的文件。
 */
public class AsyncDownloadDialog extends AsyncPostDialog {

	/**
	 * Callback whose methods return true to suppress the dialog's default spoken and toast
	 * message; this base class returns false for both.
	 */
	public static class DefaultAsyncDownloadTask {

		public boolean onSuccess(File file) {
			return false;
		}

		public boolean onFail() {
			return false;
		}
	}

	private DefaultAsyncDownloadTask task;
	private File file;

	public AsyncDownloadDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}

	public void download(String url, String dirName, DefaultAsyncDownloadTask task) {
		this.task = task;
		File dir = new File(mActivity.getFilesDir(), dirName);
		dir.mkdirs();
		// Every download into the same folder writes to download.zip and replaces any earlier file
		// of that name.
		this.file = new File(dir, "download.zip");
		new WebDownloadTask().executeOnExecutor(Executors.newCachedThreadPool(), url);
		show();
		Fusion.syncTTS("正在" + content);
	}

	public class WebDownloadTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... url) {
			try {
				HttpRequest hr = HttpRequest.post(url[0]);
				hr.connectTimeout(10000);
				hr.readTimeout(45000);
				hr.form(headers);
				int retCode = doRequst(hr);
				if (retCode == 200) {
					hr.receive(file);
				}
				return retCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1000;
		}

		@Override
		protected void onPostExecute(Integer i) {
			safeDismiss();
			if (i == 200) {
				if (!task.onSuccess(file)) {
					String message = content + "成功";
					Fusion.syncForceTTS(message);
					SingtonSettings.toastShow(mActivity, message);
				}
			} else if (!task.onFail()) {
				String message = content + "失败" + " :" + getPostError(i);
				Fusion.syncForceTTS(message);
				SingtonSettings.toastShow(mActivity, message);
			}
		}
	}
}
