/*
 * Adapts the FFmpeg library's IFFmpegCallBack to FFmpegCmdCallback by forwarding every event with
 * this object's tag added as the first argument. This lets one callback tell several commands
 * apart.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.callback;

import com.coder.ffmpeg.call.IFFmpegCallBack;

public class IFFmpegCmdAction implements IFFmpegCallBack {

    private final FFmpegCmdCallback callback;

    /**
     * Read at the moment each event fires, so changing it through setTag affects only later
     * events.
     */
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The callback is dereferenced on every event without a null check, so it must be non-null.
     */
    public IFFmpegCmdAction(String tag, FFmpegCmdCallback callback) {
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public void onCancel() {
        callback.onCancel(this.tag);
    }

    @Override
    public void onComplete() {
        callback.onComplete(this.tag);
    }

    @Override
    public void onError(int i, String s) {
        callback.onError(this.tag, i, s);
    }

    @Override
    public void onProgress(int i, long l) {
        callback.onProgress(this.tag, i, l);
    }

    @Override
    public void onStart() {
        callback.onStart(this.tag);
    }
}
