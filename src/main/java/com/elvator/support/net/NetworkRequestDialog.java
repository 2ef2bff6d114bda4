/*
 * Shows a progress dialog while an HTTP POST runs on a background AsyncTask, then speaks the
 * outcome. request and upload store the listener in the shared callback field, start a task and
 * show the dialog. The task first lets the listener's prepare and replace hooks end the request
 * early; otherwise it sends the headers map as form fields or multipart parts. onPostExecute
 * dismisses the dialog and calls the listener's onSuccess for 200 or onFail otherwise, speaking a
 * default message when that call returns false. Touch and key-up events repeat the prompt by
 * speech.
 */
package com.elvator.support.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;
import com.elvator.support.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class NetworkRequestDialog extends ProgressDialog implements DialogInterface.OnCancelListener {

	public static final String TITLE = "请稍候";
	public static final int REQUEST_TIMTOUT = 10000;
	public static final int READ_TIMTOUT = 15000;
	
	/**
	 * When true, WebRequestTask speaks its result with syncForceTTS instead of syncTTS;
	 * WebUploadTask does not read this flag.
	 */
	private boolean reportResult = false;

	/**
	 * Despite the name, these pairs are sent as form fields by request and as multipart parts by
	 * upload, not as HTTP headers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Replaced by each request or upload call and read later in onPostExecute, so a second call
	 * before the first task ends changes which listener the first task reports to.
	 */
	protected INetworkRequestListener callback = null;

	/**
	 * Spoken with the prefix "正在" while working, and with "成功" or "失败" appended for the result.
	 */
	private final String mOnPromptText;
	
	/**
	 * 提示信息，最好使用complete form
	 * 
	 * 例如：正在重建索引,建立"xxx"的索引信息,而不是,正在创建,创建的
	 * 
	 */
	public NetworkRequestDialog(Context context, String onPromptText, String onSuccessText, String onFailText) {
		super(context);
		setTitle(TITLE);
		setMessage(onPromptText);
		// Outside touches and back cannot cancel the dialog, so only the dismiss in onPostExecute
		// closes it.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		mOnPromptText = onPromptText;
		setOnCancelListener(this);
	}

	/**
	 * All three ids are resolved through context.getString, so each must be a valid string
	 * resource.
	 */
	public NetworkRequestDialog(Context context, int onPromptText, int onSuccessText, int onFailText) {
		this(context, context.getString(onPromptText), context.getString(onSuccessText), context.getString(onFailText));
	}

	/**
	 * One resource id supplies all three texts.
	 */
	public NetworkRequestDialog(Context context, int onPromptText) {
		this(context, context.getString(onPromptText), context.getString(onPromptText), context.getString(onPromptText));
	}
	
	public NetworkRequestDialog(Context context, String onPromptText) {
		this(context, onPromptText, onPromptText, onPromptText);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(mOnPromptText != null){
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mOnPromptText != null){
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void dismiss() {
		// Any exception from the platform dismiss is printed instead of thrown, so onPostExecute
		// still goes on to the listener calls.
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isReportResult() {
		return reportResult;
	}

	public void setReportResult(boolean reportResult) {
		this.reportResult = reportResult;
	}

	/**
	 * 请求头原则上设置为不变的
	 * 
	 * @param headername
	 * @param value
	 */
	public void setHeader(String headername, String value){
		headers.put(headername, value);
	}

	/**
	 * 处理服务器返回的正文
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public boolean handleResponse(String response) throws Exception{
		// With no listener the body counts as handled; a false result makes WebRequestTask return
		// 1000.
		if(callback != null) {
			return callback.handleResponse(response);
		}
		return true;
	}

	/**
	 * 处理服务器返回的下载文件
	 * @param f
	 * @return
	 */
	public boolean handleDownload(File f){
		if(callback != null) {
			return callback.handleDownload(f);
		}
		return true;
	}

	/**
	 * 模拟Web Post请求
	 * @param url
	 */
	public void request(String url, INetworkRequestListener callback) {
		this.callback = callback;
		// From API 14 each request gets its own cached thread pool, so it does not queue behind
		// other AsyncTasks on the default executor.
		if (Build.VERSION.SDK_INT >= 14) {
			new WebRequestTask().executeOnExecutor(Executors.newCachedThreadPool(),
					url);
		} else {
			new WebRequestTask().execute(url);
		}
		show();
	}

	/**
	 * 上传文件
	 * @param url
	 * @param f
	 * @param callback
	 */
	public void upload(String url, File f, INetworkRequestListener callback) {
		this.callback = callback;
		// Uploads always use the default executor.
		new WebUploadTask(f).execute(url);
		show();
	}

	private void printHeaders(final Map<String, String> headers){
		for( Map.Entry<String, String> entry : headers.entrySet()){
			Log.d("[网络]HEAD  "
					+ entry.getKey() + ":" + entry.getValue());
		}
	}

	/**
	 * Response headers can hold several values per name; each value is logged on its own line.
	 */
	private void printReponseHeader(final Map<String, List<String>> headers){
		for( Map.Entry<String, List<String>> entry : headers.entrySet()){
			List<String> valueLists = entry.getValue();
			for (String value : valueLists) {
				Log.d("[网络]HEAD  " + entry.getKey() + ":" + value);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Also passed to HttpRequest as its upload-progress listener, which calls onUpload while the
	 * file is sent.
	 */
	public class WebUploadTask extends AsyncTask<String, Integer, Integer> implements HttpRequest.UploadProgress {
		File mUploadFile;

		public WebUploadTask(File f) {
			mUploadFile = f;
		}
		@Override
		protected void onPreExecute() {
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("[网络]请求返回 " + result);
			dismiss();
			if(callback != null){
				if(result == 200){
					// A listener returns true when it has already reported the result itself;
					// false makes the dialog speak the default text.
					if(!callback.onSuccess()){
						Fusion.syncTTS(mOnPromptText + "成功");
					}
				} else{
					if(!callback.onFail()){
						Fusion.syncTTS(mOnPromptText
								+ "失败,服务暂时不可用,请检查网络连接,或者稍候再试");
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(String... urls) {
			// -200 means the listener lets the request go on
			if(callback != null){
				// prepare gets this dialog, so it can call setHeader before the pairs are sent.
				// Any value other than -200 becomes the result with no network call; for example,
				// returning 200 leads onPostExecute straight to onSuccess.
				int head = callback.prepare(NetworkRequestDialog.this);
				if(head != -200){
					return head;
				}
				// A second hook with the same -200 rule, run only after prepare lets the request
				// go on.
				head = callback.replace();
				if(head != -200){
					return head;
				}
			}

			try {
				HttpRequest request = HttpRequest.post(urls[0]);
				request.connectTimeout(REQUEST_TIMTOUT);
				request.readTimeout(READ_TIMTOUT);
				
				for(Map.Entry<String, String> entry: headers.entrySet()){
					request.part(entry.getKey(), entry.getValue());
				}
				
				printHeaders(headers);
				
				request.progress(this);
				// The file length goes as a SIZE part ahead of the file part itself.
				request.part("SIZE", mUploadFile.length());
				request.part("file", mUploadFile.getName(), mUploadFile);
				
				Log.d("[网络上传]");
				
				// Only the status code is returned; the response body is not read or passed to
				// handleResponse.
				return request.code();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while building or sending maps to 1000, which onPostExecute treats
				// as a failure.
				return 1000;
			}
		}

		@Override
		public void onUpload(long uploaded, long total) {
			// Integer percentage: 512 of 2048 bytes gives 25. A total of 0 throws
			// ArithmeticException from the long division.
			int progress = (int)((uploaded * 100) / total);
			SessionManager.getInstance().speakNow("上传进度 ：百分之" + progress);
		}
	}
	
	public class WebRequestTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("[网络]请求返回 " + result);
			dismiss();
			if(callback != null){
				if(result == 200){
					if(!callback.onSuccess()){
						if(reportResult)
							Fusion.syncForceTTS(mOnPromptText + "成功");
						else
							Fusion.syncTTS(mOnPromptText + "成功");
					}
				} else{
					if(!callback.onFail()){
						String toSay = mOnPromptText + "失败";
						int networktype = Fusion.getNetworkType(getContext());
						// Only a negative network type adds the hint to check the connection.
						if(networktype < 0){
							toSay += ",请检查网络连接,或者稍候再试";
						}
						if(reportResult)
							Fusion.syncForceTTS(toSay);
						else
							Fusion.syncTTS(toSay);
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(String... urls) {
			// -200 means the listener lets the request go on
			if(callback != null){
				int head = callback.prepare(NetworkRequestDialog.this);
				if(head != -200){
					return head;
				}
				head = callback.replace();
				if(head != -200){
					return head;
				}
			}

			try {
				HttpRequest request = HttpRequest.post(urls[0]);
				request.connectTimeout(REQUEST_TIMTOUT);
				request.readTimeout(READ_TIMTOUT);
				// The pairs form the url-encoded POST body.
				request.form(headers);

				Log.d("[网络]请求URL  " + urls[0]);
				printHeaders(headers);
				
				// The body is read and passed to handleResponse only for an ok status; other
				// statuses are just logged and their code returned.
				if(request.ok()){
					Map<String, List<String>> responseHeader = request.headers();
					printReponseHeader(responseHeader);

					String body = request.body();

					if(body == null){
						// A null body yields 1002 and a body that handleResponse rejects yields
						// 1000; both are non-200, so both reach onFail.
						return 1002;
					}else{
						Log.d("[网络]POST BODY " + body);
						if(!handleResponse(body)){
							return 1000;
						}
					}
				} else{
					Log.d("[网络]  " + request + "  " + request.code());
				}
				return request.code();
			} catch (HttpRequest.HttpRequestException exception) {
				exception.printStackTrace();
				return 1001;
			} catch (Exception e) {
				e.printStackTrace();
				return 1001;
			}
		}

	}


}
