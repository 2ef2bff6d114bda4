// Stand-in for AnJoiner's FFmpegCommand library (com.coder.ffmpeg, JitPack only, not served by any
// registry): runs Debian's ffmpeg with the caller's arguments, in the caller's thread, and reports
// start, progress (percent of the input's duration), completion, error or cancel to the callback.
package com.coder.ffmpeg.jni;

import android.util.Log;

import com.coder.ffmpeg.call.IFFmpegCallBack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegCommand {
    private static final String TAG = "FFmpegCommand";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Set<Process> RUNNING = ConcurrentHashMap.newKeySet();
    private static volatile boolean debug;
    private static volatile boolean canceled;

    public static void setDebug(boolean debug) {
        FFmpegCommand.debug = debug;
    }

    /** 同步执行；返回 ffmpeg 的退出码（取消时为 -1） */
    public static int runCmd(String[] cmd, IFFmpegCallBack callBack) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-nostdin");
        args.addAll(Arrays.asList(cmd).subList(cmd.length > 0 && "ffmpeg".equals(cmd[0]) ? 1 : 0, cmd.length));
        long limitMs = -1;
        for (int i = 0; i + 1 < args.size(); i++) {
            if ("-t".equals(args.get(i))) {
                try {
                    limitMs = (long) (Double.parseDouble(args.get(i + 1)) * 1000);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        canceled = false;
        if (callBack != null) callBack.onStart();
        Process p = null;
        String last = "";
        try {
            // The library runs ffmpeg through its own native code inside the app process. Here a
            // separate process is started, so its output and exit code come from the installed
            // ffmpeg binary.
            p = new ProcessBuilder(args).redirectErrorStream(true).start();
            RUNNING.add(p);
            long total = limitMs;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (debug) Log.d(TAG, line);
                    Matcher d = DURATION.matcher(line);
                    if (d.find() && total <= 0) total = toMs(d);
                    Matcher t = TIME.matcher(line);
                    if (t.find() && callBack != null && total > 0) {
                        long ms = toMs(t);
                        callBack.onProgress((int) Math.min(100, ms * 100 / total), ms);
                    } else if (!line.trim().isEmpty()) {
                        last = line.trim();
                    }
                }
            }
            int code = p.waitFor();
            if (canceled) {
                if (callBack != null) callBack.onCancel();
                return -1;
            }
            if (callBack != null) {
                if (code == 0) {
                    callBack.onProgress(100, total);
                    callBack.onComplete();
                } else {
                    callBack.onError(code, last);
                }
            }
            return code;
        } catch (Exception e) {
            if (callBack != null) callBack.onError(-2, String.valueOf(e.getMessage()));
            return -2;
        } finally {
            if (p != null) RUNNING.remove(p);
        }
    }

    public static void cancel() {
        canceled = true;
        for (Process p : RUNNING) {
            p.destroy();
        }
    }

    private static long toMs(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Double.parseDouble(m.group(3))) * 1000);
    }
}
