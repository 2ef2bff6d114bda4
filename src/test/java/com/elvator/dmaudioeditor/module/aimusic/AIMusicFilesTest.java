/*
 * Covers the user's upload list and the downloading of task results, and checks each against the
 * server's lists and against the files and export records on the device. uploads reads the
 * server's list of normal uploads, and served fetches a stored URL over HTTP. files lists a folder
 * under FileManager's project directory, and exports reads the recorded AI music exports from the
 * database. Each download wait ends only when the file exists and its path is among the export
 * rows.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONArray;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIMusicDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMp4Fragment;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** My uploads (upload, play, delete) and the downloads of task results into FileManager's folders. */
public class AIMusicFilesTest extends AIMusicTestBase {

    private JSONArray uploads() throws Exception {
        return server("sono_music/uploaded-audio/list", "type", "NORMAL", "page", "1").getJSONArray("items");
    }

    private List<String> exports() throws Exception {
        List<String> paths = new ArrayList<>();
        // An array element, because a lambda can change an effectively final local only through
        // its contents.
        boolean[] done = {false};
        // The query answers through callbacks; the second callback also sets done, so a failed
        // query ends the wait with whatever paths were collected.
        ProjectExportService.queryByType(ProjectExportType.AI_MUSIC.ordinal(), rows -> {
            rows.forEach(r -> paths.add(r.getFilePath()));
            done[0] = true;
        }, () -> done[0] = true);
        waitUntil(() -> done[0]);
        return paths;
    }

    /** What the server answers for a URL, fetched as the app's HTTP client does (it encodes the path). */
    private static byte[] served(String url) throws Exception {
        // try-with-resources closes the response, and with it the connection, after the body has
        // been read in full.
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    private static List<String> paths(File[] files) {
        List<String> p = new ArrayList<>();
        for (File f : files) p.add(f.getAbsolutePath());
        return p;
    }

    private static File[] files(String dir) {
        // listFiles returns null while the folder does not exist, so an empty array lets the waits
        // compare lengths before the first download.
        File[] f = new File(FileManager.getProjectDir(), dir).listFiles();
        return f == null ? new File[0] : f;
    }

    @Test
    public void myUploadsUploadPlayAndDelete() throws Exception {
        credit(10);
        open(AIMusicActivity.class);
        click("我上传的音频");
        click("普通上传");
        settle();
        File wav = tone("晨曲.wav", 3);
        // Posts the file choice as the picker would, once the upload screen has settled.
        RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(wav.getAbsolutePath(), "晨曲.wav"));
        confirm(null);
        waitUntil(() -> rows().contains("晨曲.wav"));
        assertEquals(1, uploads().size());
        // The bytes served from the stored URL must equal the bytes of the local file.
        assertArrayEquals(Files.readAllBytes(wav.toPath()), served(uploads().getJSONObject(0).getString("url")));
        assertEquals(wav.length(), uploads().getJSONObject(0).getLongValue("size"));
        click("晨曲.wav");
        click("播放");
        assertEquals(PlayUiActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        click("晨曲.wav");
        click("删除");
        confirm(null);
        // Deletion is asynchronous, so the server list is polled until it is empty.
        waitUntil(() -> uploads().isEmpty());
    }

    @Test
    public void bothSongsOfATaskAreDownloadedAsABatch() throws Exception {
        credit(100);
        submit("generate", "{\"customMode\":false,\"prompt\":\"海港\",\"model\":\"V5\"}");
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        open(AIMusicActivity.class);
        click("任务列表");
        click("生成的音乐任务");
        waitUntil(() -> rows().contains("海港"));
        click("海港");
        click("批量下载");
        top().onRightFling();
        idle();
        click("开始批量下载");
        confirm(null);
        // Both songs of the task land in the same folder, and each file's path must also appear
        // among the export rows.
        waitUntil(() -> files("AI音乐/生成音乐").length == 2 && exports().containsAll(paths(files("AI音乐/生成音乐"))));
        for (File f : files("AI音乐/生成音乐")) {
            // Each file must last over one second, so an empty or cut-off file fails.
            assertTrue(f.getName(), seconds(f) > 1);
        }
    }

    /** Generates a song and opens the download page of its first song from the task centre. */
    private void openSongDownload(String prompt) throws Exception {
        // The prompt is put into the JSON by concatenation, so it must hold no quotes or
        // backslashes.
        credit(100);
        submit("generate", "{\"customMode\":false,\"prompt\":\"" + prompt + "\",\"model\":\"V5\"}");
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        open(AIMusicActivity.class);
        click("任务列表");
        click("生成的音乐任务");
        waitUntil(() -> rows().contains(prompt));
        click(prompt);
        // Opens the first song of the task; its download row appears only once the page has
        // loaded.
        click("第1首");
        waitUntil(() -> rows().contains("下载歌曲"));
        click("下载歌曲");
    }

    @Test
    public void aSongOfATaskIsDownloaded() throws Exception {
        openSongDownload("渔火");
        click("确定下载");
        confirm(null);
        // a 30 s song: its progress events outnumber the main thread's buffer before the saved file's event comes
        waitUntil(() -> files("AI音乐/生成音乐").length == 1 && exports().contains(files("AI音乐/生成音乐")[0].getAbsolutePath()));
        assertEquals(30, seconds(files("AI音乐/生成音乐")[0]), 0.1);
    }

    @Test
    public void aSongNameThatCannotBeAFileEndsTheDownload() throws Exception {
        openSongDownload("潮汐");
        click("文件名");
        // A slash in the name makes the target path point into a folder that does not exist.
        confirm("潮汐/晚潮");
        click("确定下载");
        confirm(null);
        // There is no folder 潮汐 to write into: the download ends and its dialog closes.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The download page stays on top after the failed download.
        assertTrue(top() instanceof AIMusicDownloadFragment);
    }

    @Test
    public void aMusicVideoIsDownloaded() throws Exception {
        credit(100);
        submit("generate", "{\"customMode\":false,\"prompt\":\"灯塔\",\"model\":\"V5\"}");
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        open(AIMusicActivity.class);
        act.enter(new GenerateMp4Fragment(act));
        idle();
        pickSong("灯塔");
        click("开始生成");
        confirm(null);
        waitUntil(() -> "SONO_AI_MP4".equals(lastTask().getString("type")) && "done".equals(lastTask().getString("status")));
        // Goes back to the menu to reach the task list, because the video form is still on top.
        act.back();
        idle();
        click("任务列表");
        click("生成的音乐视频任务");
        waitUntil(() -> rows().contains("灯塔"));
        click("灯塔");
        click("视频");
        click("确定下载");
        confirm(null);
        // The export database is the process's own (it outlives one test), so rows are matched by path.
        waitUntil(() -> files("AI音乐/视频").length == 1 && exports().contains(files("AI音乐/视频")[0].getAbsolutePath()));
        // The saved video must decode to over one second.
        assertTrue(seconds(files("AI音乐/视频")[0]) > 1);
    }
}
