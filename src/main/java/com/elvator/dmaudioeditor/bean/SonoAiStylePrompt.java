/*
 * Lombok data pair holding a style prompt's title and text.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

@Data
public class SonoAiStylePrompt {
	private String title;
	private String text;
}
