package com.elvator.dmaudioeditor.rx.events;

/**
 * 任务完成回调
 *
 */
public class TaskCompletionEvent {
}
