/*
 * A base RxJava 1 subscriber for network calls. It can show a cancellable loading dialog on a
 * CommonListActivity when it is built. It then sorts each ApiResponse by its code into success,
 * empty-content, login-expired or failure hooks, and most of these hooks report through Fusion
 * text-to-speech calls. The constructor creates the dialog, and onCompleted, onError or
 * dismissDialog cancel it. The dialog's cancel action unsubscribes this subscriber, after which
 * onNext, onError and onCompleted return at once. Subclasses must implement onSuccessful and may
 * override onFailure, onContentNull and onTimeoutError.
 */
package com.elvator.dmaudioeditor.request;

import android.view.WindowManager;

import com.elvator.common.SessionManager;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.mine.MineMainFragment;
import com.elvator.push.ApiResponse;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func0;

public abstract class BaseSubscriber<T> extends Subscriber<T> {
    /**
     * Host for the loading dialog and the re-login prompt; when null, neither is shown.
     */
    private CommonListActivity activity;
    private LoadingDialog dialogLoading;
    /**
     * Called with true by loginInvalid once a re-login started from the prompt succeeds.
     */
    private Action1<Boolean> loginCallback;
    /**
     * When true, a QueryResponse with more than one item has its item count spoken.
     */
    private boolean needToastNum = false;

    public BaseSubscriber() {
    }

    public BaseSubscriber(CommonListActivity activity) {
        this(activity, true);
    }

    public BaseSubscriber(CommonListActivity activity, boolean showProgress) {
        this(activity, null, false, showProgress, null);
    }

    /**
     * The fields are set before showDialog runs because it reads this.activity. A null activity
     * forces showProgress off, since the dialog needs a window.
     */
    public BaseSubscriber(CommonListActivity activity, String loadPrompt, boolean numToast, boolean showProgress, Action1<Boolean> loginCallback) {
        this.needToastNum = false;
        this.activity = activity;
        if (activity == null) {
            showProgress = false;
        }
        this.loginCallback = loginCallback;
        this.needToastNum = numToast;
        if (showProgress) {
            showDialog(loadPrompt);
        }
    }

    public BaseSubscriber(CommonListActivity activity, boolean numToast, boolean showProgress, Action1<Boolean> loginCallback) {
        this(activity, null, numToast, showProgress, loginCallback);
    }

    /**
     * Has no activity, so no dialog is shown, and an expired login takes the branch of
     * loginInvalid that has no activity.
     */
    public BaseSubscriber(boolean numToast) {
        this.needToastNum = false;
        this.needToastNum = numToast;
    }

    public BaseSubscriber(CommonListActivity activity, String loadPrompt) {
        this(activity, loadPrompt, false, true, null);
    }

    public BaseSubscriber(CommonListActivity activity, String loadPrompt, Action1<Boolean> loginCallback) {
        this(activity, loadPrompt, false, true, loginCallback);
    }

    public BaseSubscriber(CommonListActivity activity, boolean numToast, Action1<Boolean> loginCallback) {
        this(activity, null, numToast, true, loginCallback);
    }

