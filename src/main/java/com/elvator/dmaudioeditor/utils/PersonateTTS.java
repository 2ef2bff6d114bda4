/*
 * Exposes the SparkChain TTS constructor that takes a voice name, passing it straight through.
 */
package com.elvator.dmaudioeditor.utils;

import com.iflytek.sparkchain.core.tts.TTS;

/**
 * 按指定发音人创建的语音合成对象
 *
 */
public class PersonateTTS extends TTS {

    public PersonateTTS(String vcn) {
        super(vcn);
    }
}
