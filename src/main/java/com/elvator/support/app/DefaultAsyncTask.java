/*
 * Succeeds at once with 200 and leaves both reports to the dialog's defaults; subclasses override
 * only the steps they need.
 */
package com.elvator.support.app;

/**
 * IAsyncTask的缺省实现：什么也不做，结果都交给对话框的默认提示。
 */
public class DefaultAsyncTask implements IAsyncTask {
	@Override
	public Integer doInBackground(AsyncTaskDialog dialog) {
		return 200;
	}

	@Override
	public boolean onSuccess() {
		return false;
	}

	@Override
	public boolean onFail(int code) {
		return false;
	}

	@Override
	public void onCanceled() {
	}
}
