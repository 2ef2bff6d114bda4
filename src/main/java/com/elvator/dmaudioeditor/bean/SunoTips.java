/*
 * Lombok data holder for a tip message and a flag, read through isHasNotDone.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

@Data
public class SunoTips {
	private String message;
	private boolean hasNotDone;
}
