/*
 * Validates input by length: isValid returns an error message when the input is shorter than
 * minLength or longer than a positive maxLength, and an empty string otherwise. getLimitString
 * describes the same bounds for the dialog prompt.
 */
package com.elvator.support.app;

import com.elvator.support.Fusion;

public class InputValidator implements Validator {

    protected final boolean multi;
    protected final int minLength;
    protected final int maxLength;

    public InputValidator(int min, int max, boolean multi) {
        this.minLength = min;
        this.maxLength = max;
        this.multi = multi;
    }

    public InputValidator() {
        this.minLength = 0;
        this.maxLength = 40;
        this.multi = false;
    }

    /**
     * An empty result means valid, which InputDialog.onFlingRight accepts. Example: with min 2 and
     * max 5, "abcdef" gives the too-long message with 5 and 6; with min 0, empty input passes.
     */
    public String isValid(String input) {
        StringBuilder sb = new StringBuilder();
        if (Fusion.isEmpty(input)) {
            // 低于1字应该被认为是空的。
            if (this.minLength > 0) {
                return "您当前的输入为空";
            }
        }
        int length = input == null ? 0 : input.length();
        if (length < this.minLength) {
            return "您需要输入至少" + this.minLength + "个字符，您已输入" + length + "个字符";
        }
        // A maxLength of 0 or less disables the upper bound.
        if (maxLength > 0 && length > this.maxLength) {
            return "您最多可以输入" + this.maxLength + "个字符，您已输入" + length + "个字符";
        }
        return sb.toString();
    }

    public String getLimitString() {
        // Example: (11, 11) gives the fixed-length text with 11; (0, 40) gives the leave-blank
        // text followed by the maximum of 40.
        if (this.minLength > 0 && this.maxLength == this.minLength) {
            return "字数限制为" + this.maxLength + "字";
        }
        StringBuilder sb = new StringBuilder();
        if (this.minLength > 1) {
            sb.append("需要输入至少" + this.minLength + "个字符");
        } else if (this.minLength == 1) {
            sb.append("内容不能为空");
        } else {
            sb.append("留空清除内容");
        }
        if (maxLength > 0) {
            sb.append("，最多可输入" + this.maxLength + "个字符");
        }
        if (this.isMultiLine()) {
            sb.append("，允许输入多行");
        }
        return sb.toString();
    }

    public boolean isMultiLine() {
        return this.multi;
    }

    public int getMaxLength() {
        return this.maxLength;
    }
}
