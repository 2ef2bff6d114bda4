// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the editor: owns a timeline, plays it (a stand-in that moves the play position in time and calls
// the play callbacks; no sound device), saves/restores the project, and exports the mix through
// Debian's ffmpeg (lanes mixed at their offsets with volume, speed, pitch, fades and effects).
package com.huawei.hms.audioeditor.sdk;

import android.content.Context;

import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioProperty;
import com.huawei.hms.audioeditor.sdk.history.HistoryManager;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataAsset;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataLane;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataProject;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataTimeline;
import com.huawei.hms.audioeditor.sdk.util.FfmpegTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HuaweiAudioEditor {
    /** 导出失败码：没有可导出的内容 / 被中断 / ffmpeg 出错 */
    public static final int ERROR_NO_CONTENT = 1001;
    public static final int ERROR_INTERRUPTED = 1002;
    public static final int ERROR_COMPILE = 1003;

    /** 已保存的工程（按工程 id） */
    private static final Map<String, HAEDataProject> SAVED = new ConcurrentHashMap<>();
    /** 设置了播放回调、尚未删除的工程的时间线（撤销/恢复的对象） */
    private static final Map<String, HAETimeLine> LIVE = new ConcurrentHashMap<>();

    public interface PlayCallback {
        void onPlayProgress(long timeStamp);

        void onPlayStopped();

        void onPlayFinished();

        void onPlayFailed();
    }

    public interface ExportAudioCallback {
        void onCompileProgress(long cur, long total);

        void onCompileFinished();

        void onCompileFailed(int code, String msg);
    }

    public interface SaveProjectCallback {
        void onResult(int code, String msg);
    }

    public interface DeleteProjectCallback {
        void onResult(int code);
    }

    private final String projectId = UUID.randomUUID().toString();
    private final long createTime = System.currentTimeMillis();
    private final HAETimeLine timeLine = new HAETimeLine();
    private PlayCallback playCallback;
    private ExportAudioCallback exportCallback;
    private volatile Thread player;
    private volatile FfmpegTask exportTask;

    private HuaweiAudioEditor() {
    }

    public static HuaweiAudioEditor create(Context context) {
        return new HuaweiAudioEditor();
    }

    public void initEnvironment() {
        timeLine.setCurrentTime(0);
    }

    public HAETimeLine getTimeLine() {
        return timeLine;
    }

    public String getProjectId() {
        return projectId;
    }

    /** 设置播放回调的编辑器即为用户正在编辑的工程，撤销/恢复作用于最近设置且未删除的一个 */
    public void setPlayCallback(PlayCallback playCallback) {
        this.playCallback = playCallback;
        LIVE.put(projectId, timeLine);
        HistoryManager.getInstance().attach(timeLine);
    }

    public void setExportAudioCallback(ExportAudioCallback exportAudioCallback) {
        this.exportCallback = exportAudioCallback;
    }

    // ---- 播放：按真实时间推进播放位置 ----

    public synchronized void playTimeLine(long start, long end) {
        stopPlayer();
        PlayCallback cb = playCallback;
        timeLine.setCurrentTime(start);
        if (end <= start) {
            if (cb != null) cb.onPlayFinished();
            return;
        }
        Thread t = new Thread(() -> {
            long begin = System.currentTimeMillis();
            try {
                while (true) {
                    long pos = Math.min(end, start + System.currentTimeMillis() - begin);
                    timeLine.setCurrentTime(pos);
                    if (cb != null) cb.onPlayProgress(pos);
                    if (pos >= end) break;
                    Thread.sleep(40);
                }
            } catch (InterruptedException e) {
                return;
            }
            if (player == Thread.currentThread()) {
                player = null;
                if (cb != null) {
                    cb.onPlayFinished();
                    cb.onPlayStopped();
                }
            }
        }, "HAE-play");
        player = t;
        t.start();
    }

    public synchronized void seekTimeLine(long time) {
        boolean playing = player != null;
        if (playing) {
            playTimeLine(time, timeLine.getEndTime());
        } else {
            timeLine.setCurrentTime(time);
        }
    }

    public synchronized void pauseTimeLine() {
        if (stopPlayer() && playCallback != null) {
            playCallback.onPlayStopped();
        }
    }

    private boolean stopPlayer() {
        Thread t = player;
        player = null;
        if (t != null) {
            t.interrupt();
            return true;
        }
        return false;
    }

    public void stopEditor() {
        stopPlayer();
        interruptAudioExport();
        HistoryManager.getInstance().detach(timeLine);
    }

    // ---- 工程 ----

    public void saveProject(SaveProjectCallback callback) {
        // Saved projects are kept only in the static SAVED map, so they last only as long as the
        // process, unlike the kit, whose saveProject stores the project in the app's local storage
        // for later restoring.
        SAVED.put(projectId, getProjectData(projectId));
        if (callback != null) callback.onResult(0, projectId);
    }

    public static void deleteProject(List<String> ids, DeleteProjectCallback callback) {
        if (ids != null) {
            for (String id : ids) {
                SAVED.remove(id);
                HAETimeLine t = LIVE.remove(id);
                if (t != null) HistoryManager.getInstance().detach(t);
            }
        }
        if (callback != null) callback.onResult(0);
    }

    /** 当前编辑器的工程数据；其他 id 取已保存的工程 */
    public HAEDataProject getProjectData(String id) {
        if (id != null && !id.equals(projectId)) {
            return SAVED.get(id);
        }
        HAEDataProject data = new HAEDataProject(projectId);
        data.setCreateTime(createTime);
        data.setUpdateTime(System.currentTimeMillis());
        HAEDataTimeline tl = new HAEDataTimeline();
        tl.setStartTime(timeLine.getStartTime());
        tl.setEndTime(timeLine.getEndTime());
        tl.setDuration(timeLine.getDuration());
        tl.setCurrentTime(timeLine.getCurrentTime());
        List<HAEDataLane> lanes = new ArrayList<>();
        for (HAEAudioLane lane : timeLine.getAllAudioLane()) {
            HAEDataLane dl = new HAEDataLane();
            dl.setStartTime(lane.getStartTime());
            dl.setEndTime(lane.getEndTime());
            dl.setMute(lane.getMute());
            List<HAEDataAsset> assets = new ArrayList<>();
            for (Object o : lane.getAssets()) {
                if (o instanceof HAEAudioAsset) assets.add(HAEDataAsset.of((HAEAudioAsset) o));
            }
            dl.setAssetList(assets);
            dl.setEffectList(new ArrayList<>());
            lanes.add(dl);
        }
        tl.setAssetLaneList(lanes);
        tl.setEffectLaneList(new ArrayList<>());
        data.setTimeline(tl);
        data.setAssetLaneList(lanes);
        return data;
    }

    public boolean restoreProject(HAEDataProject data) {
        if (data == null) {
            return false;
        }
        List<HAEDataLane> lanes = data.timeline != null && data.timeline.assetLaneList != null
                && !data.timeline.assetLaneList.isEmpty() ? data.timeline.assetLaneList : data.assetLaneList;
        timeLine.load(() -> {
            if (lanes == null) return;
            for (HAEDataLane dl : lanes) {
                HAEAudioLane lane = timeLine.appendAudioLane();
                if (dl.assetList != null) {
                    for (HAEDataAsset da : dl.assetList) {
                        HAEAudioAsset asset = da.toAsset(lane.getIndex());
                        if (asset != null) lane.getAssets().add(asset);
                    }
                }
                lane.b();
                lane.a();
                lane.setMute(dl.mute);
            }
        });
        timeLine.setCurrentTime(data.timeline == null ? 0 : data.timeline.currentTime);
        return true;
    }

    // ---- 导出 ----

    public void exportAudio(HAEAudioProperty property, String path) {
        ExportAudioCallback cb = exportCallback;
        List<String> args = new ArrayList<>();
        StringBuilder graph = new StringBuilder();
        int rate = property != null && property.getSampleRate() > 0 ? property.getSampleRate() : 44100;
        int channels = property != null && property.getChannels() > 0 ? property.getChannels() : 2;
        List<HAEAudioLane> lanes = timeLine.getAllAudioLane();
        boolean solo = lanes.stream().anyMatch(l -> l.getMute() == 3);
        int n = 0;
        for (HAEAudioLane lane : lanes) {
            if (solo ? lane.getMute() != 3 : lane.getMute() == 2) continue;
            for (Object o : lane.getAssets()) {
                if (!(o instanceof HAEAudioAsset)) continue;
                HAEAudioAsset a = (HAEAudioAsset) o;
                long dur = a.getDuration();
                if (dur <= 0 || !new File(a.getPath()).isFile()) continue;
                args.add("-i");
                args.add(a.getPath());
                graph.append('[').append(n).append(":a]").append(assetFilter(a, rate)).append("[a").append(n).append("];");
                n++;
            }
        }
        long total = timeLine.getEndTime();
        if (n == 0 || total <= 0) {
            if (cb != null) cb.onCompileFailed(ERROR_NO_CONTENT, "没有可导出的音频");
            return;
        }
        for (int i = 0; i < n; i++) graph.append("[a").append(i).append(']');
        graph.append("amix=inputs=").append(n).append(":duration=longest:normalize=0[out]");
        args.addAll(List.of("-filter_complex", graph.toString(), "-map", "[out]",
                "-ar", String.valueOf(rate), "-ac", String.valueOf(channels)));
        args.addAll(codec(property == null ? 0 : property.getEncodeFormat(), path));
        args.add(path);
        FfmpegTask task = new FfmpegTask();
        exportTask = task;
        new Thread(() -> {
            int code = task.run(args, total, ms -> {
                if (cb != null) cb.onCompileProgress(ms, total);
            });
            if (exportTask == task) exportTask = null;
            if (cb == null) return;
            if (code == 0) {
                cb.onCompileProgress(total, total);
                cb.onCompileFinished();
            } else if (code == -1) {
                new File(path).delete();
                cb.onCompileFailed(ERROR_INTERRUPTED, "导出已中断");
            } else {
                cb.onCompileFailed(ERROR_COMPILE, task.lastError);
            }
        }, "HAE-export").start();
    }

    public void interruptAudioExport() {
        FfmpegTask task = exportTask;
        if (task != null) task.cancel();
    }

    /** 一个素材的处理链：裁剪、变速变调、音量、效果、淡入淡出，再按起点延后 */
    private static String assetFilter(HAEAudioAsset a, int rate) {
        long dur = a.getDuration();
        StringBuilder f = new StringBuilder();
        f.append("atrim=start=").append(a.getTrimIn() / 1000.0)
                .append(":duration=").append(dur * a.getSpeed() / 1000.0)
                .append(",asetpts=PTS-STARTPTS,aresample=").append(rate)
                .append(",aformat=sample_fmts=fltp:channel_layouts=stereo");
        append(f, AudioFilters.pitchTempo(a.getSpeed(), a.getPitch()));
        if (Math.abs(a.getVolume() - 1f) > 1e-4) append(f, "volume=" + a.getVolume());
        if (a.isReduceNoise()) append(f, AudioFilters.DENOISE);
        append(f, AudioFilters.voice(a.getVoiceType()));
        if (a.getRequestParas() != null) append(f, a.getRequestParas().toFilter());
        f.append(",aformat=sample_fmts=fltp:channel_layouts=stereo");
        if (a.getFadeInTimeMs() > 0) append(f, "afade=t=in:st=0:d=" + a.getFadeInTimeMs() / 1000.0);
        if (a.getFadeOutTimeMs() > 0) {
            append(f, "afade=t=out:st=" + Math.max(0, dur - a.getFadeOutTimeMs()) / 1000.0 + ":d=" + a.getFadeOutTimeMs() / 1000.0);
        }
        if (a.getStartTime() > 0) append(f, "adelay=delays=" + a.getStartTime() + ":all=1");
        return f.toString();
    }

    private static void append(StringBuilder f, String filter) {
        if (!filter.isEmpty()) f.append(',').append(filter);
    }

    /** 86017 MP3，65536 WAV，86028 FLAC；其他按文件后缀 */
    private static List<String> codec(int encodeFormat, String path) {
        switch (encodeFormat) {
            case 86017: return List.of("-c:a", "libmp3lame", "-b:a", "192k", "-f", "mp3");
            case 65536: return List.of("-c:a", "pcm_s16le", "-f", "wav");
            case 86028: return List.of("-c:a", "flac", "-f", "flac");
            default: return FfmpegTask.codecFor(path);
        }
    }
}
