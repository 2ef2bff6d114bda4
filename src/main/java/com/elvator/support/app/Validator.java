/*
 * Checks input text and reports the field's multi-line flag, limit text and maximum length.
 */
package com.elvator.support.app;

/**
 * 输入校验：isValid返回null或""表示通过，否则为要朗读的错误提示。
 */
public interface Validator {
	String isValid(String input);

	boolean isMultiLine();

	String getLimitString();

	int getMaxLength();
}
