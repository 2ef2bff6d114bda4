/*
 * Implemented by DefaultFeedbackAction; any exception thrown passes on to the caller.
 */
package com.elvator.support.feedback;

import java.io.File;

/**
 * 在上传前往反馈文件中追加内容。
 */
public interface IFeedbackAction {
	void appendFeedback(File feedFile) throws Exception;
}
