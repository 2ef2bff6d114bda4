// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// format probing and format/rate/channel/bit-rate conversion, run through Debian's ffprobe/ffmpeg.
package com.huawei.hms.audioeditor.sdk;

import android.content.Context;

import com.huawei.hms.audioeditor.sdk.bean.HAEAudioFormat;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioTransformConfig;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioType;
import com.huawei.hms.audioeditor.sdk.util.FfmpegTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HAEAudioExpansion {
    /** 错误码：输入无效 / 目标格式不支持该采样率 / 转换失败 */
    public static final int ERROR_INPUT = 2001;
    public static final int ERROR_SAMPLE_RATE = 2008;
    public static final int ERROR_TRANSFORM = 2002;

    private static final HAEAudioExpansion INSTANCE = new HAEAudioExpansion();
    private volatile FfmpegTask task;

    public static HAEAudioExpansion getInstance() {
        return INSTANCE;
    }

    /** 读取音频格式；不是有效音频时返回 null */
    public HAEAudioFormat getAudioFormat(String path) {
        String[] r = FfmpegTask.probe(path);
        if (r == null) {
            return null;
        }
        String ext = FfmpegTask.extension(path);
        String format = HAEAudioType.SUPPORT_SAMPLE_RATE.containsKey(ext) ? ext : r[0] == null ? ext : r[0].split(",")[0];
        long bitRate = r[3] == null ? 0 : Long.parseLong(r[3]);
        return new HAEAudioFormat(format, Integer.parseInt(r[1]), r[2] == null ? 0 : Integer.parseInt(r[2]), bitRate, true);
    }

    /** 按输出文件后缀转换格式，保持原参数 */
    public void transformAudio(Context context, String inAudioPath, String outAudioPath, OnTransformCallBack callBack) {
        transformAudio(inAudioPath, outAudioPath, null, callBack);
    }

    public void transformAudio(String inAudioPath, String outAudioPath, HAEAudioTransformConfig config, OnTransformCallBack callBack) {
        long total = FfmpegTask.durationMs(inAudioPath);
        if (total <= 0 || outAudioPath == null) {
            callBack.onFail(ERROR_INPUT, "无效的音频文件");
            return;
        }
        String ext = FfmpegTask.extension(outAudioPath);
        List<String> args = new ArrayList<>(List.of("-i", inAudioPath, "-vn"));
        if (config != null) {
            List<Integer> rates = HAEAudioType.SUPPORT_SAMPLE_RATE.get(ext);
            if (config.getSampleRate() > 0 && rates != null && !rates.contains(config.getSampleRate())) {
                callBack.onFail(ERROR_SAMPLE_RATE, "不支持的采样率");
                return;
            }
            if (config.getSampleRate() > 0) args.addAll(List.of("-ar", String.valueOf(config.getSampleRate())));
            if (config.getChannels() > 0) args.addAll(List.of("-ac", String.valueOf(config.getChannels())));
        }
        args.addAll(FfmpegTask.codecFor(outAudioPath));
        if (config != null && config.getBitRate() > 0 && !"wav".equals(ext) && !"flac".equals(ext)) {
            args.addAll(List.of("-b:a", String.valueOf(config.getBitRate())));
        }
        if ("pcm".equals(ext)) args.addAll(List.of("-f", "s16le"));
        args.add(outAudioPath);
        FfmpegTask t = new FfmpegTask();
        task = t;
        new Thread(() -> {
            int code = t.run(args, total, ms -> callBack.onProgress((int) (ms * 100 / total)));
            if (code == 0) {
                callBack.onProgress(100);
                callBack.onSuccess(outAudioPath);
            } else {
                new File(outAudioPath).delete();
                if (code == -1) callBack.onCancel(); else callBack.onFail(ERROR_TRANSFORM, t.lastError);
            }
        }, "HAE-transform").start();
    }

    public void cancelTransformAudio() {
        FfmpegTask t = task;
        if (t != null) t.cancel();
    }
}
