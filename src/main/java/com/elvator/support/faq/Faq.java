/*
 * Plain bean holding one question's title and answer text, set and read through getters and
 * setters.
 */
package com.elvator.support.faq;

/**
 * 一条常见问题：标题与解答。
 */
public class Faq {
	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
