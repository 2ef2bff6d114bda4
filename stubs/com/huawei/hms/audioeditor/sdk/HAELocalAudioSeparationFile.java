// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// on-device source separation. No separation model is available here, so each requested stem is
// approximated from the input with ffmpeg filters (centre/side split and frequency bands).
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;
import com.huawei.hms.audioeditor.sdk.util.FfmpegTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HAELocalAudioSeparationFile {
    public static final int ERROR_INPUT = 2001;
    public static final int ERROR_PROCESS = 2002;

    private static final HAELocalAudioSeparationFile INSTANCE = new HAELocalAudioSeparationFile();
    private List<String> instruments = new ArrayList<>();
    private volatile FfmpegTask task;
    private volatile boolean canceled;

    public static HAELocalAudioSeparationFile getInstance() {
        return INSTANCE;
    }

    public void setInstruments(List<String> instruments) {
        this.instruments = instruments == null ? new ArrayList<>() : new ArrayList<>(instruments);
    }

    private static String stemFilter(String instrument) {
        String mid = "pan=stereo|c0=0.5*c0+0.5*c1|c1=0.5*c0+0.5*c1";
        String side = "pan=stereo|c0=c0-c1|c1=c1-c0";
        switch (instrument) {
            case "vocals": case "leadvocals": return mid + ",highpass=f=150,lowpass=f=5000";
            case "accomp": case "leadbackacc": return side;
            case "bass": return "lowpass=f=250";
            case "drums": return "highpass=f=4000,acompressor";
            case "piano": return side + ",bandpass=f=800:width_type=o:w=3";
            case "string": case "brassstring": return side + ",bandpass=f=1500:width_type=o:w=2";
            case "aguitar": case "eguitar": return side + ",bandpass=f=1000:width_type=o:w=2";
            default: return "anull";
        }
    }

    public void startSeparationTask(String inAudioPath, String outAudioDir, String outAudioName, AudioSeparationCallBack callBack) {
        long total = FfmpegTask.durationMs(inAudioPath);
        if (total <= 0 || instruments.isEmpty()) {
            callBack.onFail(ERROR_INPUT);
            return;
        }
        canceled = false;
        List<String> wanted = new ArrayList<>(instruments);
        new Thread(() -> {
            new File(outAudioDir).mkdirs();
            String ext = FfmpegTask.extension(inAudioPath);
            if (ext.isEmpty()) ext = "wav";
            List<SeparationBean> results = new ArrayList<>();
            for (String instrument : wanted) {
                String out = new File(outAudioDir, outAudioName + "_" + instrument + "." + ext).getPath();
                List<String> args = new ArrayList<>(List.of("-i", inAudioPath, "-vn", "-af",
                        "aformat=channel_layouts=stereo," + stemFilter(instrument)));
                args.addAll(FfmpegTask.codecFor(out));
                args.add(out);
                FfmpegTask t = new FfmpegTask();
                task = t;
                int code = canceled ? -1 : t.run(args, total, null);
                if (code == -1 || canceled) {
                    callBack.onCancel();
                    return;
                }
                if (code != 0) {
                    callBack.onFail(ERROR_PROCESS);
                    return;
                }
                SeparationBean bean = new SeparationBean(instrument, out);
                results.add(bean);
                callBack.onResult(bean);
            }
            callBack.onFinish(results);
        }, "HAE-separation").start();
    }

    public void cancelAllTasks() {
        canceled = true;
        FfmpegTask t = task;
        if (t != null) t.cancel();
    }
}