    /**
     * If the activity's window is gone, showing the dialog throws BadTokenException. dialogLoading
     * is then reset to null so the later cancel calls skip it. The cancel function returns true on
     * both branches.
     */
    private void showDialog(String loadPrompt) {
        try {
            this.dialogLoading = new LoadingDialog(this.activity, false);
            this.dialogLoading.setProgressDefaultText(loadPrompt);
            this.dialogLoading.setCancelFunc(new Func0<Boolean>() {
                @Override
                public Boolean call() {
                    if (!BaseSubscriber.this.isUnsubscribed()) {
                        BaseSubscriber.this.unsubscribe();
                        return true;
                    }
                    return true;
                }
            });
            this.dialogLoading.show();
            if (!Fusion.isEmpty(loadPrompt)) {
                Fusion.syncTTS(loadPrompt);
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            this.dialogLoading = null;
        }
    }

    /**
     * Skipped once unsubscribed, for example after the user cancelled the dialog, which
     * unsubscribes.
     */
    public void onCompleted() {
        if (isUnsubscribed()) {
            return;
        }
        LoadingDialog loadingDialog = this.dialogLoading;
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Timeouts go to onTimeoutError. Every other error calls onFailure(null), which the default
     * onFailure turns into the generic network message.
     */
    public void onError(Throwable e) {
        if (isUnsubscribed()) {
            return;
        }
        e.printStackTrace();
        LoadingDialog loadingDialog = this.dialogLoading;
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        if (isTimeoutError(e)) {
            onTimeoutError();
        } else {
            onFailure(null);
        }
    }

    /**
     * Returns true for SocketTimeoutException, for TimeoutException, or for an IOException whose
     * message contains either timeout marker. Otherwise it recurses down the cause chain and stops
     * at a null or self-referencing cause. Example: a RuntimeException wrapping a
     * SocketTimeoutException returns true on the second call.
     */
    private boolean isTimeoutError(Throwable e) {
        if (!(e instanceof SocketTimeoutException) && !(e instanceof TimeoutException)) {
            if (e instanceof IOException) {
                String message = e.getMessage();
                if (message != null && (message.contains("timeout") || message.contains("超时"))) {
                    return true;
                }
            }
            Throwable cause = e.getCause();
            if (cause != null && cause != e) {
                return isTimeoutError(cause);
            }
            return false;
        }
        return true;
    }

    protected void onTimeoutError() {
        Fusion.syncForceTTS("请求超时");
    }

    /**
     * Values that are not ApiResponse are ignored, so onSuccessful is never called for them. Code
     * 50000 goes to loginInvalid, 200 goes through the empty checks to onSuccessful, 1000 goes to
     * onContentNull, and any other code goes to onFailure.
     */
    public void onNext(T t) {
        if (isUnsubscribed()) {
            return;
        }
        if (t instanceof ApiResponse) {
            ApiResponse apir = (ApiResponse) t;
            if (apir.getCode() == 50000) {
                loginInvalid(this.activity, this.loginCallback);
                return;
            } else if (apir.getCode() == 200) {
                if (apir instanceof QueryResponse) {
                    QueryResponse<?> resp = (QueryResponse) apir;
                    List<?> items = resp.getItems();
                    if (Fusion.isEmpty(items)) {
                        onContentNull();
                        return;
                    } else if (this.needToastNum && items.size() > 1) {
                        Fusion.syncTTS("成功加载" + resp.getItems().size() + "条内容");
                    }
                } else if (apir instanceof DataResponse) {
                    DataResponse<?> dr = (DataResponse) apir;
                    if (dr.getObject() == null) {
                        onContentNull();
                        return;
                    }
                } else if ((apir instanceof LoginResponse) && ((LoginResponse) apir).getUser() == null) {
                    onContentNull();
                    return;
                }
                onSuccessful(t);
                return;
            } else if (apir.getCode() == 1000) {
                onContentNull();
                return;
            } else {
                onFailure(t);
                return;
            }
        }
    }

    protected abstract void onSuccessful(T t);

    /**
     * A null argument means the call came from onError. Otherwise the value is cast to ApiResponse
     * and its result text is spoken.
     */
    protected void onFailure(T resp) {
        if (resp == null) {
            Fusion.syncTTS("网络故障，请稍后再试！");
        } else {
            Fusion.syncTTS(((ApiResponse) resp).getResult());
        }
    }

    /**
     * Lets subclasses close the dialog early; unlike onCompleted, it does not check whether this
     * subscriber is unsubscribed.
     */
    protected void dismissDialog() {
        LoadingDialog loadingDialog = this.dialogLoading;
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    protected void onContentNull() {
        Fusion.syncTTS("内容为空！");
    }

    /**
     * With an activity, it clears pending speech, force-speaks the tag, and asks to log in again.
     * Confirming clears the user and calls MainActivity.checkLogin: the first action reports
     * success to loginCallback, and the second enters MineMainFragment when the host is a
     * BaseActivity. Declining calls activity.back().
     */
    public static void loginInvalid(CommonListActivity activity, final Action1<Boolean> loginCallback) {
        if (activity != null) {
            SessionManager.getInstance().clearRemainSpeakItems();
            Fusion.syncForceTTS("[p100]");
            ConfirmDialog.open(activity, "您还没有登录或登录已经过期，是否重新登录？", confirmed -> {
                if (confirmed) {
                    AEApplication.getInstance().setUser(null);
                    MainActivity.checkLogin(activity, true, () -> {
                        if (loginCallback != null) {
                            loginCallback.call(true);
                        }
                    }, () -> {
                        if (activity instanceof BaseActivity) {
                            BaseActivity baseActivity = (BaseActivity) activity;
                            baseActivity.enter(new MineMainFragment(baseActivity));
                        }
                    });
                    return;
                }
                activity.back();
            });
            return;
        }
        AEApplication.getInstance().setUser(null);
        Fusion.syncTTS("您还没有登录或登录已经过期，请重新登录后再试！");
    }
}
