/*
 * Runs an IAsyncTask's background work on an AsyncTask while showing, and speaking aloud, a
 * progress message, then reports the result. The open call stores the task, starts ProgressTask
 * with it, shows the dialog and speaks "正在" plus content. The worker passes this dialog to
 * task.doInBackground, so the task can call setPercent or setContent, which post uiTask to rewrite
 * the message. A result of 200 goes to onSuccess and any other to onFail, and a false return from
 * either triggers a spoken and toasted default message. Cancelling sets userCanceled, cancels the
 * AsyncTask and calls task.onCanceled.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.SessionManager;
import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.net.IRC;

import java.util.concurrent.Executors;

public class AsyncTaskDialog extends ProgressDialog implements IRC, DialogInterface.OnCancelListener {

    /**
     * Used for toasts and to run dismiss on its UI thread.
     */
    final Activity mActivity;

    /**
     * Action phrase built into messages: "正在" + content while running, content + "成功" or "失败"
     * afterwards.
     */
    protected String content;

    /**
     * A value of 0 or below leaves the percentage out of the message.
     */
    private int percent = 0;

    /**
     * Set by onCancel; once true, onPostExecute neither reports nor dismisses.
     */
    boolean userCanceled = false;

    private Handler handler;

    private Runnable uiTask;
    {
        // Created in the instance initializer, so it binds to the Looper of the constructing
        // thread, which must have one.
        handler = new Handler();
        // Reads content and percent when it runs, so several quick posts all show the latest
        // values; e.g. content "下载" at 40 gives "正在下载,进度:40%".
        uiTask = new Runnable() {
            public void run() {
                if (content != null) {
                    if (percent > 0) {
                        setMessage("正在" + content + ",进度:" + percent + "%");
                    } else {
                        setMessage("正在" + content);
                    }
                }
            }
        };
    }


    public AsyncTaskDialog(Activity activity, String title, String content) {
        super(activity);
        mActivity = activity;
        this.content = content;
        setTitle(title);
        // Until uiTask first runs, the message is the bare content without the "正在" prefix.
        setMessage(content);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnCancelListener(this);
    }

    public class ProgressTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // open assigns task before executing, so the worker sees it; with no task the result
            // is -1 and onPostExecute only dismisses.
            if (task != null) {
            	return task.doInBackground(AsyncTaskDialog.this);
            } else {
            	return -1;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
        	Integer i = progress[0];
        	if (i != null) {
        		setPercent(i);
        	}
        }

        @Override
        protected void onPostExecute(Integer i) {
            if (!userCanceled) {
                if (task != null) {
                    // Callbacks return true when they have given their own feedback; false falls
                    // back to the default speech and toast.
                    if (i == 200) {
                        if (!task.onSuccess()) {
                        	String message = content + "成功";
                        	Fusion.syncForceTTS(message);
                        	SingtonSettings.toastShow(mActivity, message);
                        }
                    } else {
                        if (!task.onFail(i)) {
                        	String message = content + "失败";
                        	Fusion.syncForceTTS(message);
                        	SingtonSettings.toastShow(mActivity, message);
                        }
                    }
                }

                // Dismissed whether or not a callback handled the result.
                safeDismiss();
            }
        }
    }

    private IAsyncTask task;

    /**
     * The url is passed to the AsyncTask but ProgressTask ignores its parameters; each call builds
     * a new cached thread pool.
     */
    public void open(String url, IAsyncTask task) {
        progressTask = new ProgressTask();
        this.task = task;
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            progressTask.executeOnExecutor(Executors.newCachedThreadPool(), url);
        } else {
            progressTask.execute(url);
        }

        show();

        Fusion.syncTTS("正在" + content);
    }

    public static void open(Activity activity, String title, String content, IAsyncTask task) {
        new AsyncTaskDialog(activity, title, content).open("", task);
    }

    /**
     * 播放当前状态
     */
    private void speakContent() {
        if (content != null) {
            if (percent > 0) {
                SessionManager.getInstance().speakNow("正在" + content + ",进度:" + percent + "%");
            } else {
                SessionManager.getInstance().speakNow("正在" + content);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        speakContent();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fires for every touch event, including down, move and up.
        speakContent();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Set first so a later onPostExecute skips reporting.
        userCanceled = true;
        if (progressTask != null && !progressTask.isCancelled()) {
            // cancel(true) interrupts the worker thread, and a cancelled AsyncTask does not reach
            // onPostExecute.
            progressTask.cancel(true);
        }

        if (task != null) {
        	task.onCanceled();
        }
    }

    private ProgressTask progressTask;

    /**
     * The message update is posted to the handler, so the background task can call this from its
     * worker thread.
     */
    public void setPercent(int percent) {
        this.percent = percent;
        handler.post(uiTask);
    }

    public void setContent(String content) {
        this.content = content;
        handler.post(uiTask);
    }

    /**
     * Posts dismiss to the activity's UI thread; any exception it throws is printed and ignored.
     */
    public void safeDismiss() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
