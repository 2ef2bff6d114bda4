/*
 * An EditText that keeps its own copy of the selection and forces the widget back to it, so
 * selection moves it did not accept are undone. Editing is switched on and off through the input
 * type: the text class means editing, and any other class ends editing. While editing, text and
 * selection changes are passed to a listener. Leaving the text class calls Fusion.syncForceTTS
 * with a fixed message, drops focus and fires onEditComplete. Key events are ignored unless
 * editing.
 */
package com.elvator.editor;

import android.content.Context;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.support.Fusion;

public class DMEditText extends EditText {

    /**
     * Callbacks fire only while isEditing is true, except onEditComplete, which setInputType fires
     * when leaving the text class.
     */
    public interface onEditActionListener {

        void onEditSelectionChanged(int selStart, int selEnd);

        void onEditTextChanged(CharSequence s, int start, int before, int count);

        void onEditComplete();
    }

    private onEditActionListener editActionListener;
    /**
     * Last accepted selection; onPreDraw and bringPointIntoView restore the widget to this pair.
     */
    private int selectStart, selectEnd;
    /**
     * Selection events within 500 ms of this time are not recorded.
     */
    private long setInputTypeTime;
    /**
     * Set when state is saved. Until some other selection event arrives, caret-at-end events are
     * skipped, so a restore cannot overwrite the stored selection.
     */
    private boolean onResume = false;

    public DMEditText(Context context) {
        super(context);
    }

    public DMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onPreDraw() {
        // A mismatch cancels this draw pass by returning false after resetting the selection. If
        // the stored range no longer fits the text, the selection falls back to 0,0.
        if (getSelectionStart() != selectStart || getSelectionEnd() != selectEnd) {
            try {
                setSelection(selectStart, selectEnd);
            } catch (Exception e) {
                e.printStackTrace();
                setSelection(0, 0);
            }
            return false;
        }
        return super.onPreDraw();
    }

    @Override
    public boolean bringPointIntoView(int offset) {
        if (getSelectionStart() == selectStart && getSelectionEnd() == selectEnd) return super.bringPointIntoView(offset);
        // A stored range that is past the text length, or that is empty or reversed, is not forced
        // back; scrolling proceeds normally.
        if (length() < selectEnd || selectEnd <= selectStart) return super.bringPointIntoView(offset);
        setSelection(selectStart, selectEnd);
        return false;
    }

    @Override
    public void setSelection(int index) {
        super.setSelection(index);
        this.selectEnd = this.selectStart = index;
    }

    @Override
    public void setSelection(int start, int stop) {
        // Clamps the range to the text, e.g. start −3, stop 10 on 4 characters gives 0..4, and
        // stores the clamped pair.
        int s = Math.max(0, start);
        int e = Math.min(stop, getText().length());
        super.setSelection(s, e);
        this.selectStart = s;
        this.selectEnd = e;
    }

    @Override
    public void setInputType(int type) {
        // The caret end is captured first and put back by the final setSelection(pos), which also
        // collapses the stored pair to it.
        int pos = getSelectionEnd();
        this.setInputTypeTime = SystemClock.elapsedRealtime();
        super.setInputType(type);
        setSingleLine(false);
        // Only a TYPE_CLASS_TEXT class type enters editing. Any other type announces
        // completion, drops focus and notifies the listener.
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            requestFocus();
        } else {
            Fusion.syncForceTTS("编辑完成");
            clearFocus();
            if (editActionListener != null) {
                editActionListener.onEditComplete();
            }
        }
        setSelection(pos);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        //保存view的数据
        onResume = true;
        return super.onSaveInstanceState();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Example: switching the type at 1000 ms ignores an event at 1300 ms but records one at
        // 1600 ms.
        if (isEditing() && Math.abs(SystemClock.elapsedRealtime() - setInputTypeTime) > 500) {
            if (onResume && selStart == selEnd && selEnd == getText().length()) return;
            onResume = false;
            this.selectStart = selStart;
            this.selectEnd = selEnd;
            if (editActionListener != null) {
                editActionListener.onEditSelectionChanged(selStart, selEnd);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (isEditing()) {
            if (editActionListener != null) {
                editActionListener.onEditTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }
    }

    public void setEditActionListener(onEditActionListener editActionListener) {
        this.editActionListener = editActionListener;
    }

    /**
     * 是否可以编辑
     */
    public boolean isEditing() {
        // Only the class bits are compared, so TYPE_NULL (0) or a number class counts as not
        // editing.
        return (getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super leaves key presses unhandled while not editing.
        if (isEditing()) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isEditing()) {
            return super.onKeyUp(keyCode, event);
        }
        return false;
    }

    @Override
    protected boolean getDefaultEditable() {
        return false;
    }
}
