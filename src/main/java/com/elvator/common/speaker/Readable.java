package com.elvator.common.speaker;

/**
 * 可朗读对象（列表项的自定义朗读接口）。
 */
public interface Readable {
}
