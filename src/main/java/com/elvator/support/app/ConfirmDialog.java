/*
 * Full-screen yes/no dialog that shows a prompt with cancel and OK buttons and speaks the choices
 * aloud. The button labels depend on SingtonSettings.isForNormalUser: plain "取消"/"确定", or the
 * swipe hints "左滑取消"/"右滑确定". Clicking a button calls onFlingLeft or onFlingRight, and a single tap
 * speaks optEnteringText. Three static open overloads build, wire and show the dialog: one takes a
 * fragment and uses its prompt text as the cancel text, one is plain, and one uses a custom OK
 * label.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

public class ConfirmDialog extends FullScreenDialog {
    /**
     * Prompt text returned by optPromptText.
     */
    private final String mContent;

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.dialog_confirm);
                textSize = 18;
                optTextViewText();
                compatIceCream(R.id.RelativeLayout);

                TextView leftButton = (TextView) findViewById(R.id.btn_left);
                // A layout without either button simply skips that button's wiring.
                if (leftButton != null) {
                    leftButton.setText(optCancelText());
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A click takes the same path as onFlingLeft, and the right button
                            // does the same through onFlingRight.
                            onFlingLeft();
                        }
                    });
                }

                TextView rightButton = (TextView) findViewById(R.id.btn_right);
                if (rightButton != null) {
                    rightButton.setText(optOkText());
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onFlingRight();
                        }
                    });
                }
            }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Speaks prompt and both labels on any single tap.
            Fusion.syncTTS(optEnteringText());
            return false;
        }

        /**
     * 提示语
     */
    public String optPromptText() {
        return mContent;
    }

    /**
     * 左边按钮
     */
    public String optCancelText() {
        // The label chosen here is also spoken in optEnteringText.
        return SingtonSettings.isForNormalUser() ? "取消" : "左滑取消";
    }

    /**
     * 右边按钮
     */
    public String optOkText() {
        return SingtonSettings.isForNormalUser() ? "确定" : "右滑确定";
    }

            public String optEnteringText() {
                // A normal user with content "删除吗" hears "删除吗,确定,取消".
                return optPromptText() + "," + optOkText() + ","
                        + optCancelText();
            }

            public ConfirmDialog(Context context, String content) {
                super(context);
                mContent = content;
            }

            public static void open(CommonListFragment item, String content,
                                    onResultListener listener) {
                ConfirmDialog dialog = new ConfirmDialog(item.getActivity(), content);
                // The fragment's own prompt text is passed to setCancelText.
                dialog.setCancelText(item.getPromptText());
                dialog.setOnResultListener(listener);
                dialog.show();
            }

            public static void open(Activity activity, String content,
                                    onResultListener listener) {
                ConfirmDialog dialog = new ConfirmDialog(activity, content);
                dialog.setOnResultListener(listener);
                dialog.show();
            }

            public static void open(Activity activity, final String content, final String okText,
                                    onResultListener listener) {
                // optPromptText calls the overridden optOkText, so content "保存?" with okText "保存"
                // reads "保存?保存,取消" for a normal user and "保存?右滑保存,左滑取消" otherwise.
                ConfirmDialog dialog = new ConfirmDialog(activity, content) {
                    public String optPromptText() {
                        return content + optOkText() + "," + optCancelText();
                    }

                    public String optEnteringText() {
                        // Returns the prompt alone because it already holds both labels.
                        return optPromptText();
                    }

                    public String optOkText() {
                        return SingtonSettings.isForNormalUser() ? okText : "右滑" + okText;
                    }

                    @Override
                    protected String onOkText() {
                        return okText;
                    }

                };
                dialog.setOnResultListener(listener);
                dialog.show();
            }

            @Override
            protected String onOkText() {
                return "确定";
            }
}
