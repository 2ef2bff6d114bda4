/*
 * Defines the work and result callbacks that an AsyncTaskDialog runs, plus a hook for
 * cancellation.
 */
package com.elvator.support.app;

/**
 * AsyncTaskDialog执行的任务：doInBackground在工作线程运行，返回200表示成功，其它为错误码。
 * onSuccess/onFail返回false时由对话框报出默认的成功/失败提示。
 */
public interface IAsyncTask {
	Integer doInBackground(AsyncTaskDialog dialog);

	boolean onSuccess();

	boolean onFail(int code);

	void onCanceled();
}
