package com.elvator.common.utils.performance;

/**
 * 辅助操作的信息
 *
 */
public class AccessibilityActionDetails {
	public int actionId;
	/**
	 * The times and the success flag are boxed types, so each may hold null; unboxing one without
	 * a check throws.
	 */
	public Long processingTime;
	public Long finishedUpTime;
	public Boolean success;
	
	/**
	 * 构造函数
	 * @param actionId 操作ID
	 * @param processingTime 开始处理的时间
	 * @param finishedUpTime 处理完成的时间
	 * @param success 处理是否成功
	 */
	public AccessibilityActionDetails(int actionId, Long processingTime, Long finishedUpTime,
			Boolean success) {
		this.actionId = actionId;
		this.processingTime = processingTime;
		this.finishedUpTime = finishedUpTime;
		this.success = success;
	}
}
