// Stand-in for AnJoiner's FFmpegCommand library (com.coder.ffmpeg, JitPack only, not served by any
// registry): the callback of one ffmpeg run.
package com.coder.ffmpeg.call;

public interface IFFmpegCallBack {
    void onStart();

    void onProgress(int progress, long pts);

    void onCancel();

    void onComplete();

    void onError(int errorCode, String errorMsg);
}
