/*
 * Callback interface for the end of one spoken utterance.
 */
package com.elvator.common;

/**
 * 朗读结束回调。status为TextToSpeech.SUCCESS(0)表示完整读完。
 */
public interface IDmSpeakEndListener {
    void onFinished(int utteranceId, int status);
}
