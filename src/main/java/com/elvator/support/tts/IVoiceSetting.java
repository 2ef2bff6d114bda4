/*
 * Exposes one voice option's id, display name and sample text.
 */
package com.elvator.support.tts;

/**
 * 一项可选的发音设置（发音人、数字读法、英文读法、风格、音效）。
 */
public interface IVoiceSetting {

	int getId();

	String getName();

	/**
	 * 试听时朗读的文字，带该设置的标记。
	 */
	String getSpeakingString();
}
