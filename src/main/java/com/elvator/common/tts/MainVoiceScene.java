/*
 * DMEditer, the only constant, has ordinal 0.
 */
package com.elvator.common.tts;

/**
 * 朗读场景。ordinal()作为场景号传给朗读服务，name()放在意图附加数据"MainVoiceScene"中。
 */
public enum MainVoiceScene {
    DMEditer
}
