/*
 * Receives the start, progress, error, completion and cancellation events of an FFmpeg command,
 * each tagged with the command it concerns.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.callback;

public interface FFmpegCmdCallback {

    void onStart(String tag);

    void onProgress(String tag, int progress, long pts_time);

    void onError(String tag, int returnCode, String err);

    void onComplete(String tag);

    void onCancel(String tag);

}
