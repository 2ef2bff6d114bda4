/*
 * A full-screen dialog with a transparent window background that shows a loading layout and, when
 * built with showProgress, a text line that callers update through setProgress. A progress dialog
 * cannot be dismissed by touching outside it, and the back key closes it only if the cancel
 * callback agrees. Text set with setProgressDefaultText before showing is written into the label
 * as soon as show() runs.
 */
package com.elvator.dmaudioeditor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvator.dmaudioeditor.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;

import rx.functions.Func0;

public class LoadingDialog extends FullScreenDialog {
    /**
     * Asked on each back press; returning true lets the dialog close, false keeps it open.
     */
    private Func0<Boolean> cancelFunc;
    private String progressDefaultText;
    /**
     * Stays false when the one-argument constructor is used, so the progress line is hidden and
     * back closes the dialog.
     */
    private boolean showProgress;
    private TextView progressText;

    public LoadingDialog(Context context, boolean showProgress) {
        super(context);
        this.showProgress = showProgress;
    }

    public LoadingDialog(Context context) {
        super(context);
    }

    public void setCancelFunc(Func0<Boolean> cancelFunc) {
        this.cancelFunc = cancelFunc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 设置内容布局
        setContentView(R.layout.dialog_loading);
        // The label is only looked up here, so setProgress depends on onCreate having run first.
        progressText = findViewById(R.id.loading_text);
        if (showProgress) {
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);

            progressText.setVisibility(View.VISIBLE);
        } else {
            progressText.setVisibility(View.GONE);
        }
    }

    @Override
    public String optPromptText() {
        // Gives an empty string before onCreate has assigned the label.
        return progressText == null ? "" : progressText.getText().toString();
    }


    @Override
    public void show() {
        super.show();
        // Runs after super.show() because Android's Dialog.show() triggers onCreate, so the label
        // exists by this point.
        if (!Fusion.isEmpty(progressDefaultText)) {
            setProgress(progressDefaultText);
        }
    }

    @Override
    public void onBackPressed() {
        // A callback, when set, decides for both modes; without one, back closes only a dialog
        // that is not showing progress.
        if (cancelFunc != null) {
            if (cancelFunc.call()) {
                super.onBackPressed();
            }
        } else if(!showProgress){
            super.onBackPressed();
        }
    }

    public void setProgressDefaultText(String progressDefaultText) {
        this.progressDefaultText = progressDefaultText;
    }

    public void setProgress(String progress) {
        progressText.setText(progress);
    }


    @Override
    public void onFlingRight() {

    }

    @Override
    public String optCancelText() {
        return "取消";
    }

    @Override
    public String optOkText() {
        return "";
    }
}
