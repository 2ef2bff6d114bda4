// Stand-in for iFlytek SparkChain (com.iflytek.sparkchain, not served by any registry): the
// synthesis callback.
package com.iflytek.sparkchain.core.tts;

public interface TTSCallbacks {
    void onResult(TTS.TTSResult result, Object usrContext);

    void onError(TTS.TTSError error, Object usrContext);
}
