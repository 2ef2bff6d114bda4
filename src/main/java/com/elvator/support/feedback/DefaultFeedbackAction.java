/*
 * Appends one line describing the device to the feedback file; the writer opens in append mode and
 * is closed even when a write fails.
 */
package com.elvator.support.feedback;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;

/**
 * 缺省做法：追加设备的厂商、型号与系统版本。
 */
public class DefaultFeedbackAction implements IFeedbackAction {

	@Override
	public void appendFeedback(File feedFile) throws Exception {
		try (FileWriter writer = new FileWriter(feedFile, true)) {
			writer.append("\n").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
					.append(" Android ").append(Build.VERSION.RELEASE).append("\n");
		}
	}
}
