// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the kit's internal media engine, here handing the work on to Debian's ffmpeg/ffprobe.
package com.huawei.hms.audioeditor.sdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongConsumer;

public final class FfmpegTask {
    private volatile Process process;
    private volatile boolean canceled;

    /** ffprobe 的结果：格式名、采样率、声道、码率、时长（毫秒）；无法解析时为 null */
    public static String[] probe(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0",
                    "-show_entries", "format=format_name,duration,bit_rate:stream=sample_rate,channels",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            String[] r = new String[5];
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String k = line.substring(0, eq), v = line.substring(eq + 1);
                    if ("N/A".equals(v)) continue;
                    switch (k) {
                        case "format_name": r[0] = v; break;
                        case "sample_rate": r[1] = v; break;
                        case "channels": r[2] = v; break;
                        case "bit_rate": r[3] = v; break;
                        case "duration": r[4] = String.valueOf((long) (Double.parseDouble(v) * 1000)); break;
                        default: break;
                    }
                }
            }
            return p.waitFor() == 0 && r[1] != null && r[4] != null ? r : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 音频时长（毫秒），无效文件返回 -1 */
    public static long durationMs(String path) {
        String[] r = probe(path);
        return r == null ? -1 : Long.parseLong(r[4]);
    }

    /**
     * 运行 ffmpeg（参数不含程序名），totalMs 为输出时长，progress 收到 0..totalMs。
     * 返回 0 成功，-1 取消，其他为 ffmpeg 退出码；lastError 保存最后一行输出。
     */
    public int run(List<String> args, long totalMs, LongConsumer progress) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-y", "-progress", "pipe:1", "-nostats"));
        cmd.addAll(args);
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                        try {
                            long ms = Long.parseLong(line.substring(line.indexOf('=') + 1)) / 1000;
                            if (progress != null && ms >= 0) progress.accept(Math.min(ms, totalMs));
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (!line.contains("=")) {
                        lastError = line;
                    }
                }
            }
            int code = process.waitFor();
            return canceled ? -1 : code;
        } catch (Exception e) {
            lastError = String.valueOf(e.getMessage());
            return canceled ? -1 : 1;
        } finally {
            process = null;
        }
    }

    public volatile String lastError = "";

    public void cancel() {
        canceled = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** 按输出文件后缀选择编码参数 */
    public static List<String> codecFor(String outPath) {
        String ext = extension(outPath);
        switch (ext) {
            case "mp3": return Arrays.asList("-c:a", "libmp3lame");
            case "wav": return Arrays.asList("-c:a", "pcm_s16le");
            case "flac": return Arrays.asList("-c:a", "flac");
            case "m4a": case "aac": return Arrays.asList("-c:a", "aac");
            case "ogg": return Arrays.asList("-c:a", "libvorbis");
            default: return new ArrayList<>();
        }
    }

    public static String extension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
