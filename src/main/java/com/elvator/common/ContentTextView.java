/*
 * Thin EditText subclass whose three constructors only forward to the platform ones, so it can be
 * inflated from layouts or created in code with standard editing behaviour.
 */
package com.elvator.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 文本阅读界面的文本视图：可设置选择区与高亮的可编辑文本（由手势控制，不弹输入法）。
 */
public class ContentTextView extends EditText {
    public ContentTextView(Context context) {
        super(context);
    }

    public ContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
