/*
 * Base item whose public speak text delegates to the subclass's default text, and which reports
 * its serial number unless a subclass overrides notToReportSerialNum.
 */
package com.elvator.common.view;

import android.content.Context;

import com.elvator.common.speaker.Readable;

/**
 * CommonList的数据项基类：提供朗读文本。
 */
public abstract class CommonListItem {
	/**
	 * 可朗读接口（null代表采用默认朗读）
	 */
	protected Readable readable;

	public CommonListItem() {
	}

	public CommonListItem(Readable readable) {
		this.readable = readable;
	}

	/**
	 * 获取朗读文本（标配）
	 */
	protected abstract String getDfCommonSpeakString(Context context);

	/**
	 * 获取朗读文本
	 */
	public String getCommonSpeakString(Context context) {
		return getDfCommonSpeakString(context);
	}

	/**
	 * 朗读此项时是否不报序号
	 */
	public boolean notToReportSerialNum() {
		return false;
	}
}
