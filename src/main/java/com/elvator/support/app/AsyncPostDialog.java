/*
 * Runs a form POST on a worker thread while a progress dialog shows, then speaks and toasts the
 * outcome on the UI thread. request stores the IAsyncPostTask and starts WebPostTask.
 * doInBackground sends the entries collected by setHeader as form fields. onPostExecute passes the
 * result code to the task's onSuccess or onFail, which fall back to default messages built with
 * getPostError.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;

import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.net.HttpRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 以表单 POST 发出 headers 中的各项参数，并在进度对话框中等待应答。
 * handleResponse 把应答转成结果码：200 为成功，其余交给 onFail。
 */
public class AsyncPostDialog extends AsyncTaskDialog {

	public interface IAsyncPostTask {
		/**
		 * @return 200 表示成功
		 */
		int handleResponse(String response) throws Exception;

		boolean onSuccess();

		boolean onFail();
	}

	/**
	 * Insertion-ordered, so fields are sent and logged in the order setHeader added them; a
	 * repeated key keeps its first position but takes the new value.
	 */
	protected Map<String, String> headers = new LinkedHashMap<>();

	private IAsyncPostTask postTask;

	public AsyncPostDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}

	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public class WebPostTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... url) {
			try {
				HttpRequest hr = HttpRequest.post(url[0]);
				hr.connectTimeout(10000);
				hr.readTimeout(20000);
				hr.form(headers);
				int retCode = doRequst(hr);
				if (retCode == 200) {
					// Only reached on status 200; any other HTTP code is returned unchanged and
					// later worded by getPostError.
					String response = hr.body();
					// 1002：没有应答内容
					if (response == null) {
						return 1002;
					}
					Log.d("[网络返回]" + response);
					// An exception thrown by handleResponse, such as a parse failure, falls to the
					// catch below and yields 1000.
					return postTask.handleResponse(response);
				}
				return retCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 1000：网络异常，或应答无法解析
			return 1000;
		}

		@Override
		protected void onPostExecute(Integer i) {
			safeDismiss();
			if (i == 200) {
				if (!postTask.onSuccess()) {
					String message = content + "成功";
					Fusion.syncForceTTS(message);
					SingtonSettings.toastShow(mActivity, message);
				}
			} else {
				if (!postTask.onFail()) {
					String message = content + "失败" + " :" + getPostError(i);
					Fusion.syncForceTTS(message);
					SingtonSettings.toastShow(mActivity, message);
				}
			}
		}
	}

	public void request(String url, IAsyncPostTask task) {
		// 须在执行前设置，工作线程会读取它
		this.postTask = task;
		new WebPostTask().executeOnExecutor(Executors.newCachedThreadPool(), url);
		show();
		Fusion.syncTTS("正在" + content);
	}

	/**
	 * 返回 HTTP 状态码，应答正常时返回 200。
	 */
	protected int doRequst(HttpRequest hr) throws HttpRequest.HttpRequestException {
		Log.d("[网络]请求URL  " + hr.getConnection().getURL().toString());
		printHeaders(headers);
		// The http-request library's ok() is true only for status 200, so a 201 or 204 is returned
		// as its own code and treated as failure.
		if (!hr.ok()) {
			return hr.code();
		}
		printResponseHeader(hr);
		return 200;
	}

	protected void printHeaders(Map<String, String> headers) {
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
		}
	}

	protected void printResponseHeader(HttpRequest hr) {
		for (Map.Entry<String, List<String>> entry : hr.headers().entrySet()) {
			for (String value : entry.getValue()) {
				Log.d("[网络]HEAD  " + entry.getKey() + ":" + value);
			}
		}
	}

	/**
	 * Example: 1000 gives the network message, while an unlisted 403 falls to the default branch
	 * and reads "错误码403".
	 */
	public String getPostError(int code) {
		switch (code) {
			case 1000:
				return "网络异常，请检查网络后再试";
			case 1002:
				return "服务器没有返回内容";
			case 50000:
				return "登录已失效，请重新登录";
			case 404:
				return "服务器地址不存在";
			case 500:
				return "服务器内部错误";
			default:
				return "错误码" + code;
		}
	}
}
