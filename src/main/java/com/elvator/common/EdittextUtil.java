/*
 * Helper that gives an edit field focus and asks the input method service to show its soft
 * keyboard.
 */
package com.elvator.common;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EdittextUtil {
    /**
     * 让输入框获得焦点并弹出软键盘。
     */
    public static void showSoftInput(EditText editText) {
        // Focusability is switched on first because requestFocus has no effect on a view that
        // cannot take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
