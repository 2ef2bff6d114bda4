/*
 * Drives a form made of registered edit fields and one action button, and sends every way of
 * finishing input to the subclass's onEditDone. Fields passed to registerEditText send their IME
 * actions and focus changes here. The focused field's position in registration order decides
 * whether the button shows the next-step string or the ok string. A button click, an IME done,
 * next or search action, or key code 2 all call onEditDone, while key code 1 steps back through
 * onEditPrevious.
 */
package com.elvator.common;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class InputTouchFormActivity extends TouchFormActivity implements TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {

    protected Button mButton = null;
    private final List<EditText> mEditTexts = new ArrayList<>();

    /**
     * Registration order matters: the field registered last is the one whose focus turns the
     * button label to the ok string.
     */
    protected void registerEditText(EditText editText) {
        mEditTexts.add(editText);
        editText.setOnEditorActionListener(this);
        editText.setOnFocusChangeListener(this);
    }

    protected void registerButton(int btnId) {
        mButton = findViewById(btnId);
        if (mButton != null) {
            mButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mEditTexts.isEmpty()) {
            EditText current = mEditTexts.get(0);
            for(EditText edit : mEditTexts) {
                if (edit.hasFocus()) {
                    current = edit;
                    break;
                }
            }
            // Runs the focus logic by hand so the button label fits the field already focused, or
            // the first field when none is, then opens the keyboard on that field.
            onFocusChange(current, true);
            EdittextUtil.showSoftInput(current);
        }
    }

    /**
     * 输入编辑完毕
     */
    protected abstract void onEditDone();

	@Override
	public void onClick(View view) {
        onEditDone();
	}

    /**
	 * 输入法输入完毕的回调
	 */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Returning false for DONE on a multi-line text field leaves the action unconsumed, so
            // the form does not end.
            if (actionId == EditorInfo.IME_ACTION_DONE &&
                    //输入多行文本时，不接收DONE事件
                    ((v.getInputType() & (InputType.TYPE_MASK_CLASS |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE)) == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE))) {
                return false;
            }
            onEditDone();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // With a single field the label stays as laid out; with three fields, focus on index 0 or
        // 1 shows the next-step string and index 2 shows ok.
        if (hasFocus && mEditTexts.size() > 1) {
            int edtIndex = mEditTexts.indexOf(v);
            if (edtIndex >= 0 && edtIndex < mEditTexts.size() - 1) {
                mButton.setText(getString(R.string.nextstep));
            } else {
                mButton.setText(getString(R.string.ok));
            }

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key code 2 finishes input and key code 1 steps back; both still pass on to super.
        if (2 == event.getKeyCode()) {
            onEditDone();
        }else if (1 == event.getKeyCode()) {
            onEditPrevious();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 返回上一步
     */
    protected void onEditPrevious() {
        onBackPressed();
    }
}
