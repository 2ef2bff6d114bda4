// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the common part of the file effect classes: run one ffmpeg filter chain over a file.
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.util.FfmpegTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

abstract class HAEFileEffect {
    /** 错误码：输入无效 / 处理失败 */
    static final int ERROR_INPUT = 2001;
    static final int ERROR_PROCESS = 2002;

    private volatile FfmpegTask task;

    /** 本效果的 ffmpeg 滤镜；返回空串表示原样输出 */
    abstract String filter();

    public void applyAudioFile(String inAudioPath, String outAudioDir, String outAudioName, ChangeSoundCallback callback) {
        long total = FfmpegTask.durationMs(inAudioPath);
        if (total <= 0 || outAudioDir == null || outAudioName == null) {
            if (callback != null) callback.onFail(ERROR_INPUT);
            return;
        }
        String name = outAudioName;
        if (FfmpegTask.extension(name).isEmpty()) {
            String ext = FfmpegTask.extension(inAudioPath);
            name = name + "." + (ext.isEmpty() ? "wav" : ext);
        }
        new File(outAudioDir).mkdirs();
        String out = new File(outAudioDir, name).getPath();
        List<String> args = new ArrayList<>(List.of("-i", inAudioPath, "-vn"));
        String f = filter();
        if (!f.isEmpty()) {
            args.add("-af");
            args.add(f);
        }
        args.addAll(FfmpegTask.codecFor(out));
        args.add(out);
        FfmpegTask t = new FfmpegTask();
        task = t;
        new Thread(() -> {
            int code = t.run(args, total, ms -> {
                if (callback != null) callback.onProgress((int) (ms * 100 / total));
            });
            if (callback == null) return;
            if (code == 0) {
                callback.onProgress(100);
                callback.onSuccess(out);
            } else {
                new File(out).delete();
                if (code == -1) callback.onCancel(); else callback.onFail(ERROR_PROCESS);
            }
        }, "HAE-file").start();
    }

    public void cancel() {
        FfmpegTask t = task;
        if (t != null) t.cancel();
    }
}
