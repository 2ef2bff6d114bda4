/*
 * Holds one fade setting: its kind, a start time, a duration in seconds and a delete mark. The
 * item text describes the fade and is built from these.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.utils.TimeUtil;

import lombok.Data;

/**
 * @description 淡入淡出信息
 */
@Data
public class FadeInAndOutInfo {
    /**
     * 动画类型（0 为淡入，其他为淡出）
     */
    private int type;

    /**
     * 起始时间
     */
    private int start = -1;

    /**
     * 持续时间（秒）
     */
    private int duration = 0;

    /**
     * 是否删除
     */
    private boolean delete = false;

    public String getItem() {
        // Type 0 gives a fade-in label. Any other value gives fade-out.
        String str = type == 0 ? "淡入" : "淡出";
        return TimeUtil.formatTimeTask(start) + "开始" + str + duration + "秒";
    }

    public String getDescription() {
        return "点击可修改";
    }
}
