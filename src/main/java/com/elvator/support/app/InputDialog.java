/*
 * Shows a full-screen text-entry dialog and reports the entered text. Each openInput overload
 * builds an InputDialog, copies options onto it, attaches a result listener that passes getInput()
 * to an IInputHandler only on success, and calls show(). onCreate reads the stored options once to
 * configure the EditText, so they must be set before the dialog is shown. Fling left deletes the
 * last character, fling right validates before handing over to FullScreenDialog, a tap announces
 * the length, and editor actions reach onFlingRight through mHandler. The static backConfirm flag
 * is shared by every instance and decides whether back with changed text asks to save.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.EdittextUtil;
import com.elvator.common.SessionManager;
import com.elvator.common.WeakReferenceHandler;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

import java.text.MessageFormat;

public class InputDialog extends FullScreenDialog implements TextView.OnEditorActionListener {

    /**
     * Receives the final text; the listeners built in openInput call it only when the result is
     * success and the handler is non-null, so a cancelled dialog never reaches it.
     */
    public interface IInputHandler {
        void onInput(String input);
    }

    /**
     * Rejects input that Fusion.isEmpty reports as empty, stays single-line and returns -1 as max
     * length, so onSingleTapUp adds no remaining-count part because it checks for a value above 0.
     * Its limit string is appended to the prompt by optPromptText.
     */
    public static Validator DefaultValidator = new Validator() {
        @Override
        public String isValid(String input) {
            String res = null;
            if (Fusion.isEmpty(input)) {
                res = "输入内容不能为空";
            }
            return res;
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }

        @Override
        public String getLimitString() {
            return "输入内容不能为空";
        }

        @Override
        public int getMaxLength() {
            return -1;
        }
    };

    /**
     * Static, so one value is shared by all dialogs; onBackPressed asks for confirmation only
     * while it is true, and dismiss sets it back to true, so setBackConfirm(false) lasts only
     * until the next dismissal of any InputDialog.
     */
    private static boolean backConfirm = true;

    /**
     * Assigned only in onCreate; getInput and the gesture handlers dereference it, so they need
     * the dialog to have been created first.
     */
    protected EditText nameInputEditText = null;

    /**
     * May be null: then onFlingRight skips validation, the prompt gets no limit text and the field
     * stays single-line.
     */
    private Validator validator;
    private final String prompt;
    /**
     * Set by setInput; used as the initial text or hint, as the reference onBackPressed compares
     * against to detect edits, and as the fallback that getInput returns in hint mode.
     */
    private String defaultText = "";
    /**
     * -1 leaves the cursor at the end of the default text; any other value must lie within 0 and
     * the text length when onCreate applies it.
     */
    private int defaultSelectIndex = -1;
    private int inputType = InputType.TYPE_CLASS_TEXT;//默认输入类型
    /**
     * 0 leaves the EditText's IME options untouched; any other value replaces them in onCreate.
     */
    private int actionId = 0;
    private boolean inputNumberFirst = false;
    /**
     * Only the value 1 adds the private IME flag in onCreate; every other value is ignored.
     */
    private int notSpeakKeyValue = 0;
    /**
     * When true, defaultText is shown as a hint rather than as content, and an empty field is
     * reported by getInput as defaultText.
     */
    private boolean hintDefault = false;

    public InputDialog(Context ctx, String prompt) {
        super(ctx);
        this.prompt = prompt;
    }

    /**
     * inputType, actionId, numberFirst, notSpeakKeyValue, hintDefault and defaultSelectIndex are
     * read only in onCreate, so changing them after the first show does not reconfigure the field;
     * the validator, by contrast, is also consulted on every gesture.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setInputNumberFirst(boolean numberFirst) {
        inputNumberFirst = numberFirst;
    }

    public void setInputNotSpeakKeyValue(int notSpeakKeyValue) {
        this.notSpeakKeyValue = notSpeakKeyValue;
    }

    public void setHintDefault(boolean hintDefault) {
        this.hintDefault = hintDefault;
    }

    public void setDefaultSelectIndex(int defaultSelectIndex) {
        this.defaultSelectIndex = defaultSelectIndex;
    }

    /**
     * A null default becomes "", so onCreate always takes the default-text branch. Example: the
     * user cancels, onResult(false) arrives, and the handler is not called.
     */
    public static void openInput(Activity activity,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType, boolean inputNumbericFirst,
                                 int notSpeakKeyValue,
                                 Validator validator,
                                 IInputHandler listener) {
        final InputDialog dialog = new InputDialog(activity, prompt);
        dialog.setCancelText(cancelPrompt);
        dialog.setInput(defaultValue == null ? "" : defaultValue);
        dialog.setValidator(validator);
        dialog.setInputType(inputType);
        dialog.setInputNumberFirst(inputNumbericFirst);
        dialog.setInputNotSpeakKeyValue(notSpeakKeyValue);
        dialog.setOnResultListener(new onResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success && listener != null) {
                    listener.onInput(dialog.getInput());
                }
            }
        });
        dialog.show();
    }

    /**
     * These shorter overloads delegate with numberFirst false and notSpeakKeyValue 0 wherever
     * those are not given.
     */
    public static void openInput(Activity activity,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType,
                                 int notSpeakKeyValue,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(activity, prompt, cancelPrompt, defaultValue, inputType, false, notSpeakKeyValue, validator, listener);
    }

    public static void openInput(Activity activity,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType, boolean inputNumbericFirst, Validator validator,
                                 IInputHandler listener) {
        openInput(activity, prompt, cancelPrompt, defaultValue, inputType, inputNumbericFirst, 0, validator, listener);
    }

    public static void openInput(Activity activity,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType, Validator validator,
                                 IInputHandler listener) {
        openInput(activity, prompt, cancelPrompt, defaultValue, inputType, false, 0, validator, listener);
    }

    /**
     * Delegates with actionId 0, which keeps the field's IME options as they are.
     */
    public static void openInput(Activity activity, String prompt, String cancelPrompt, String defaultValue,
                                 int inputType, Validator validator, int defaultSelectIndex,
                                 IInputHandler listener) {
        openInput(activity, prompt, cancelPrompt, defaultValue, inputType, validator, defaultSelectIndex, 0, listener);
    }

    /**
     * Unlike the overload at the top, this sets defaultSelectIndex and actionId but neither
     * numberFirst nor notSpeakKeyValue, which keep their defaults of false and 0.
     */
    public static void openInput(Activity activity, String prompt, String cancelPrompt, String defaultValue,
                                 int inputType, Validator validator, int defaultSelectIndex,
                                 int actionId,
                                 IInputHandler listener) {
        final InputDialog inputDialog = new InputDialog(activity, prompt);
        inputDialog.setCancelText(cancelPrompt);
        inputDialog.setInput(defaultValue == null ? "" : defaultValue);
        inputDialog.setValidator(validator);
        inputDialog.setInputType(inputType);
        inputDialog.setDefaultSelectIndex(defaultSelectIndex);
        inputDialog.setActionId(actionId);
        inputDialog.setOnResultListener(new onResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success && listener != null) {
                    listener.onInput(inputDialog.getInput());
                }
            }
        });
        inputDialog.show();
    }

    /**
     * Same steps as the Activity version, with fragment.getActivity() as the context.
     */
    public static void openInput(CommonListFragment fragment,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType, boolean inputNumbericFirst,
                                 int notSpeakKeyValue,
                                 Validator validator,
                                 IInputHandler listener) {
        final InputDialog dialog = new InputDialog(fragment.getActivity(), prompt);
        dialog.setCancelText(cancelPrompt);
        dialog.setInput(defaultValue == null ? "" : defaultValue);
        dialog.setValidator(validator);
        dialog.setInputType(inputType);
        dialog.setInputNumberFirst(inputNumbericFirst);
        dialog.setInputNotSpeakKeyValue(notSpeakKeyValue);
        dialog.setOnResultListener(new onResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success && listener != null) {
                    listener.onInput(dialog.getInput());
                }
            }
        });
        dialog.show();
    }

    public static void openInput(CommonListFragment fragment,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType,
                                 int notSpeakKeyValue,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, cancelPrompt, defaultValue, inputType, false, notSpeakKeyValue, validator, listener);
    }

    public static void openInput(CommonListFragment fragment,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType, boolean inputNumbericFirst, Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, cancelPrompt, defaultValue, inputType, inputNumbericFirst, 0, validator, listener);
    }

    public static void openInput(CommonListFragment fragment,
                                 String prompt, String cancelPrompt, String defaultValue, int inputType,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, cancelPrompt, defaultValue, inputType, false, validator, listener);
    }

    /**
     * Takes the cancel text from fragment.getPromptText() instead of a parameter, and is the only
     * builder that sets hintDefault.
     */
    public static void openInput(CommonListFragment fragment,
                                 String prompt,
                                 String defaultValue,
                                 boolean hintDefault,
                                 int inputType,
                                 boolean inputNumbericFirst,
                                 int notSpeakKeyValue,
                                 Validator validator,
                                 IInputHandler listener) {
        final InputDialog dialog = new InputDialog(fragment.getActivity(), prompt);
        dialog.setCancelText(fragment.getPromptText());
        dialog.setInput(defaultValue == null ? "" : defaultValue);
        dialog.setHintDefault(hintDefault);
        dialog.setValidator(validator);
        dialog.setInputType(inputType);
        dialog.setInputNumberFirst(inputNumbericFirst);
        dialog.setInputNotSpeakKeyValue(notSpeakKeyValue);
        dialog.setOnResultListener(new onResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success && listener != null) {
                    listener.onInput(dialog.getInput());
                }
            }
        });
        dialog.show();
    }

    /**
     * Every overload without a cancelPrompt parameter ends up here or at the one below, which
     * delegate to the hintDefault builder with hintDefault false, numberFirst false and
     * notSpeakKeyValue 0 unless given.
     */
    public static void openInput(CommonListFragment fragment,
                                 String prompt,
                                 String defaultValue,
                                 int inputType,
                                 boolean inputNumbericFirst,
                                 int notSpeakKeyValue,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, defaultValue, false, inputType, inputNumbericFirst, notSpeakKeyValue, validator, listener);
    }

    public static void openInput(CommonListFragment fragment,
                                 String prompt,
                                 String defaultValue,
                                 int inputType,
                                 int notSpeakKeyValue,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, defaultValue, inputType, false, notSpeakKeyValue, validator, listener);
    }

    public static void openInput(CommonListFragment fragment,
                                 String prompt,
                                 String defaultValue,
                                 int inputType,
                                 boolean inputNumbericFirst,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, defaultValue, inputType, inputNumbericFirst, 0, validator, listener);
    }

    public static void openInput(CommonListFragment fragment,
                                 String prompt,
                                 String defaultValue,
                                 boolean hintDefault,
                                 int inputType,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, defaultValue, hintDefault, inputType, false, 0, validator, listener);
    }

    public static void openInput(CommonListFragment fragment,
                                 String prompt,
                                 String defaultValue,
                                 int inputType,
                                 Validator validator,
                                 IInputHandler listener) {
        openInput(fragment, prompt, defaultValue, inputType, false, 0, validator, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_input);
        this.textSize = 18;
        this.optTextViewText();
        this.nameInputEditText = (EditText) this.findViewById(R.id.name);
        this.nameInputEditText.setOnEditorActionListener(this);
        this.nameInputEditText.requestFocus();
        //根据需要设置输入方式
        this.nameInputEditText.setInputType(inputType);
        if (actionId != 0) {
            this.nameInputEditText.setImeOptions(actionId);
        }
        // Each flag is appended after " | " when options already exist, and the options are read
        // again before the second flag. Starting from empty with both enabled, the result is
        // "notSpeakKeyValue | numberFirst".
        String privateImeOptions = this.nameInputEditText.getPrivateImeOptions();
        if (notSpeakKeyValue == 1) {
            if (Fusion.isEmpty(privateImeOptions)) {
                this.nameInputEditText.setPrivateImeOptions("notSpeakKeyValue");
            } else {
                this.nameInputEditText.setPrivateImeOptions(privateImeOptions + " | notSpeakKeyValue");
            }
        }
        privateImeOptions = this.nameInputEditText.getPrivateImeOptions();
        if (inputNumberFirst) {
            if (Fusion.isEmpty(privateImeOptions)) {
                this.nameInputEditText.setPrivateImeOptions("numberFirst");
            } else {
                this.nameInputEditText.setPrivateImeOptions(privateImeOptions + " | numberFirst");
            }
        }
        // Adds TYPE_TEXT_FLAG_MULTI_LINE to the configured type and allows 12 to 600 lines.
        // Together with the multi-line checks in onKeyUp and onEditorAction, this keeps Enter with
        // the EditText instead of confirming the dialog.
        if (validator != null && validator.isMultiLine()) {
            this.nameInputEditText.setMinLines(12);
            this.nameInputEditText.setMaxLines(600);
            this.nameInputEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | inputType);
            this.nameInputEditText.setSingleLine(false);
        }
        // In text mode the cursor goes after the last character; in hint mode the field stays
        // empty, so only index 0 fits defaultSelectIndex.
        if (defaultText != null) {
            if (hintDefault) {
                this.nameInputEditText.setHint(defaultText);
            } else {
                this.nameInputEditText.setText(defaultText);
                this.nameInputEditText.setSelection(defaultText.length());
            }
            // The index is applied now and again 1000 ms later through mHandler, so any cursor
            // move during that second is overridden.
            if (defaultSelectIndex != -1) {
                this.nameInputEditText.setSelection(defaultSelectIndex);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nameInputEditText.setSelection(defaultSelectIndex);
                    }
                }, 1000);
            }
        }
        // The left button routes to onFlingLeft (deletes the last character or falls back to the
        // parent), and the right button to onFlingRight (validation first).
        TextView btn_left = this.findViewById(R.id.btn_left);
        btn_left.setText(this.optCancelText());
        if (btn_left != null) {
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlingLeft();
                }
            });
        }
        TextView btn_right = this.findViewById(R.id.btn_right);
        btn_right.setText(this.optOkText());
        if (btn_right != null) {
            btn_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlingRight();
                }
            });
        }
        View layout = this.findViewById(R.id.RelativeLayout);
        // A tap on the root layout calls onSingleTapUp with a null event; that method never reads
        // the event.
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSingleTapUp(null);
                }
            });
        }
    }

    /**
     * Asks EdittextUtil to show the soft keyboard for the field every time the window regains
     * focus, for example after the back-press confirmation closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            EdittextUtil.showSoftInput(this.nameInputEditText);
        }
    }

    @Override
    public void dismiss() {
        // Restores the shared flag after closing, so the next dialog starts out asking for
        // confirmation again.
        super.dismiss();
        InputDialog.backConfirm = true;
    }

    public static boolean isBackConfirm() {
        return backConfirm;
    }

    public static void setBackConfirm(boolean backConfirm) {
        InputDialog.backConfirm = backConfirm;
    }

    /**
     * The change test uses getInput, so in hint mode an empty field equals defaultText and gives
     * no prompt. Example: default "abc", field "abcd", flag true, so the confirm dialog opens.
     * Success runs onFlingRight, which still validates; otherwise message 1000 goes to mHandler,
     * which cancels and dismisses. With no change or the flag false, the parent's back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        String value = getInput();
        if (backConfirm && !value.equals(defaultText)) {

            ConfirmDialog dialog = new ConfirmDialog(this.getOwnerActivity(), "您已经对文本做出了修改,请确认是否需要保存.") {
                @Override
                public String optCancelText() {
                    return "左滑放弃返回";
                }

                @Override
                protected String onOkText() {
                    return "保存修改";
                }

                @Override
                public String optOkText() {
                    return "右滑保存修改";
                }
            };
            dialog.setOnResultListener(new onResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        onFlingRight();
                    } else {
                        mHandler.sendEmptyMessage(1000);
                    }
                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFlingLeft() {
        // Always removes the last character whatever the cursor position, moving the cursor to the
        // end first. Example: "ab" announces "b" through speakNowToEnd and leaves "a"; on an empty
        // field the parent's fling-left runs instead.
        int length = this.nameInputEditText.length();
        if (length > 0) {
            SessionManager.getInstance().speakNowToEnd("删除 " + nameInputEditText.getText().subSequence(length - 1, length));
            this.nameInputEditText.setSelection(length);
            this.nameInputEditText.getText().delete(length - 1, length);
        } else {
            super.onFlingLeft();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Always returns true. Example: max length 40 and 12 characters give the prefix with 12
        // plus the remaining text with 28; at 40 or more, remain is 0 or less and the max text
        // with 40 is used. A max length of 0 or less skips this part.
        if (Fusion.isEmpty(getInput())) {
            Fusion.syncTTS("您当前没有输入字符");
        } else {
            int length = getInput().length();
            StringBuilder tts = new StringBuilder();
            tts.append(String.format(getContext().getString(R.string.format_input_prefix), length));
            if (validator != null && validator.getMaxLength() > 0) {
                int remain = validator.getMaxLength() - length;
                if (remain > 0) {
                    tts.append(String.format(getContext().getString(R.string.format_input_remain), remain));
                } else {
                    tts.append(String.format(getContext().getString(R.string.format_input_max), validator.getMaxLength()));
                }
            }
            Fusion.syncTTS(tts.toString());
        }
        return true;
    }

    @Override
    public void onFlingRight() {
        // A null or empty message means valid; a non-empty one is passed to Fusion.syncTTS and
        // returns early, so the dialog stays open and the parent's fling-right does not run.
        if (this.validator != null) {
            String errmsg = this.validator.isValid(getInput());
            if (!Fusion.isEmpty(errmsg)) {
                Fusion.syncTTS(errmsg);
                return;
            }
        }
        super.onFlingRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // For Enter in multi-line mode this returns false without calling super, so the parent's
        // key-up handling never sees that key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && this.validator != null && this.validator.isMultiLine()) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // In multi-line mode, returning false leaves the editor action to the EditText. Otherwise
        // pending unspecified, send, next and done actions are dropped and the action id is posted
        // after 500 ms, so repeated actions in that window confirm once. The handler confirms only
        // for those four.
        if (this.validator != null && this.validator.isMultiLine()) {
            return false;
        }
        this.mHandler.removeMessages(EditorInfo.IME_ACTION_SEND);
        this.mHandler.removeMessages(EditorInfo.IME_ACTION_NEXT);
        this.mHandler.removeMessages(EditorInfo.IME_ACTION_DONE);
        this.mHandler.removeMessages(EditorInfo.IME_ACTION_UNSPECIFIED);
        // The actionId here is the parameter from the editor, not the field from setActionId. Ids
        // other than the four removed above are also posted, but no case in the handler matches
        // them.
        this.mHandler.sendEmptyMessageDelayed(actionId, 500);
        return true;
    }

    /**
     * Needs onCreate to have run. Example: hint mode with default "abc" and an empty field returns
     * "abc"; in text mode an empty field returns "".
     */
    public String getInput() {
        //默认输入的时候允许保持原文不变，由用户自己删除也可以。
        String ret = this.nameInputEditText.getText().toString();
        if (hintDefault && Fusion.isEmpty(ret)) {
            return defaultText == null ? "" : defaultText;
        }
        return ret;
    }

    /**
     * Only stores the default; after onCreate it no longer changes the field, but it still shifts
     * the back-press comparison and the hint fallback.
     */
    public void setInput(String text) {
        this.defaultText = text;
    }

    @Override
    public String optPromptText() {
        // With a validator that has a non-empty limit string, the prompt becomes prompt and limit
        // joined by a full-width comma; otherwise it is the prompt alone.
        if (this.validator != null) {
            String limit = this.validator.getLimitString();
            if (Fusion.isEmpty(limit)) {
                return this.prompt;
            }
            return MessageFormat.format("{0}，{1}", this.prompt, limit);
        }
        return this.prompt;
    }

    @Override
    public String onOkText() {
        return "收起键盘";
    }

    @Override
    public String optCancelText() {
        return "左滑删除";
    }

    @Override
    public String optOkText() {
        return "右滑保存";
    }

    /**
     * Initialised when the dialog is constructed, so onCreate and onEditorAction can use it even
     * though it is declared near the end.
     */
    private final InputHandle mHandler = new InputHandle(this);

    /**
     * Receives posted messages through WeakReferenceHandler, which hands the dialog to
     * handleMessage as object.
     */
    private static class InputHandle extends WeakReferenceHandler<InputDialog> {
        public InputHandle(InputDialog object) {
            super(object);
        }

        @Override
        protected void handleMessage(Message msg, InputDialog object) {
            // Message ids share one space: the IME action constants posted by onEditorAction and
            // 1000 posted by the back-press confirmation, so 1000 must not clash with an IME
            // action value.
            switch (msg.what) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    object.onFlingRight();
                    break;
                case 1000:
                    // The cancel path announces the cancel text through speakNow, reports failure
                    // to the result listener if there is one, then dismisses, which also resets
                    // backConfirm.
                    SessionManager.getInstance().speakNow(object.onCanelText());
                    if (object.listener != null) {
                        object.listener.onResult(false);
                    }
                    object.dismiss();
                    break;
            }
        }
    }
}
